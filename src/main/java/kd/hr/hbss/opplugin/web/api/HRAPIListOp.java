/*
 * On a disable operation, marks the disabled APIs as not enabled inside the published and
 * subscribed messages that list them. updatePubMsg and updateSubMsg each load all messages with a
 * given status and pass their API entry rows through setEnable. Each then saves the whole batch
 * back within the operation transaction.
 */
package kd.hr.hbss.opplugin.web.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description API接口列表操作
 *
 */
public class HRAPIListOp extends HRDataBaseOp {


    /**
     * 禁用时更新发布消息和订阅消息中的接口状态
     *
     * @param e 操作参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dys = e.getDataEntities();
        // There is nothing to update when the operation carries no entities.
        if (dys == null || dys.length < 1) {
            return;
        }

        // Compared as given, without lower-casing.
        String opKey = e.getOperationKey();
        // 禁用的场合
        if ("disable".equals(opKey)) {
            // 更新发布消息
            updatePubMsg(dys);
            // 更新订阅消息
            updateSubMsg(dys);
        }
    }

    /**
     * 更新订阅消息
     *
     * @param dyApis
     */
    private void updateSubMsg(DynamicObject[] dyApis) {
        // 查询订阅消息
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
        // Only subscriber records whose substatus is "1" are loaded.
        QFilter subQfFilter = new QFilter("substatus", "in", "1");
        // The field list loads the entry rows with the fields that setEnable reads and writes.
        DynamicObject[] subDys = subServiceHelper.query("apientryentity,apientryentity.name,apientryentity.apinumber,apientryentity.apitype,apientryentity.apienable", new QFilter[]{subQfFilter});
        for (DynamicObject dynamicObject : subDys) {
            // 获取一条数据的订阅消息条目
            DynamicObjectCollection dyCols = (DynamicObjectCollection) dynamicObject.get("apientryentity");
            for (DynamicObject dy : dyCols) {
                setEnable(dyApis, dy);
            }
        }
        // Saves every loaded subscriber, whether or not one of its rows changed.
        subServiceHelper.save(subDys);
    }

    /**
     * 设置不启用状态
     *
     * @param dyApis
     * @param dy
     */
    private void setEnable(DynamicObject[] dyApis, DynamicObject dy) {
        for (DynamicObject dyApi : dyApis) {
            // A row matches when its apinumber equals the API's number and its apitype is "1".
            // Example: disabling API X sets a row (X, "1") to "B" but leaves a row (X, "2") alone.
            if (StringUtils.equals(dy.getString("apinumber"), dyApi.getString("number"))
                    && StringUtils.equals(dy.getString("apitype"), "1")) {
                dy.set("apienable", "B");
            }
        }
    }

    /**
     * 更新发布消息
     *
     * @param dyApis
     */
    private void updatePubMsg(DynamicObject[] dyApis) {
        // 查询发布消息
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
        // Only publisher records whose pubstatus is "P" are loaded.
        QFilter pubQfFilter = new QFilter("pubstatus", "in", "P");
        DynamicObject[] pubDys = pubServiceHelper.query("apientryentity,apientryentity.name,apientryentity.apinumber,apientryentity.apitype,apientryentity.apienable", new QFilter[]{pubQfFilter});
        // 操作发布消息
        for (DynamicObject dynamicObject : pubDys) {
            // 获取一条数据的发布消息条目
            DynamicObjectCollection dyCols = (DynamicObjectCollection) dynamicObject.get("apientryentity");
            for (DynamicObject dy : dyCols) {
                setEnable(dyApis, dy);
            }
        }
        // Saves every loaded publisher in one call.
        pubServiceHelper.save(pubDys);
    }
}
