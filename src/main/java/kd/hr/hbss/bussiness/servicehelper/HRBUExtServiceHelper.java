/*
 * Provides the shared entity helpers and the lookups and saves for control architectures, view
 * schemas, organization structures and business-unit view extensions. BosOrgServiceHelper imports
 * VIEW_HELPER and STRUCTURE_HELPER from here. Every structure lookup goes through
 * queryBosOrgStructures, which returns flat rows sorted by each org's depth within its view. That
 * depth is computed from a parent map of all structures in the views involved. Maps are keyed by
 * string ids such as the structure id or "viewNumber!orgId", and the architecture hierarchy is
 * walked in memory through its parent field.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务单元管控架构、组织视图方案、组织结构及业务单元扩展的查询与保存
 */
public class HRBUExtServiceHelper {
    /**
     * These helpers are package-private so that BosOrgServiceHelper shares the same entity
     * helpers.
     */
    static final HRBaseServiceHelper HRBUCA_HELPER = new HRBaseServiceHelper("hbss_hrbuca");
    static final HRBaseServiceHelper VIEW_HELPER = new HRBaseServiceHelper("bos_org_viewschema");
    static final HRBaseServiceHelper STRUCTURE_HELPER = new HRBaseServiceHelper("bos_org_structure");
    static final HRBaseServiceHelper HRBU_EXT_VIEW_HELPER = new HRBaseServiceHelper("hbss_hrbuviewext");
    // 组织结构平铺行的字段
    private static final String STRUCTURE_FIELDS = "id,org.id,parent.id,view.id,view.number,enable";
    /**
     * The parent field is read by getBosChildViewDyByParentViewId and finalparent by
     * getBosChildViewDyByFinalParentViewId.
     */
    private static final String HRBUCA_FIELDS = "id,number,name,parent,finalparent";

    /**
     * 根据视图编号取得视图id，没有时为0
     */
    public static long getViewIdByNumberId(String viewNumber) {
        DynamicObject view = getViewByNumber(viewNumber);
        // Returns 0 when the number is unknown, and callers then query view 0.
        return view == null ? 0L : view.getLong("id");
    }

    /**
     * 根据视图编号取得视图，没有时为null
     */
    public static DynamicObject getViewByNumber(String viewNumber) {
        return VIEW_HELPER.queryOne("id,number", new QFilter[] {new QFilter("number", "=", viewNumber)});
    }

    /**
     * 根据视图id取得视图编号
     */
    public static String getViewNumberById(long viewId) {
        DynamicObject view = VIEW_HELPER.queryOne("id,number", new QFilter[] {new QFilter("id", "=", viewId)});
        return view == null ? null : view.getString("number");
    }

    /**
     * 视图id（字符串）到视图编号的映射
     */
    public static Map<String, String> getViewIdToNumberMapByNumberIds(List<String> viewNumbers) {
        Map<String, String> viewIdToNumberMap = new HashMap<>();
        for (DynamicObject view : VIEW_HELPER.query("id,number", new QFilter[] {new QFilter("number", "in", viewNumbers)})) {
            // Keys are the string form of the view id, so callers must look them up with strings.
            viewIdToNumberMap.put(view.getString("id"), view.getString("number"));
        }
        return viewIdToNumberMap;
    }

    /**
     * 视图下的所有组织结构（启用和禁用），按层级排序
     */
    public static DynamicObject[] getAllBosOrgStructureByViewId(long viewId, String levelSort) {
        return queryBosOrgStructures(new QFilter("view", "=", viewId), levelSort);
    }

    /**
     * 视图下启用的组织结构，按层级升序
     */
    public static DynamicObject[] getEnableBosOrgStructureByViewId(long viewId) {
        // Only rows with enable "1" are returned, sorted by ascending level.
        return queryBosOrgStructures(new QFilter("view", "=", viewId).and(new QFilter("enable", "=", "1")), "asc");
    }

    /**
     * 给定视图中给定组织的组织结构（启用和禁用），按层级排序
     */
    public static DynamicObject[] getAllBosOrgStructureByViewsAndStructures(List<Object> viewIds, List<Object> orgIds, String levelSort) {
        return queryBosOrgStructures(new QFilter("view", "in", viewIds).and(new QFilter("org", "in", orgIds)), levelSort);
    }

