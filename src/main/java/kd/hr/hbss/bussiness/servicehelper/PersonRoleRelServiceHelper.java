/*
 * Queries person-role relations through QueryServiceHelper as flat rows. It also copies a
 * relation's data permissions into that relation's enabled history records. The sync loads the
 * history rows, rewrites their dataperm collection and saves them through HRBaseServiceHelper.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 人员角色关系的服务
 */
public class PersonRoleRelServiceHelper {

    private static final String PERSONROLEREL = "hbss_personrolerel";

    /**
     * 角色下生效中的人员 id
     */
    public static List<Long> getPersonIdsByRoleId(Long roleId) {
        // Only enabled relations of the role count.
        QFilter[] filters = {new QFilter("role", "=", roleId), new QFilter("enable", "=", "1")};
        List<Long> personIds = new ArrayList<>();
        for (DynamicObject rel : QueryServiceHelper.query(PERSONROLEREL, "person", filters)) {
            // A person with more than one relation row is listed once, in the order first seen.
            if (!personIds.contains(rel.getLong("person"))) {
                personIds.add(rel.getLong("person"));
            }
        }
        return personIds;
    }

    /**
     * 按行 id 查询人员角色关系的来源、角色创建类型及角色岗位
     */
    public static DynamicObjectCollection getRelationsByRowIds(Long[] rowIds) {
        return QueryServiceHelper.query(PERSONROLEREL, "id,source,role.createtype,role.position.name",
            new QFilter[]{new QFilter("id", "in", rowIds)});
    }

    /**
     * 把关系第 index 套“权限关系-数据权限”（hbss_personroleperm）同步到该关系同一套的生效记录（hbss_personrolerelhis）
     */
    public static void syncUpdateRelationsToHisByRowId(Long rowId, int index) {
        // These are the permission rows of the given relation and index, the source of the copy.
        DynamicObject[] perms = new HRBaseServiceHelper("hbss_personroleperm").query("adminorg,containssub",
            new QFilter[]{new QFilter("relation", "=", rowId), new QFilter("index", "=", index)});
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        DynamicObject[] hisRels = hisHelper.query("id,dataperm", new QFilter[]{new QFilter("relation", "=", rowId),
            new QFilter("index", "=", index), new QFilter("enable", "=", "1")});
        for (DynamicObject hisRel : hisRels) {
            DynamicObjectCollection dataPerms = hisRel.getDynamicObjectCollection("dataperm");
            // The collection is cleared and then rebuilt, so the history ends up exactly matching
            // the permissions. If there are no permissions, it ends up empty.
            dataPerms.clear();
            for (DynamicObject perm : perms) {
                // New entries are created with the collection's own type so that they can be added
                // to it.
                DynamicObject dataPerm = new DynamicObject(dataPerms.getDynamicObjectType());
                dataPerm.set("adminorg", perm.get("adminorg"));
                dataPerm.set("containssub", perm.getBoolean("containssub"));
                dataPerms.add(dataPerm);
            }
        }
        hisHelper.save(hisRels);
    }
}
