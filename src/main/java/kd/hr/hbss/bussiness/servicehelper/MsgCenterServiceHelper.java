/*
 * Reads every message publisher with its API entry numbers, and every subscriber with its
 * publisher and subscribed base data, with no filters applied.
 */
package kd.hr.hbss.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心：发布与订阅数据查询
 */
public class MsgCenterServiceHelper {

    /**
     * 全部发布消息及其接口行（用于接口编码校验）
     */
    public static DynamicObject[] getAllPubInfoValitor() {
        return new HRBaseServiceHelper("hbss_msgpublisher").query("id,apientryentity,apientryentity.apinumber", null);
    }

    /**
     * 全部订阅消息，按id排序（用于重复订阅校验）
     */
    public static DynamicObject[] getAllPubInfo() {
        return new HRBaseServiceHelper("hbss_msgsubscriber").query("id,msgpublisher.id,subscribebd.id", null);
    }
}