    /**
     * 视图编号与组织对应的组织结构，没有时为null
     */
    public static DynamicObject getBosOrgStructByBosOrg(String viewNumber, Long orgId) {
        DynamicObject[] structures = queryBosOrgStructures(new QFilter("view.number", "=", viewNumber).and(new QFilter("org", "=", orgId)), "asc");
        // Takes the first row after the ascending sort when more than one structure matches.
        return structures.length == 0 ? null : structures[0];
    }

    /**
     * 给定视图编号与组织的组织结构，键为视图编号!组织id
     */
    public static Map<String, DynamicObject> getBosOrgStructByBosOrg(List<String> viewNumbers, List<Long> orgIds) {
        Map<String, DynamicObject> structureMap = new HashMap<>();
        for (DynamicObject structure : queryBosOrgStructures(new QFilter("view.number", "in", viewNumbers).and(new QFilter("org", "in", orgIds)), "asc")) {
            // Keys look like "11!123", meaning view number 11 and org id 123. A later row with the
            // same key replaces the earlier one.
            structureMap.put(structure.getString("view.number") + "!" + structure.getString("org.id"), structure);
        }
        return structureMap;
    }

    /**
     * 查询组织结构平铺行，层级为组织在本视图中到顶层的深度
     */
    private static DynamicObject[] queryBosOrgStructures(QFilter filter, String levelSort) {
        // These are the rows matching the filter, and only they are returned.
        DynamicObject[] structures = STRUCTURE_HELPER.queryOriginalArray(STRUCTURE_FIELDS, new QFilter[] {filter});
        Set<Object> viewIds = new HashSet<>();
        Arrays.stream(structures).forEach(structure -> viewIds.add(structure.getLong("view.id")));
        // 视图id!组织id => 上级组织id
        Map<String, Long> parentMap = new HashMap<>();
        // All structures of the matched views are loaded, not just the filtered ones, so ancestors
        // outside the filter still count toward depth.
        for (DynamicObject structure : STRUCTURE_HELPER.queryOriginalArray(STRUCTURE_FIELDS, new QFilter[] {new QFilter("view", "in", viewIds)})) {
            parentMap.put(structure.getString("view.id") + "!" + structure.getString("org.id"), structure.getLong("parent.id"));
        }
        // Level starts at 1 and grows by one for each parent step. The walk stops at a missing
        // parent, at parent 0, or after parentMap.size() steps, which bounds a cycle. For example,
        // with R under 0, A under R and B under A, the levels are R=1, A=2 and B=3.
        Comparator<DynamicObject> byLevel = Comparator.comparingInt(structure -> {
            int level = 1;
            Long parentId = parentMap.get(structure.getString("view.id") + "!" + structure.getString("org.id"));
            while (parentId != null && parentId != 0 && level <= parentMap.size()) {
                parentId = parentMap.get(structure.getString("view.id") + "!" + parentId);
                level++;
            }
            return level;
        });
        // Any casing of "desc" reverses the order, and anything else, including null, sorts
        // ascending. Rows on the same level keep their query order.
        Arrays.sort(structures, "desc".equalsIgnoreCase(levelSort) ? byLevel.reversed() : byLevel);
        return structures;
    }

    /**
     * 业务单元扩展，以组织结构id为条件
     */
    public static DynamicObject[] getHRBUExtViewByBosOrgStructureId(Set<String> structureIds) {
        return HRBU_EXT_VIEW_HELPER.query("id,bosorgstructure,description", new QFilter[] {new QFilter("bosorgstructure", "in", structureIds)});
    }

    /**
     * 组织结构id（字符串）到业务单元扩展的映射
     */
    public static Map<String, DynamicObject> assembleHrBuViewExtByBosOrgStructures(DynamicObject[] bosOrgStructures) {
        Set<String> structureIds = new HashSet<>();
        // Ids are turned into strings to match the string keys of the returned map.
        Arrays.stream(bosOrgStructures).forEach(structure -> structureIds.add(structure.getString("id")));
        return assembleHrBuViewExtByBosOrgStructures(structureIds);
    }

