/*
 * Employee variant of the management-strategy save. Each hook ManageStrategySaveOp calls is filled
 * with the matching employee-specific StrategyServiceHelper method. The inherited save flow
 * therefore reads and writes employee strategy entries, strategies and history. doSaveStrategyHis
 * first runs the inherited sub-organisation sync on the saved strategies, and only then records
 * their history with the given change type.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

/**
 * @Description 管理策略保存
 */
public class EmpManageStrategySaveOp extends ManageStrategySaveOp {
    @Override
    protected void doSaveStrategyHis(DynamicObject[] strategys, String changeType) {
        // 同步下级组织人员管理范围
        sysnSubOrgStrategy(strategys);
        //同步到管理策略历史记录表
        StrategyServiceHelper.saveEmpStrategyHisByList(strategys, changeType);
    }

    @Override
    protected DynamicObject[] getOldStrategyEntrys(List<Object> ids) {
        return StrategyServiceHelper.getEmpStrategyEntryById(ids);
    }

    @Override
    protected DynamicObject[] getStrategyEntrysBySourceOrgId(Object sourceOrgId, Object bussinessFieldId) {
        return StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(sourceOrgId, bussinessFieldId);
    }

    @Override
    protected void saveStrategyEntry(DynamicObject[] stratgyEntrys) {
        StrategyServiceHelper.saveEmpStrategyEntry(stratgyEntrys);
    }

    @Override
    protected DynamicObject[] getStrategyByEntryId(List<Long> entryIds) {
        return StrategyServiceHelper.getEmpStrategyByEntryId(entryIds);
    }

    @Override
    protected DynamicObject getStrategyByStrategyId(Long strategyId) {
        return StrategyServiceHelper.getEmpStrategyByStrategyId(strategyId);
    }
}
