/*
 * Rejects a role group save when its name is already taken, either by a stored role group with a
 * different id or by an earlier entity in the same save batch. validate routes only the save
 * operation to canSave, which queries perm_rolegroup once per entity and passes the result to
 * checkUnique; each clash adds an error naming the entity's number.
 */
package kd.hr.hbss.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class HRRoleGrpSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Any operation key other than save passes without checks.
        if (HRStringUtils.equals(operationKey, "save")) {
            canSave(datas);
        }
    }

    /**
     * desc:保存时校验名称是否重复
     */
    private void canSave(ExtendedDataEntity[] datas) {
        // Each entity is checked with its own query; a name not stored yet is also checked
        // against the earlier entities of the batch.
        Set<String> batchNames = new HashSet<>();
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject roleGrp = dataEntity.getDataEntity();
            HRBaseServiceHelper serviceHelper =new HRBaseServiceHelper("perm_rolegroup");
            String  roleGrpName = roleGrp.getString("name");
            QFilter[] filters ={new QFilter("name","=",roleGrpName)};
            DynamicObject roleGrpDyc = serviceHelper.queryOne("id",filters);
            checkUnique(dataEntity, roleGrp, roleGrpDyc);
            // The short-circuit keeps a name already found in storage out of batchNames, so that
            // clash is reported once, by checkUnique. Example: two new groups both named A, none
            // stored: the first add returns true and the second false, so only the second entity
            // gets the error.
            if (roleGrpDyc == null && !batchNames.add(roleGrpName)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：“名称”已存在，请修改。", "HRRoleGrpSaveValidator_0", "hrmp-hbss-opplugin"), roleGrp.getString("number")));
            }
        }
    }


    /**
     * desc:是否唯一
     */
    private void checkUnique(ExtendedDataEntity dataEntity, DynamicObject roleGrp, DynamicObject roleGrpDyc) {
        if (roleGrpDyc != null) {
            String dycId = roleGrpDyc.getPkValue().toString();
            String roleGrpId = roleGrp.getPkValue().toString();
            // Saving an existing group under its own name finds itself, the ids match, and no
            // error is added.
            if(!HRStringUtils.equals(dycId, roleGrpId)){
                String number = roleGrp.getString("number");
                String msg = String.format(ResManager.loadKDString("%s：“名称”已存在，请修改。", "HRRoleGrpSaveValidator_0", "hrmp-hbss-opplugin"), number);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