    /**
     * 组织结构id（字符串）到业务单元扩展的映射，以组织结构id为条件
     */
    public static Map<String, DynamicObject> assembleHrBuViewExtByBosOrgStructures(Set<String> structureIds) {
        Map<String, DynamicObject> hrBuViewExtMap = new HashMap<>();
        for (DynamicObject hrBuViewExt : getHRBUExtViewByBosOrgStructureId(structureIds)) {
            // When more than one extension points at the same structure, the last one read is
            // kept.
            hrBuViewExtMap.put(hrBuViewExt.getString("bosorgstructure.id"), hrBuViewExt);
        }
        return hrBuViewExtMap;
    }

    /**
     * 删除组织结构对应的业务单元扩展
     */
    public static void deleteHRBUExtView(List<Long> structureIds) {
        HRBU_EXT_VIEW_HELPER.deleteByFilter(new QFilter[] {new QFilter("bosorgstructure", "in", structureIds)});
    }

    /**
     * 删除基础组织对应的业务单元
     */
    public static void deleteHRBUExt(List<Object> orgIds) {
        new HRBaseServiceHelper("hbss_hrbu").deleteByFilter(new QFilter[] {new QFilter("bosorg", "in", orgIds)});
    }

    /**
     * 新增业务单元扩展
     */
    public static Object[] saveHRBUExtView(DynamicObject[] hrBuViewExts) {
        return HRBU_EXT_VIEW_HELPER.save(hrBuViewExts);
    }

    /**
     * 更新业务单元扩展，空元素跳过
     */
    public static Object[] updateHRBUExtView(DynamicObject[] hrBuViewExts) {
        // Null entries are dropped before saving, so a sparse array can be passed.
        return HRBU_EXT_VIEW_HELPER.save(Arrays.stream(hrBuViewExts).filter(Objects::nonNull).toArray(DynamicObject[]::new));
    }

    /**
     * 所有业务单元管控架构
     */
    public static DynamicObject[] getAllViewDy() {
        // Null filters mean every architecture is returned.
        return HRBUCA_HELPER.query(HRBUCA_FIELDS, null);
    }

    /**
     * 终极父级为该视图的业务单元管控架构
     */
    public static DynamicObject[] getBosChildViewDyByFinalParentViewId(long viewId) {
        return HRBUCA_HELPER.query(HRBUCA_FIELDS, new QFilter[] {new QFilter("finalparent", "=", viewId)});
    }

    /**
     * 递归取得该视图的直接及间接下级
     */
    public static void getBosChildViewDyByParentViewId(DynamicObject[] allViewDys, long parentViewId, List<DynamicObject> childViewDys) {
        for (DynamicObject viewDy : allViewDys) {
            // The contains check skips an architecture that was already collected, which ends the
            // recursion on cyclic data. Results come in depth-first order.
            if (viewDy.getLong("parent") == parentViewId && !childViewDys.contains(viewDy)) {
                childViewDys.add(viewDy);
                getBosChildViewDyByParentViewId(allViewDys, viewDy.getLong("id"), childViewDys);
            }
        }
    }

    /**
     * 保存业务单元管控架构
     */
    public static Object[] updateHRBUCa(DynamicObject[] hrBuCaDys) {
        return HRBUCA_HELPER.save(hrBuCaDys);
    }

    /**
     * 职能已被其他启用的管控架构占用的职能id
     */
    public static Set<Long> getExistControlFunIds(DynamicObject[] hrBuCaDys) {
        Set<Long> funIds = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject hrBuCaDy : hrBuCaDys) {
            ids.add(hrBuCaDy.getLong("id"));
            funIds.add(hrBuCaDy.getLong("hrbucafunc.id"));
        }
        // 0 stands for an architecture without a function and is not looked up.
        funIds.remove(0L);
        // Matches enabled architectures outside the given set that use any of the same functions.
        // For example, if A and C both use function F and C is enabled, passing A returns {F}.
        QFilter filter = new QFilter("hrbucafunc", "in", funIds).and(new QFilter("enable", "=", "1")).and(new QFilter("id", "not in", ids));
        Set<Long> existFunIds = new HashSet<>();
        for (DynamicObject hrBuCaDy : HRBUCA_HELPER.queryOriginalArray("id,hrbucafunc", new QFilter[] {filter})) {
            existFunIds.add(hrBuCaDy.getLong("hrbucafunc"));
        }
        return existFunIds;
    }
}
