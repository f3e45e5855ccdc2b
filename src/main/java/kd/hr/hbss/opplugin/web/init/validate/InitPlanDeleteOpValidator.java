/*
 * Rejects deletion of initialization plans whose stored enable flag is "1". Each such entity gets
 * one error, with the plan's name in front of the tip. Plans are fetched in one query by the ids
 * of the entities being deleted, then matched back through a map keyed by id. The check therefore
 * uses the values read from the database, not the submitted entity.
 */
package kd.hr.hbss.opplugin.web.init.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 初始化计划 删除校验
 */

public class InitPlanDeleteOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entityArr = this.getDataEntities();

        List<Long> idList = Lists.newArrayListWithExpectedSize(entityArr.length);
        for (int i = 0; i < entityArr.length; i++) {
            idList.add(entityArr[i].getDataEntity().getLong("id"));
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_initplan");

        // 批量查询初始化计划信息
        DynamicObject[] planArr = helper.queryOriginalArray("id,name,enable", new QFilter("id", "in", idList).toArray());
        Map<Long, DynamicObject> planMap = Maps.newHashMapWithExpectedSize(planArr.length);

        for (DynamicObject planDyno : planArr) {
            planMap.put(planDyno.getLong("id"), planDyno);
        }

        // 只能删除待启动的计划
        String tip = ResManager.loadKDString("：只能删除待启动的计划", "InitPlanDeleteOpValidator_0", "hrmp-hbss-opplugin");

        // 遍历初始化计划数据
        for (int i = 0; i < entityArr.length; i++) {
            ExtendedDataEntity entity = entityArr[i];
            DynamicObject dyno = entity.getDataEntity();
            DynamicObject planDyno = planMap.get(dyno.getLong("id"));

            // A plan counts as pending only when enable is not "1"; any other value lets the
            // delete go ahead.
            if (HRStringUtils.equals(planDyno.getString("enable"), "1")) {
                this.addErrorMessage(entity, planDyno.getString("name") + tip);
            }
        }
    }
}
