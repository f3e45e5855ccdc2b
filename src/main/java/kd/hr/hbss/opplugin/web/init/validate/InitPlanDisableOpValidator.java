/*
 * Validates the withdrawal of initialization plans. After the base validation, one query loads the
 * stored enable flag and initstatus of every plan in the batch. Each entity then gets two
 * independent checks: the plan must be enabled, and its status must still be not started. A plan
 * that fails both gets two errors, each prefixed with its name.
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
 * 初始化计划 撤回校验
 */

public class InitPlanDisableOpValidator extends HRDataBaseValidator {

    /**
     * The initstatus code meaning not started; any other code blocks withdrawal.
     */
    private static final String INIT_STATUS_UNSTART = "A";

    @Override
    public void validate() {
        // Base checks run first, and any errors they add stay alongside the ones below.
        super.validate();
        ExtendedDataEntity[] entityArr = this.getDataEntities();
        List<Long> idList = Lists.newArrayListWithExpectedSize(entityArr.length);
        for (int i = 0; i < entityArr.length; i++) {
            idList.add(entityArr[i].getDataEntity().getLong("id"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_initplan");

        // 批量查询初始化计划信息
        DynamicObject[] planArr = helper.queryOriginalArray("id,name,enable,initstatus", new QFilter("id", "in", idList).toArray());
        Map<Long, DynamicObject> planMap = Maps.newHashMapWithExpectedSize(planArr.length);
        for (DynamicObject planDyno : planArr) {
            planMap.put(planDyno.getLong("id"), planDyno);
        }

        // 只有已启动数据才可以撤回
        String enabledTip = ResManager.loadKDString("：只有已启动数据才可以撤回", "InitPlanDisableOpValidator_0", "hrmp-hbss-opplugin");

        // 只有未开始数据才可以撤回
        String startedTip = ResManager.loadKDString("：只有未开始数据才可以撤回", "InitPlanDisableOpValidator_1", "hrmp-hbss-opplugin");

        // 遍历初始化计划数据
        for (int i = 0; i < entityArr.length; i++) {
            ExtendedDataEntity entity = entityArr[i];
            DynamicObject planDyno = planMap.get(entity.getDataEntity().getLong("id"));
            // An enable value of "0" means the plan was never started, so there is nothing to
            // withdraw.
            if (HRStringUtils.equals(planDyno.getString("enable"), "0")) {
                this.addErrorMessage(entity, planDyno.getString("name") + enabledTip);
            }

            // This is not an else branch, so it runs even when the enable check has already
            // failed.
            if (!HRStringUtils.equals(planDyno.getString("initstatus"), INIT_STATUS_UNSTART)) {
                this.addErrorMessage(entity, planDyno.getString("name") + startedTip);
            }
        }
    }
}
