/*
 * Supplies the organization variant of the strategy save flow inherited from ManageStrategySaveOp.
 * Each hook the parent calls is answered by the matching organization method of
 * StrategyServiceHelper, so the parent logic reads and writes organization strategies and their
 * entries.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

public class OrgManageStrategySaveOp extends ManageStrategySaveOp {
    @Override
    protected void doSaveStrategyHis(DynamicObject[] strategys, String changeType) {
        // sysnSubOrgStrategy runs first, then the history is saved for the same strategies under
        // the given change type.
        sysnSubOrgStrategy(strategys);
        StrategyServiceHelper.saveOrgStrategyHisByList(strategys, changeType);
    }

    @Override
    protected DynamicObject[] getOldStrategyEntrys(List<Object> ids) {
        return StrategyServiceHelper.getOrgStrategyEntryById(ids);
    }


    @Override
    protected DynamicObject[] getStrategyEntrysBySourceOrgId(Object sourceOrgId, Object bussinessFieldId) {
        return StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField(sourceOrgId, bussinessFieldId);
    }

    @Override
    protected void saveStrategyEntry(DynamicObject[] stratgyEntrys) {
        StrategyServiceHelper.saveOrgStrategyEntry(stratgyEntrys);
    }

    @Override
    protected DynamicObject[] getStrategyByEntryId(List<Long> entryIds) {
        return StrategyServiceHelper.getOrgStrategyByEntryId(entryIds);
    }

    @Override
    protected DynamicObject getStrategyByStrategyId(Long strategyId) {
        return StrategyServiceHelper.getOrgStrategyByStrategyId(strategyId);
    }

}
