/*
 * Keeps each user and org pair to one permission file on save. For each row it queries
 * hbss_userpermfile by the row's user and org ids. If a stored file exists under a different
 * primary key, the row gets an error whose text depends on whether that stored file's
 * permfileenable is "1".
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
 * @Description 人员权限档案插件
 * 
 */
public class UserPermFilesSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            // 新增or修改校验
            canSave(datas);
        }
    }

    /**
     * 保存时对人员+员工组织必须唯一
     */
    private void canSave(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            // A helper and a query are made per row, so the cost grows with the batch size.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_userpermfile");
            // 根据人员和员工组织过滤
            Long personId = permFile.getLong("user.id");
            Long orgId = permFile.getLong("org.id");
            QFilter[] filters = new QFilter[] {new QFilter("user", "=", personId), new QFilter("org", "=", orgId)};
            // 查询人员权限档案的id及生效状态
            DynamicObject permFileDyc = serviceHelper.queryOne("id,permfileenable", filters);
            // 校验唯一性
            checkUnique(dataEntity, permFile, permFileDyc);
        }
    }

    /**
     * 校验人员+员工组织的唯一性
     */
    private void checkUnique(ExtendedDataEntity dataEntity, DynamicObject permFile, DynamicObject permFileDyc) {
        if (permFileDyc != null) {
            Long dycId = (Long)permFileDyc.getPkValue();
            // Example: a new record has key 0, so any stored match differs and is rejected;
            // editing stored record 42 matches itself and passes, while a stored match with key 43
            // is rejected.
            Long permId = (Long)permFile.getPkValue();
            // 新增 ，id=0L;修改，id=各主键
            if (!dycId.equals(permId)) {
                // 人员权限档案
                String name = permFile.getString("user.name");
                String org = permFile.getString("org.name");
                // 录入某人在某个组织存在人员权限档案，当前状态为已失效/生效中，如果是已失效，点击【生效】按钮即可恢复生效状态
                String msg = null;
                // "1" gives the already-active message; any other value, including null, gives the
                // inactive message that points the user to the enable button.
                if (HRStringUtils.equals(permFileDyc.getString("permfileenable"), "1")) {
                    msg = String.format(
                        ResManager.loadKDString("%s在%s已存在权限档案，当前状态为生效中，无需重复创建。", "UserPermFilesSaveValidator_0", "hrmp-hbss-opplugin",
                            new Object[0]),
                        name, org);
                } else {
                    msg = String.format(ResManager.loadKDString("%s在%s已存在权限档案，当前状态为已失效，直接在列表找到权限档案，并点击【生效】按钮即可。",
                        "UserPermFilesSaveValidator_1", "hrmp-hbss-opplugin", new Object[0]), name, org);
                }
                addErrorMessage(dataEntity, msg);

            }
        }
    }
}
