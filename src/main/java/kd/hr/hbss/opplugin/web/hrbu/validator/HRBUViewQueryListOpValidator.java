/*
 * Validates the HR business unit view settings for the "save" and "dodelete" keys. On save it
 * requires the editname and editparent references and forbids a unit from being its own parent. It
 * skips entities whose bosorgstructure points to org 100000. On delete it blocks entities whose
 * editname, read as text, equals "100000".
 */
package kd.hr.hbss.opplugin.web.hrbu.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 人事业务单元-业务单元参数设置校验器
 *              人事业务单元、上级必须填写，上级不能为本业务单元，根节点不能删除
 */
public class HRBUViewQueryListOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            //新增保存时，校验人事业务单元、上级是否为空，上级是否为本业务单元
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkMustInput(dataEntity);
            }
        } else if ("dodelete".equals(operateKey)) {
            //删除时，根节点不能删除
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkDeleteInput(dataEntity);
            }
        }
    }

    /**
     * Description: 人事业务单元、上级必须填写，上级不能为本业务单元
     */
    private void checkMustInput(ExtendedDataEntity entry) {
        DynamicObject dy = entry.getDataEntity();
        DynamicObject editName = dy.getDynamicObject("editname");
        DynamicObject editParent = dy.getDynamicObject("editparent");
        DynamicObject bosOrgStructDy = dy.getDynamicObject("bosorgstructure");

        //根组织不校验
        if (null != bosOrgStructDy) {
            // The org id is read through the "org.id" property path of the bosorgstructure
            // reference.
            if (Long.compare(100000L, bosOrgStructDy.getLong("org.id")) == 0) {
                return;
            }
        }

        // A missing editname or editparent goes to the "content not filled" message instead of the
        // self-parent check.
        if (null != editName && null != editParent) {
            //人事业务单元也不允许自己作为自己的上级
            if (Long.compare(editName.getLong("id"), editParent.getLong("id")) == 0) {
                this.addFatalErrorMessage(entry, ResManager.loadKDString("不能选取本业务单元为上级业务单元，请重新选择",
                        "HRBUViewQueryListOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
                return;
            }
        } else {
            this.addErrorMessage(entry, ResManager.loadKDString("有内容未填写",
                    "HRBUViewQueryListOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
            return;
        }
    }

    /**
     * Description: 删除时，根节点不能删除
     */
    private void checkDeleteInput(ExtendedDataEntity entry) {
        DynamicObject dy = entry.getDataEntity();
        // Here editname is read with getString and compared with the text "100000", while
        // checkMustInput reads the same field as a reference.
        if (HRStringUtils.equals(dy.getString("editname"), "100000")) {
            this.addFatalErrorMessage(entry, ResManager.loadKDString("不能移除根节点",
                    "HRBUViewQueryListOpValidator_2", "hrmp-hbss-opplugin", new Object[0]));
            return;
        }
    }
}
