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
        // 查询旧数据
        DynamicObject strategy = strategys[0];
        // Only strategys[0] is read back, so the array must hold at least one element.
        Long dyId = strategy.getLong("id");
        // The stored row is read before the sync and the history save, so it still holds the state
        // from before this save.
        DynamicObject empStrategyDyc = StrategyServiceHelper.empStrategyHelper.queryOne(
                "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype",
                dyId);

        // 同步下级组织人员管理范围
        StrategyServiceHelper.sysnSubOrgStrategy(empStrategyDyc, strategy, "emp");
        //同步到管理策略历史记录表
        StrategyServiceHelper.saveEmpStrategyHisByList(strategys, changeType);
    }

    @Override
    protected DynamicObject[] getOldStrategyEntrys(List<Object> ids) {
        // Each override routes the base save flow to the employee variant of the strategy helpers.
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
