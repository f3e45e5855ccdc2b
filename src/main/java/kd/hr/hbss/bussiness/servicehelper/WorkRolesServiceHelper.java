/*
 * Reads and writes work roles and the reporting relations that tie each role to a superior, one
 * relation line per role and reporting type. A relation row names its own role in role and its
 * superior in parent, so several methods filter on both columns to reach a role's subordinates as
 * well as the role itself. The two batch methods load every affected relation, change the enable
 * flag and dates in memory, and save the whole array in one call. The other methods each query,
 * create one row, or delete by filter on their own.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 工作角色与其汇报关系的服务
 */
public class WorkRolesServiceHelper {

    /**
     * Entity key of the work role records loaded and queried below.
     */
    private static final String WORKROLES = "hbss_workroles";

    /**
     * Entity key of the reporting relation records that every relation method reads or writes.
     */
    private static final String REPORTINGRELATION = "hbss_reportingrelation";

    /**
     * 行政汇报类型（hbss_reportingtype 的预置行 id），角色保存时按上级角色建立此类型的汇报关系
     */
    private static final Long REPORTINGTYPE_ADMIN = 1010L;

    /**
     * 启用角色的汇报关系：每个角色、每种汇报类型没有启用中的关系时，启用最后被禁用的一条
     */
    public static void batchEnableReportingRelation(List<Long> roleIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REPORTINGRELATION);
        DynamicObject[] rels = helper.query("id,role,reportingtype,enable,enabledate,disabledate", new QFilter[]{new QFilter("role", "in", roleIds)});
        // Maps "roleId/typeId" to the relation picked for enabling, or to null once that pair is
        // seen to have an enabled relation; insertion order keeps the save order equal to query
        // order.
        Map<String, DynamicObject> toEnable = new LinkedHashMap<>();
        // The missing-date case sorts lowest and ties fall to id, so the greatest row is the
        // latest disabled one. Example: row 504 disabled on day 5 and row 505 with no disable date
        // give 504; two rows disabled on the same day give the higher id.
        Comparator<DynamicObject> lastDisabled = Comparator.comparing((DynamicObject rel) -> rel.getDate("disabledate"),
            Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(rel -> rel.getLong("id"));
        for (DynamicObject rel : rels) {
            String key = rel.getLong("role.id") + "/" + rel.getLong("reportingtype.id");
            // An enabled row, or a pair already marked by one, pins the pair to null, so nothing
            // is enabled for it even if disabled rows come later in the query.
            if ("1".equals(rel.getString("enable")) || (toEnable.containsKey(key) && toEnable.get(key) == null)) {
                toEnable.put(key, null);
            } else if (!toEnable.containsKey(key) || lastDisabled.compare(rel, toEnable.get(key)) > 0) {
                toEnable.put(key, rel);
            }
        }
        Date now = new Date();
        // Drops the pairs pinned to null; if every pair is pinned, an empty array still goes to
        // save.
        DynamicObject[] enabled = toEnable.values().stream().filter(rel -> rel != null).toArray(DynamicObject[]::new);
        for (DynamicObject rel : enabled) {
            rel.set("enable", "1");
            rel.set("enabledate", now);
            // Clearing the disable date marks the row as current again.
            rel.set("disabledate", null);
        }
        helper.save(enabled);
    }

