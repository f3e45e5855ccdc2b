package kd.hr.hbss.common.constants;

/**
 * @Description 工作角色常量
 */
public class WorkRoleConstants {

    /**
     * 角色类型“负责人”：hbss_roletype 的预置行 id
     */
    public static final Long ROLETYPE_CHARGE = 1010L;
}
