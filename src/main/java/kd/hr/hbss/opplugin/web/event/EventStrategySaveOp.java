/*
 * On save, copies each entity's eventtype into its key field and its impactentity into its value
 * field before the transaction. After the transaction it pushes each key/value pair into the hbss
 * event strategy cache. The begin step must run before the end step, because the end step reads
 * the key and value fields that the begin step filled.
 */
package kd.hr.hbss.opplugin.web.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.cache.factory.HBPCacheFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 事件触发影响实体设置opplugin
 */
public class EventStrategySaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The key is lower-cased, so any casing of "save" matches; other operations get only the
        // base class handling.
        if ("save".equals(e.getOperationKey().toLowerCase())){
            DynamicObject[] dys = e.getDataEntities();
            for(DynamicObject dy:dys){
                String eventType = dy.getString("eventtype");
                String impactEntity = dy.getString("impactentity");
                dy.set("key",eventType);
                dy.set("value",impactEntity);
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if ("save".equals(e.getOperationKey().toLowerCase())){
            DynamicObject[] dys = e.getDataEntities();
            for(DynamicObject dy:dys){
                String key = dy.getString("key");
                String value = dy.getString("value");
                // The cache is updated once per entity, after the operation transaction ends.
                HBPCacheFactory.getInstance("hbss","hbss_eventstrategy").updateCache(key,value);

            }
        }
    }
}