    /**
     * 禁用角色的汇报关系，及以这些角色为上级的下级汇报关系
     */
    public static void batchDisableReportingRelation(List<Long> roleIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REPORTINGRELATION);
        // Covers the roles' own rows and also rows whose parent is one of the roles, so
        // subordinates lose their line to these roles too.
        QFilter roleFilter = new QFilter("role", "in", roleIds).or(new QFilter("parent", "in", roleIds));
        // Only enabled rows are touched, so rows disabled earlier keep their first disable date.
        DynamicObject[] rels = helper.query("id,enable,disabledate", new QFilter[]{roleFilter, new QFilter("enable", "=", "1")});
        Date now = new Date();
        for (DynamicObject rel : rels) {
            rel.set("enable", "0");
            rel.set("disabledate", now);
        }
        helper.save(rels);
    }

    /**
     * 角色名称 -> 其启用中的汇报下级名称，每个名称后带一个顿号
     */
    public static HashMap<String, String> getSubRoleOfNowWorkRole(List<Long> roleIds) {
        // Declared as HashMap but built as LinkedHashMap, so parents appear in query order.
        HashMap<String, String> subRoles = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("parent", "in", roleIds), new QFilter("enable", "=", "1")};
        for (DynamicObject rel : QueryServiceHelper.query(REPORTINGRELATION, "parent.name,role.name", filters)) {
            // Merging concatenates per parent name: parent A with enabled subordinates B and C
            // yields "B、C、". Parents that share one name fold into a single entry, and a role with
            // no enabled subordinate gets no entry.
            subRoles.merge(rel.getString("parent.name"), rel.getString("role.name") + "、", String::concat);
        }
        return subRoles;
    }

    /**
     * 删除角色作为本角色或上级角色的汇报关系
     */
    public static void deleteReportingRelation(Long roleId) {
        // Matches rows in any enable state, so the role's history and the relations of roles
        // reporting to it are removed as well.
        QFilter filter = new QFilter("role", "=", roleId).or(new QFilter("parent", "=", roleId));
        new HRBaseServiceHelper(REPORTINGRELATION).deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 已保存的角色；没有角色（id 为 0）时为 null，尚未保存的新角色为只带 id 的新对象
     */
    public static DynamicObject getRoleByRoleId(Long roleId) {
        // Both null and 0 mean no role.
        if (roleId == null || roleId == 0L) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORKROLES);
        DynamicObject role = helper.loadSingle(roleId);
        if (role == null) {
            // 同一批次中尚未保存的新角色
            role = helper.generateEmptyDynamicObject();
            // The placeholder is not saved here, and only its id is set, so any other field read
            // from it is empty.
            role.set("id", roleId);
        }
        return role;
    }

    /**
     * 角色当前的行政汇报关系（无论启用与否）：有启用中的取启用中的，否则取最新的一条；没有时为 null
     */
    public static DynamicObject getReportingRelationByRoleId(Long roleId) {
        QFilter[] filters = {new QFilter("role", "=", roleId), new QFilter("reportingtype", "=", REPORTINGTYPE_ADMIN)};
        DynamicObject[] rels = new HRBaseServiceHelper(REPORTINGRELATION).query("id,parent,enable", filters);
        // Enabled rows rank above disabled ones, then the higher id wins: rows 503 disabled and
        // 601 enabled give 601; two disabled rows 503 and 504 give 504; no rows give null.
        return Arrays.stream(rels).max(Comparator.comparing((DynamicObject rel) -> "1".equals(rel.getString("enable")))
            .thenComparing(rel -> rel.getLong("id"))).orElse(null);
    }

    /**
     * 按角色及其上级角色新建行政汇报关系
     */
    public static void createNewReportingRelation(DynamicObject role, Long orgId, DynamicObject parentRole, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REPORTINGRELATION);
        DynamicObject rel = helper.generateEmptyDynamicObject();
        rel.set("role", role);
        // orgId becomes the relation's own org, while position and createtype are copied from the
        // role.
        rel.set("adminorg", orgId);
        rel.set("position", role.get("position"));
        rel.set("createtype", role.getString("createtype"));
        rel.set("reportingtype", REPORTINGTYPE_ADMIN);
        rel.set("parent", parentRole);
        // With no parent role, the parent org and parent position stay empty.
        if (parentRole != null) {
            rel.set("parentadmin", parentRole.get("adminorg"));
            rel.set("parentposition", parentRole.get("position"));
        }
        rel.set("enable", enable);
        // Only an enabled relation gets an enable date; a disabled one is saved with neither date
        // set.
        if ("1".equals(enable)) {
            rel.set("enabledate", new Date());
        }
        helper.saveOne(rel);
    }

    /**
     * 与该角色同一行政组织下、启用中的另一个主负责人角色，没有时为 null
     */
    public static DynamicObject getMainChargeRoleByRoleId(Long roleId) {
        DynamicObject role = new HRBaseServiceHelper(WORKROLES).loadSingle(roleId);
        // A role id with no stored row yields null without querying further.
        if (role == null) {
            return null;
        }
        // Excludes the role itself, so a role never counts as its own rival; disabled main roles
        // are ignored.
        QFilter[] filters = {new QFilter("adminorg", "=", role.getLong("adminorg.id")), new QFilter("mainpeoincharge", "=", Boolean.TRUE),
            new QFilter("enable", "=", "1"), new QFilter("id", "!=", roleId)};
        return new HRBaseServiceHelper(WORKROLES).queryOne("id,name,mainpeoincharge", filters);
    }

    /**
     * 行政组织下的全部角色
     */
    public static DynamicObject[] getAllRoleByOrgId(Long orgId) {
        // Roles in every enable state are returned, with only id and name loaded.
        return new HRBaseServiceHelper(WORKROLES).query("id,name", new QFilter[]{new QFilter("adminorg", "=", orgId)});
    }

    /**
     * 角色及其所属行政组织（可读 adminorg.enable）
     */
    public static DynamicObject[] getInfoByRoleId(List<Long> roleIds) {
        // Only id and the org reference are selected, so callers reading other role fields get
        // nothing.
        return new HRBaseServiceHelper(WORKROLES).query("id,adminorg", new QFilter[]{new QFilter("id", "in", roleIds)});
    }
}
