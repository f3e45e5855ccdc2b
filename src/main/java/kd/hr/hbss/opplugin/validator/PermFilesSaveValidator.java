/*
 * Guards permission file records on four operations: enable, disable_new, delete and save.
 * validate picks one check by operation key; enable and disable_new test the enable field of the
 * in-memory entity, delete reads enable from the stored record, and save queries hbss_permfiles
 * for another file of the same user. Failing entities get an error prefixed with the user's name,
 * which getUerNameFromPermFile loads from the stored record for the status checks.
 */
package kd.hr.hbss.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * desc:权限档案保存的时候触发校验
 */
public class PermFilesSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if ("enable".equals(operationKey)) {
            canEnable(datas);
        } else if (HRStringUtils.equals(operationKey,"disable_new")) {
            canDisable(datas);
        } else if (HRStringUtils.equals(operationKey,"delete")) {
            canDelete(datas);
        } else if (HRStringUtils.equals(operationKey,"save")) {
            // Any other operation key passes without checks.
            canSave(datas);
        }
    }


    /**
     * desc:不可新增相同的
     */
    private void canSave(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permfiles");
            Long personId = permFile.getLong("user.id");
            QFilter idFilter = new QFilter("user","=",personId);
            // queryOne returns a single stored record for this user, or null when the user has
            // none.
            DynamicObject permFileDyc = serviceHelper.queryOne(new QFilter[]{idFilter});
            if (permFileDyc != null){
                Long dycId = (Long)permFileDyc.getPkValue();
                Long permId = (Long)permFile.getPkValue();
                // Example: user 100 already has file 7; saving file 7 again passes because the ids
                // match, while saving a new file 8 for user 100 adds the error.
                if(!dycId.equals(permId)){
                    String name = permFile.getString("user.name");
                    // Here the name comes from the entity being saved, not from storage.
                    this.addErrorMessage(dataEntity,name+ ResManager.loadKDString(":该用户已有对应的权限档案，不可新增！", "PermFilesSaveValidator_1", "hrmp-hbss-opplugin"));
                }

            }
        }
    }

    /**
     * desc:是否可启用
     */
    private void canEnable(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String enable = permFile.getString("enable");
            // Only the value 1 is rejected; 0, 2 or any other value lets enabling proceed.
            if (HRStringUtils.equals(enable,"1")) {
                String name = getUerNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, name + ResManager.loadKDString(":数据已为启用状态", "PermFilesSaveValidator_0", "hrmp-hbss-opplugin"));
            }
        }
    }



    /**
     * desc:是否可被禁用
     */
    private void canDisable(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String enable = permFile.getString("enable");
            // 0 and 2 each get their own message; an entity with 1 passes.
            if (HRStringUtils.equals(enable,"0")) {
                String name = getUerNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, name + ResManager.loadKDString(":数据已为禁用状态", "PermFilesSaveValidator_2", "hrmp-hbss-opplugin"));
            } else if (HRStringUtils.equals(enable,"2")) {
                String name = getUerNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, name + ResManager.loadKDString(":数据为待启用状态，不可禁用", "PermFilesSaveValidator_3", "hrmp-hbss-opplugin"));
            }
        }
    }

    /**
     * desc:是否可被删除
     */
    private void canDelete(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permfiles");
            // The state comes from the stored record by primary key, not from the entity in the
            // batch, so unsaved edits to enable do not affect the outcome.
            DynamicObject permFileDyc = serviceHelper.queryOne("enable",permFile.getPkValue());
            String enable = permFileDyc.getString("enable");
            // Only a stored value of 2 passes; 0, 1 and any other value are rejected.
            if (!HRStringUtils.equals(enable,"2")) {
                String name = getUerNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, name + ResManager.loadKDString(":只能删除待启用的数据！", "PermFilesSaveValidator_4", "hrmp-hbss-opplugin"));
            }
        }
    }

    /**
     * desc:获取用户名称
     *
     * @param id 权限档案主键
     */
    private String getUerNameFromPermFile(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permfiles");
        // Only the user.name field is loaded, looked up by the permission file's primary key.
        DynamicObject permFile = serviceHelper.queryOne("user.name", id);
        String name = permFile.getString("user.name");
        return name;
    }

}
