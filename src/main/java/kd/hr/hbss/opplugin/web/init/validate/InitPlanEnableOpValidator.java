/*
 * Blocks enabling initialization plans that are already enabled. After the base validation, one
 * query loads the stored name and enable flag of every plan in the batch, keyed by id. Each entity
 * whose plan has enable "1" gets an error made of the plan name followed by the tip.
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
 * 初始化计划 启用校验
 */

public class InitPlanEnableOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // Base checks run before the enable flag check.
        super.validate();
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

        // "计划已启动"
        String tip = ResManager.loadKDString("：计划已启动", "InitPlanEnableOpValidator_0", "hrmp-hbss-opplugin");

        // 遍历初始化计划数据
        for (int i = 0; i < entityArr.length; i++) {
            ExtendedDataEntity entity = entityArr[i];
            DynamicObject planDyno = planMap.get(entity.getDataEntity().getLong("id"));
            // Only "1" is treated as already started; any other value lets the plan be enabled.
            if (HRStringUtils.equals(planDyno.getString("enable"), "1")) {
                this.addErrorMessage(entity, planDyno.getString("name") + tip);
            }

        }
    }
}
