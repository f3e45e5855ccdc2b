/*
 * Reads a user's permission-file admin-org entries, returning id, containssub and status for each
 * row whose user matches, with no other filtering.
 */
package kd.hr.hbss.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限档案服务
 */
public class PermFilesServiceHelper {

    /**
     * 查询用户的权限档案行政组织数据
     *
     * @param userId 用户id
     * @return 行政组织数据，无数据时为空数组
     */
    public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
        return serviceHelper.query("id,containssub,status", new QFilter[]{new QFilter("user", "=", userId)});
    }
}
