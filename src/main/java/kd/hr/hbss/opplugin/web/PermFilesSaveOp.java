/*
 * Keeps hbss_permorgentry rows in step with each permission file. On save, before the transaction,
 * the file's adminorgentry rows are compared with the entries stored for the file's user. Rows
 * without an entry id become new entries, and rows with one copy their containssub flag onto the
 * stored entry. Stored entries left unmatched are saved with status 0. On delete, inside the
 * transaction, all entries whose permfile is one of the deleted files are removed with a single
 * filter.
 */
package kd.hr.hbss.opplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hbss.opplugin.validator.PermFilesSaveValidator;

public class PermFilesSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Sets the option to hbss_permorgentry, the entity whose rows this operation removes
        // itself on delete.
        getOption().setVariableValue("ignorerefentityids", "hbss_permorgentry");
        e.addValidator(new PermFilesSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        // Only the exact key save starts the entry sync; other keys pass through unchanged.
        if (HRStringUtils.equals(key, "save")) {
            for (DynamicObject data : datas) {
                saveOrgEntrys(data);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        if (HRStringUtils.equals(key, "delete")) {
            deleteAdminorgEntrys(datas);
        }
    }

    /**
     * 批量删除管控档案下的行政组织数据
     *
     * @param datas 管控档案数据
     */
    private void deleteAdminorgEntrys(DynamicObject[] datas) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
        List<Long> permFileIds = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            Long permFileId = data.getLong("id");
            permFileIds.add(permFileId);
        }
        // A single in-filter covers every file in the batch, so their entries are removed by one
        // delete call.
        QFilter idFilter = new QFilter("permfile", "in", permFileIds);
        serviceHelper.deleteByFilter(new QFilter[]{idFilter});
    }

    /**
     * 保存行政组织列表数据
     *
     * @param dyc 管控档案数据
     */
    private void saveOrgEntrys(DynamicObject dyc) {
        Long fileId = dyc.getLong("id");
        Long userId = dyc.getLong("user.id");
        DynamicObjectCollection adminorgEntryColl = dyc.getDynamicObjectCollection("adminorgentry");
        // Stored entries are fetched by the file's user, not by the file id, so every stored entry
        // of that user that no row matches below gets status 0.
        DynamicObject[] oldOrgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
        Map<Long, DynamicObject> oldOrgMap = changeOrgEntrysToMap(oldOrgEntrys);
        DynamicObjectCollection newEntryColl = new DynamicObjectCollection();
        DynamicObjectCollection updateEntryColl = new DynamicObjectCollection();
        DynamicObjectCollection removeEntryColl = new DynamicObjectCollection();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hbss_permorgentry");
        for (DynamicObject adminOrgEntry : adminorgEntryColl) {
            Long entryId = adminOrgEntry.getLong("entryid");
            // An entry id of null or 0 marks a row that has no stored entry yet.
            if (entryId == null || entryId.equals(0L)) {
                //新增数据
                DynamicObject newEntry = assembleNewEntry(mainEntityType, adminOrgEntry, fileId, userId);
                newEntryColl.add(newEntry);
            } else {
                //更新数据更新是否包含下级即可
                DynamicObject oldOrgEntry = oldOrgMap.remove(entryId);
                oldOrgEntry.set("containssub", adminOrgEntry.get("containssub"));
                updateEntryColl.add(oldOrgEntry);
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : oldOrgMap.entrySet()) {
            DynamicObject oldOrgEntry = entry.getValue();
            // Unmatched entries are kept but set to status 0 rather than deleted; new entries get
            // status 1 in assembleNewEntry.
            oldOrgEntry.set("status", "0");
            removeEntryColl.add(oldOrgEntry);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
        // New, updated and status-0 entries are saved as three separate collections in that order.
        serviceHelper.save(newEntryColl);
        serviceHelper.save(updateEntryColl);
        serviceHelper.save(removeEntryColl);
    }

    /**
     * 构造新增的对象
     *
     * @param mainEntityType 实体表对象
     * @param adminOrgEntry  新增数据
     * @param fileId         管理管控档案
     * @param userId         用户id
     * @return 新增对象
     */
    private DynamicObject assembleNewEntry(MainEntityType mainEntityType, DynamicObject adminOrgEntry, Long fileId, Long userId) {
        DynamicObject dyc = new DynamicObject(mainEntityType);
        boolean containsSub = adminOrgEntry.getBoolean("containssub");
        Long orgId = adminOrgEntry.getLong("adminorg.id");
        dyc.set("containssub", containsSub);
        dyc.set("adminorg", orgId);
        dyc.set("permfile", fileId);
        dyc.set("user", userId);
        dyc.set("status", "1");
        return dyc;
    }

    /**
     * 将数组数据转换为以id为键的map
     *
     * @param orgEntrys 需要转换的权限管控数组
     * @return map集合
     */
    private Map<Long, DynamicObject> changeOrgEntrysToMap(DynamicObject[] orgEntrys) {
        // Keyed by entry id; if two entries share an id, the later one replaces the earlier.
        Map<Long, DynamicObject> orgMap = new HashMap<>(orgEntrys.length);
        for (DynamicObject orgEntry : orgEntrys) {
            Long entryId = orgEntry.getLong("id");
            orgMap.put(entryId, orgEntry);
        }
        return orgMap;
    }
}
