/*
 * Blocks the "unaudit" operation on tax-unit records that other base data already references.
 * validate acts only when the operation key is "unaudit", and calls checkDataReference for each
 * record with a one-element id list. That method loads the record from "hbss_taxunit" to get its
 * base-data entity type, then asks the platform reference checker which of the ids are referenced.
 * A non-empty result map marks the record with a localized error.
 */
package kd.hr.hbss.opplugin.validator.taxunit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr-hbss-opplugin
 *
 * 合计单位校验器
 */

public class TaxUnitUnAuditValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();

        // Any other operation key lets every record through with no check.
        if (HRStringUtils.equals(operationKey, "unaudit")) {
            for (ExtendedDataEntity data : datas){
                // Each record is checked alone. A referenced record gets the error and the check
                // goes on with the next record.
                if (checkDataReference(Collections.singletonList(data.getDataEntity().getLong("id")))) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("已经被档案引用的数据不能被反审核。","TaxUnitAuditValidator_0", "hrmp-hbss-opplugin", new Object[0])));
                    continue;
                }
            }
        }
    }

    private Boolean checkDataReference(List<Long> pkId){
        boolean flag = false;
        // 判断是否已经被档案引用--start
        List<Long> taxUnitIds = new ArrayList<>(16);// 用于存放被档案引用的合计单元数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_taxunit");
        // Only the first id is loaded, and its entity type is used to check every id in the list,
        // so all ids passed must belong to this one entity.
        DynamicObject dynamicObject = serviceHelper.loadSingle(pkId.get(0));
        BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObject.getDataEntityType();
        Map<Object, BaseDataCheckRefrenceResult> checkResult = baseDataCheckRefrence(basedataEntityType, pkId.toArray());
        // Any key in the result map counts as a reference; the result values themselves are not
        // inspected.
        for (Object taxUnitId : checkResult.keySet()) {
            taxUnitIds.add((Long) taxUnitId);
        }
        if (!taxUnitIds.isEmpty()){
            flag = true;
        }
        // 判断是否已经被档案引用--end
		return flag;
	}

    private static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckRefrence(BasedataEntityType baseEntityType, Object[] objIds) {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Turns draft-valid references off on the checker before the check runs.
        checker.setDraftValidReference(false);
        return checker.checkRef(baseEntityType, objIds);
    }

}
