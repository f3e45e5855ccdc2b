/*
 * Validates the HR business unit list for the "save" and "dodelete" keys, compared
 * case-sensitively. On save it requires a name, a number and a parent, and rejects a name or
 * number already used by another bos_org row. On delete it rejects an entity whose bosorg equals
 * 100000. Each entity is checked on its own, and errors are attached to that entity.
 */
package kd.hr.hbss.opplugin.web.hrbu.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description HR业务单元主列表校验器
 */
public class HRBUQueryListOpValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            //新增保存时，校验名称、编码是否存在，且都不能为空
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
     * Description: 无论新增还是修改，检验名称、编码、上级人事业务单元不能为空，且名称、编码不能与其他组织重复
     */
    private void checkMustInput(ExtendedDataEntity entry) {
        DynamicObject dy = entry.getDataEntity();
        String editName = dy.getString("editname");
        String editNumber = dy.getString("editnumber");
        DynamicObject editParent = dy.getDynamicObject("editparent");
        DynamicObject bosOrgDy = dy.getDynamicObject("bosorg");
        //根组织不校验
        if (null != bosOrgDy) {
            // An entity linked to org id 100000 skips every save check.
            if (Long.compare(100000L, bosOrgDy.getLong("id")) == 0) {
                return;
            }
        }

        // selfFilters stays null when there is no linked org, so every bos_org row is compared.
        // When an org is linked, its own row is excluded so it does not clash with itself.
        QFilter[] selfFilters = null;
        // Name and number must be non-blank after trimming; the parent only needs to be non-null.
        if (null != editName && null != editNumber && null != editParent && !"".equals(editName.trim()) && !"".equals(editNumber.trim())) {
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
            if (null != bosOrgDy) {
                QFilter selfFilter = new QFilter("id", "!=", bosOrgDy.getLong("id"));
                selfFilters = new QFilter[]{selfFilter};
            }
            // All name and number pairs are loaded and compared in memory. The first clash adds
            // one message and stops. Name is checked before number, so a row that clashes on both
            // reports only the name.
            DynamicObject[] allBosOrgs = bosOrgHelper.query("name,number", selfFilters);
            for (DynamicObject bosOrg : allBosOrgs) {
                //判断名称已存在
                String name = bosOrg.getString("name");
                String number = bosOrg.getString("number");
                if (HRStringUtils.equals(editName, name)) {
                    this.addFatalErrorMessage(entry, ResManager.loadKDString("名称已存在，请修改",
                            "HRBUQueryListOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
                    return;
                }
                //判断编码已存在
                if (HRStringUtils.equals(editNumber, number)) {
                    this.addFatalErrorMessage(entry, ResManager.loadKDString("编码已存在",
                            "HRBUQueryListOpValidator_2", "hrmp-hbss-opplugin", new Object[0]));
                    return;
                }
            }
        } else {
            //编码、名称、上级有一个为空时，提示有内容未填写
            this.addErrorMessage(entry, ResManager.loadKDString("有内容未填写",
                    "HRBUQueryListOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
        }
    }

    /**
     * Description: 删除时，根节点不能删除
     */
    private void checkDeleteInput(ExtendedDataEntity entry) {
        DynamicObject dy = entry.getDataEntity();
        // Reads bosorg with getLong and compares it with 100000; a match blocks the delete.
        if (Long.compare(dy.getLong("bosorg"), 100000L) == 0) {
            this.addFatalErrorMessage(entry, ResManager.loadKDString("不能移除根节点",
                    "HRBUQueryListOpValidator_3", "hrmp-hbss-opplugin", new Object[0]));
            return;
        }
    }
}
