package kd.bos.service.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;

/**
 * The stand-in platform's part of running an operation: it creates the plug-ins registered on the operation
 * in the metadata, loads or builds the rows, runs the validators, then the transaction events around the
 * operation type's own action.
 */
public class OperationPipeline {

    @SuppressWarnings("unchecked")
    public static OperationResult execute(String entity, String opKey, List<Object> ids, List<Map<String, Object>> data,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> operateMeta = type.getOperations().get(opKey);
        if (operateMeta == null) {
            operateMeta = new LinkedHashMap<>(Map.of("key", opKey, "type", opKey));
        }
        String opType = (String) operateMeta.get("type");
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) operateMeta.getOrDefault("plugins", List.of())) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) create(name);
            plugin.initialize(type, operateMeta, option, result);
            // The arguments are made fresh and then dropped, and every row is loaded with all its
            // fields, so fields a plug-in asks for here change nothing. On the platform, only the
            // operation's fields and those that plug-ins add in this event are loaded.
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugins.add(plugin);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids == null ? List.of() : ids) {
            DynamicObject row = EntityStore.loadById(entity, id);
            if (row != null) {
                rows.add(row);
            }
        }
        for (Map<String, Object> row : data == null ? List.<Map<String, Object>>of() : data) {
            rows.add(build(type, row));
        }
        try {
            List<AbstractValidator> validators = new ArrayList<>();
            if ("delete".equals(opType) && type instanceof BasedataEntityType) {
                validators.add(new BaseDataDeleteValidator());
            }
            AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators);
            plugins.forEach(p -> p.onAddValidators(addArgs));
            for (String name : (List<String>) operateMeta.getOrDefault("validators", List.of())) {
                validators.add((AbstractValidator) create(name));
            }
            for (AbstractValidator validator : validators) {
                if (rows.isEmpty()) {
                    break;
                }
                ExtendedDataEntity[] exts = new ExtendedDataEntity[rows.size()];
                for (int i = 0; i < exts.length; i++) {
                    DynamicObject row = rows.get(i);
                    exts[i] = new ExtendedDataEntity(row, i, type.getProperty("number") != null ? row.getString("number") : null);
                }
                validator.setEntityKey(entity);
                validator.setOperateKey(opKey);
                validator.setOption(option);
                validator.setDataEntities(exts);
                validator.validate();
                Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<>());
                for (ValidationErrorInfo info : validator.getValidateResult()) {
                    result.addErrorInfo(info);
                    if (info.getLevel() != ErrorLevel.Warning) {
                        failed.add(rows.get(info.getDataEntityIndex()));
                    }
                }
                rows.removeAll(failed);
            }
            if (rows.isEmpty()) {
                return fail(result, "没有可操作的数据。");
            }
            // A status action writes back only what the plug-ins changed on a row, not the values it was loaded with.
            Map<DynamicObject, Map<String, Object>> loaded = new IdentityHashMap<>();
            rows.forEach(row -> loaded.put(row, new LinkedHashMap<>(row.getValues())));
            // Rows still new when validated get their ids here, before the transaction events.
            if ("save".equals(opType)) {
                for (DynamicObject row : rows) {
                    // A text key stays empty until the row is stored, so a plug-in can tell a new row by it.
                    if (row.getLong("id") == 0L && !"text".equals(type.getProperty("id").getKind())) {
                        row.set("id", row.getLong("masterid") != 0L ? row.getLong("masterid") : EntityStore.genIds(1)[0]);
                    }
                    // New entry rows get their ids before the plug-ins run, as the header does.
                    for (DynamicProperty prop : type.getProperties()) {
                        if ("entry".equals(prop.getKind()) && row.getValues().containsKey(prop.getName())) {
                            row.getDynamicObjectCollection(prop.getName()).stream().filter(r -> r.getLong("id") == 0L)
                                    .forEach(r -> r.set("id", EntityStore.genIds(1)[0]));
                        }
                    }
                }
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, rows.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, before.getCancelMessage());
                }
            }
            DynamicObject[] dataEntities = Arrays.stream(before.getDataEntities()).filter(Objects::nonNull).toArray(DynamicObject[]::new);
            TXHandle tx = TX.required();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, dataEntities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                    if (begin.isCancelOperation()) {
                        tx.markRollback();
                        return fail(result, "操作已取消。");
                    }
                }
                dataEntities = Arrays.stream(begin.getDataEntities()).filter(Objects::nonNull).toArray(DynamicObject[]::new);
                // A status-convert operation sets each field that its metadata names under "set" to the value given there.
                for (DynamicObject row : dataEntities) {
                    ((Map<String, Object>) operateMeta.getOrDefault("set", Map.of())).forEach(row::set);
                }
                act(entity, opType, dataEntities, loaded);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, dataEntities);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
            for (DynamicObject row : dataEntities) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, dataEntities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (KDInteractionException e) {
            result.setInteraction(e.getSponsor(), e.getInteractionContext());
            result.setSuccess(false);
        } catch (RuntimeException e) {
            fail(result, String.valueOf(e));
            e.printStackTrace();
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        plugins.forEach(p -> p.onReturnOperation(ret));
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setSuccess(false);
        return result;
    }

    /** The operation type's own action on the rows. */
    private static void act(String entity, String opType, DynamicObject[] rows, Map<DynamicObject, Map<String, Object>> loaded) {
        String field = null;
        String value = null;
        // Here the names of the status and enable fields, and the values written to them, are
        // fixed. The platform takes them from the entity's and the operation's metadata.
        switch (opType) {
            case "save":
                EntityStore.save(rows);
                return;
            case "delete":
                EntityStore.delete(entity, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
                return;
            case "enable":
            case "disable":
                field = "enable";
                value = "enable".equals(opType) ? "1" : "0";
                break;
            case "audit":
            case "unaudit":
            case "submit":
                field = "status";
                value = "audit".equals(opType) ? "C" : "unaudit".equals(opType) ? "A" : "B";
                break;
            default:
                return;
        }
        DynamicObject[] changed = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            row.set(field, value);
            // A row not stored yet is written whole, as the platform saves a new row before it submits it.
            Map<String, Object> old = row.isFromDatabase() ? loaded.get(row) : null;
            changed[i] = old == null ? row : new DynamicObject(row.getDataEntityType());
            for (Map.Entry<String, Object> en : old == null ? Set.<Map.Entry<String, Object>>of() : row.getValues().entrySet()) {
                if ("id".equals(en.getKey()) || en.getKey().equals(field) || en.getValue() instanceof List
                        || !Objects.equals(old.get(en.getKey()), en.getValue())) {
                    changed[i].getValues().put(en.getKey(), en.getValue());
                }
            }
        }
        EntityStore.save(changed);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A row handed in as a form would: a stored id loads the row first, and the given fields are laid over it. */
    @SuppressWarnings("unchecked")
    public static DynamicObject build(DynamicObjectType type, Map<String, Object> data) {
        DynamicObject row = null;
        Object id = data.get("id");
        if (id != null && type instanceof MainEntityType) {
            row = EntityStore.loadById(type.getName(), id);
        }
        if (row == null) {
            row = type instanceof MainEntityType ? EntityStore.newObject(type.getName()) : new DynamicObject(type);
            // The form of HR base data gives a new row its masterid, the id of its first version.
            if (type instanceof MainEntityType && type.getProperty("masterid") != null && data.get("masterid") == null) {
                row.set("masterid", id != null ? ((Number) id).longValue() : EntityStore.genIds(1)[0]);
            }
        }
        for (Map.Entry<String, Object> en : data.entrySet()) {
            DynamicProperty prop = type.getProperty(en.getKey());
            Object v = en.getValue();
            if (prop == null) {
                row.getValues().put(en.getKey(), v);
            } else if ("entry".equals(prop.getKind()) || "mulref".equals(prop.getKind())) {
                DynamicObjectCollection old = (DynamicObjectCollection) row.get(en.getKey());
                DynamicObjectType rowType = "entry".equals(prop.getKind()) ? prop.getEntryType() : EntityStore.mulRefType(prop);
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                for (Object item : (List<Object>) v) {
                    Map<String, Object> fields = item instanceof Map ? (Map<String, Object>) item : Map.of("fbasedataid", item);
                    DynamicObject entryRow = old.stream().filter(r -> fields.get("id") != null && r.getLong("id") == ((Number) fields.get("id")).longValue())
                            .findFirst().orElse(null);
                    DynamicObject built = build(rowType, fields);
                    if (entryRow != null) {
                        entryRow.getValues().putAll(built.getValues());
                        built = entryRow;
                    }
                    rows.add(built);
                }
                row.set(en.getKey(), rows);
            } else if ("date".equals(prop.getKind())) {
                row.set(en.getKey(), DynamicObject.toDate(v));
            } else if ("decimal".equals(prop.getKind()) && v != null) {
                row.set(en.getKey(), new BigDecimal(v.toString()));
            } else if (("long".equals(prop.getKind()) || "int".equals(prop.getKind())) && v != null) {
                row.set(en.getKey(), "long".equals(prop.getKind()) ? (Object) ((Number) v).longValue() : (Object) ((Number) v).intValue());
            } else if ("text".equals(prop.getKind()) && v != null) {
                row.set(en.getKey(), v.toString());
            } else {
                row.set(en.getKey(), v);
            }
        }
        return row;
    }
}
