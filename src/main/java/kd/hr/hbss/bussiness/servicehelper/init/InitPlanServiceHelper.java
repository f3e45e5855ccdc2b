/*
 * Replaces the closed-step entry rows of one initialization plan with one row per given step id,
 * then saves the whole plan.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化计划 服务
 */
public class InitPlanServiceHelper {

    /**
     * 记录计划的已关闭步骤（分录 stepcloseentry），替换原有记录
     */
    public static void updatePlanStepClose(Long planId, Set<Long> stepCloseSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_initplan");
        DynamicObject planDyno = helper.loadSingle(planId);
        DynamicObjectCollection stepCloseEntry = planDyno.getDynamicObjectCollection("stepcloseentry");
        // Clearing first makes the saved rows match the set exactly; an empty set leaves the plan
        // with no closed steps.
        stepCloseEntry.clear();
        for (Long stepId : stepCloseSet) {
            // Each new row takes the entry's own row type, so it fits the collection it joins.
            DynamicObject stepClose = new DynamicObject(stepCloseEntry.getDynamicObjectType());
            stepClose.set("stepid", stepId);
            stepCloseEntry.add(stepClose);
        }
        helper.saveOne(planDyno);
    }
}
