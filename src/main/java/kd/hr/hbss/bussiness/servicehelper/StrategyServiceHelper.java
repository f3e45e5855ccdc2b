/*
 * Data access for employee and organization management strategies, each kind with its own helpers
 * for strategies, strategy entries and strategy history. Public methods come in emp/org pairs that
 * differ only in the helper used. History writes copy named fields from each strategy and its
 * entryentity rows into a new history object per strategy. Each history object is linked by
 * strategy id and tagged with a change type, and all of them are saved in one batch.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理策略（人员/组织）的数据服务：策略、策略分录与策略历史
 */
public class StrategyServiceHelper {
    public static final HRBaseServiceHelper empStrategyHelper = new HRBaseServiceHelper("hbss_empstrategy");
    public static final HRBaseServiceHelper orgStrategyHelper = new HRBaseServiceHelper("hbss_orgstrategy");
    private static final HRBaseServiceHelper empStrategyEntryHelper = new HRBaseServiceHelper("hbss_empstrategyentry");
    private static final HRBaseServiceHelper orgStrategyEntryHelper = new HRBaseServiceHelper("hbss_orgstrategyentry");
    private static final HRBaseServiceHelper empStrategyHisHelper = new HRBaseServiceHelper("hbss_empstrategyhis");
    private static final HRBaseServiceHelper orgStrategyHisHelper = new HRBaseServiceHelper("hbss_orgstrategyhis");

    /** 策略分录（按分录平铺）的字段 */
    private static final String ENTRY_FIELDS = "id, bussinessfield, strategy, hrbu, inheritedorg, sourceorg, orgteam, effdt";
    /** 写入历史的策略字段 */
    private static final String[] HIS_FIELDS = {"orgteam", "inheritedorg", "hrbu", "sourceorg", "strategytype",
            "defstrategytype", "enable", "effdt", "effectivedate"};
    /** 写入历史的分录字段 */
    private static final String[] HIS_ENTRY_FIELDS = {"bussinessfield", "entryorgteam", "entryinheritedorg", "entryhrbu",
            "entrysourceorg", "entrydefstrategy", "entryenable", "strategyentrytype", "entrychangetype", "entryeffdt",
            "sourceentry"};

    /**
     * Writes one employee-strategy history record per strategy.
     */
    public static void saveEmpStrategyHisByList(DynamicObject[] strategys, String changeType) {
        saveStrategyHis(empStrategyHisHelper, strategys, changeType);
    }

    public static void saveOrgStrategyHisByList(DynamicObject[] strategys, String changeType) {
        saveStrategyHis(orgStrategyHisHelper, strategys, changeType);
    }

    public static DynamicObject[] getEmpStrategyEntryById(List<Object> entryIds) {
        return empStrategyEntryHelper.query(ENTRY_FIELDS, new QFilter[] {new QFilter("id", "in", entryIds)});
    }

    public static DynamicObject[] getOrgStrategyEntryById(List<Object> entryIds) {
        return orgStrategyEntryHelper.query(ENTRY_FIELDS, new QFilter[] {new QFilter("id", "in", entryIds)});
    }

    public static DynamicObject[] getEmpStrategyEntryBySourceOrgListAndBussinessField(Object sourceOrgId, Object bussinessFieldId) {
        return empStrategyEntryHelper.query(ENTRY_FIELDS, sourceOrgAndBussinessField(sourceOrgId, bussinessFieldId));
    }

    public static DynamicObject[] getOrgStrategyEntryBySourceOrgListAndBussinessField(Object sourceOrgId, Object bussinessFieldId) {
        return orgStrategyEntryHelper.query(ENTRY_FIELDS, sourceOrgAndBussinessField(sourceOrgId, bussinessFieldId));
    }

    public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {
        empStrategyEntryHelper.save(strategyEntrys);
    }

    public static void saveOrgStrategyEntry(DynamicObject[] strategyEntrys) {
        orgStrategyEntryHelper.save(strategyEntrys);
    }

    public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {
        // "*" loads every field of each strategy that owns any of the given entries.
        return empStrategyHelper.query("*", new QFilter[] {new QFilter("entryentity.id", "in", entryIds)});
    }

    public static DynamicObject[] getOrgStrategyByEntryId(List<Long> entryIds) {
        return orgStrategyHelper.query("*", new QFilter[] {new QFilter("entryentity.id", "in", entryIds)});
    }

    public static DynamicObject getEmpStrategyByStrategyId(Long strategyId) {
        return empStrategyHelper.loadSingle(strategyId);
    }

    public static DynamicObject getOrgStrategyByStrategyId(Long strategyId) {
        return orgStrategyHelper.loadSingle(strategyId);
    }

    private static QFilter[] sourceOrgAndBussinessField(Object sourceOrgId, Object bussinessFieldId) {
        // Both conditions must hold: the same source org and the same business field.
        return new QFilter[] {new QFilter("sourceorg", "=", sourceOrgId), new QFilter("bussinessfield", "=", bussinessFieldId)};
    }

    /**
     * 每个策略写一条历史：策略及其分录的当前值，变更类型为 changeType
     */
    private static void saveStrategyHis(HRBaseServiceHelper hisHelper, DynamicObject[] strategys, String changeType) {
        // History records keep the strategies' order, one per strategy at the same index.
        DynamicObject[] hisDys = new DynamicObject[strategys.length];
        for (int i = 0; i < strategys.length; i++) {
            DynamicObject his = hisHelper.generateEmptyDynamicObject();
            copy(strategys[i], his, HIS_FIELDS);
            // The history is linked by strategy id, which is not in HIS_FIELDS.
            his.set("strategy", strategys[i].getLong("id"));
            his.set("changetype", changeType);
            DynamicObjectCollection hisEntrys = his.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : strategys[i].getDynamicObjectCollection("entryentity")) {
                // Each history entry is created with the history collection's type and gets the
                // listed fields of one strategy entry.
                DynamicObject hisEntry = new DynamicObject(hisEntrys.getDynamicObjectType());
                copy(entry, hisEntry, HIS_ENTRY_FIELDS);
                hisEntrys.add(hisEntry);
            }
            hisDys[i] = his;
        }
        // All histories are saved in one call, after every one has been built.
        hisHelper.save(hisDys);
    }

    private static void copy(DynamicObject from, DynamicObject to, String[] fields) {
        for (String field : fields) {
            // A name missing on either entity would fail at this get or set.
            to.set(field, from.get(field));
        }
    }
}
