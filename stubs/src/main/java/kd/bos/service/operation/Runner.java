package kd.bos.service.operation;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.EntityStore;

/**
 * The stand-in platform's runner: runs one operation from a request file, as a user would, and prints the
 * result. Settings: -Dhbss.db.url (JDBC URL, default an H2 file under data/) and -Dhbss.userid (default 1).
 */
public class Runner {
    private static final ObjectMapper JSON = new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    public static void main(String[] args) throws Exception {
        OperationResult result = run(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        System.exit(result.isSuccess() ? 0 : 1);
    }

    /** Runs the request and prints what a user would see. */
    @SuppressWarnings("unchecked")
    public static OperationResult run(String requestJson) throws Exception {
        Map<String, Object> request = JSON.readValue(requestJson, Map.class);
        String entity = (String) request.get("entity");
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, Object> en : ((Map<String, Object>) request.getOrDefault("option", Map.of())).entrySet()) {
            Object v = en.getValue();
            option.setVariableValue(en.getKey(), v instanceof String ? (String) v : JSON.writeValueAsString(v));
        }
        for (Map.Entry<String, Object> page : ((Map<String, Object>) request.getOrDefault("pagecache", Map.of())).entrySet()) {
            for (Map.Entry<String, Object> en : ((Map<String, Object>) page.getValue()).entrySet()) {
                Object v = en.getValue();
                new PageCache(page.getKey()).put(en.getKey(), v instanceof String ? (String) v : JSON.writeValueAsString(v));
            }
        }
        List<Object> ids = (List<Object>) request.get("ids");
        OperationResult result = OperationPipeline.execute(entity, (String) request.get("operation"), ids,
                (List<Map<String, Object>>) request.get("data"), option);
        System.out.println("success: " + result.isSuccess());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            System.out.println("message: [" + info.getLevel() + "] row " + info.getPkValue() + ": " + info.getMessage());
        }
        if (result.getMessage() != null) {
            System.out.println("result message: " + result.getMessage());
        }
        System.out.println("success pk ids: " + result.getSuccessPkIds());
        if (result.getInteractionSponsor() != null) {
            System.out.println("confirmation: " + result.getInteractionSponsor());
            for (OperateErrorInfo info : result.getInteractionContext().getOperateInfos()) {
                System.out.println("  " + info.getMessage());
            }
        }
        List<Object> shown = new ArrayList<>(result.getSuccessPkIds());
        if (shown.isEmpty() && ids != null) {
            shown.addAll(ids);
        }
        for (Object id : shown) {
            DynamicObject row = EntityStore.loadById(entity, id);
            System.out.println("row: " + (row == null ? id + " (not stored)" : JSON.writeValueAsString(toMap(row))));
        }
        return result;
    }

    /** A stored row as plain values: a reference as its id, entries as lists of rows. */
    public static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.getDataEntityType().getProperties().forEach(prop -> {
            Object v = row.get(prop.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (List<DynamicObject>) v) {
                    rows.add(r.getValues().containsKey("fbasedataid") ? r.getLong("fbasedataid") : toMap(r));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            }
            map.put(prop.getName(), v);
        });
        return map;
    }
}
