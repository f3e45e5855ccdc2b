package kd.hr.hbss.common.constants;

import kd.bos.db.DBRoute;

/**
 * 初始化 常量
 */
public class InitConstants {

    /**
     * 本应用（hbss）所在库的路由
     */
    public static final DBRoute DB_ROUTE_HBSS = new DBRoute("hr");
}
