/*
 * Runs the preset-data validator on its operations. After an audit, unaudit, enable or disable
 * commits, it also drops the cached relate-panel settings for each affected entity type. Each
 * record's entity type is read back from hbss_relatepanelset by primary key, and that type's id is
 * passed to HRRelatePanelSetFactory to clear its entry.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.rp.HRRelatePanelSetFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.RelatePanelSetIsSysPreSetOpValidator;

/**
 * @Description 操作服务类
 */
public class RelatePanelSetOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RelatePanelSetIsSysPreSetOpValidator());
    }

    /**
     * 事务提交结束后触发的事件
     * @param e 参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        // The key is lowercased before it is compared, so mixed-case operation keys still match.
        String operationKey = e.getOperationKey().toLowerCase();
        e.getSelectedRows();
        if ("audit".equals(operationKey)|| "unaudit".equals(operationKey)||
                "enable".equals(operationKey)|| "disable".equals(operationKey)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_relatepanelset");
            for (DynamicObject dynamicObject : dys) {
                String pkId = dynamicObject.getPkValue().toString();
                QFilter filter = new QFilter("id", "=",pkId);
                DynamicObject dy = helper.queryOne("entitytype", new QFilter[]{filter});
                // A record that can no longer be found by its id is skipped, and its cache entry
                // is left in place.
                if(dy!=null){
                    String entityTypeId = dy.getString("entitytype.id");
                    HRRelatePanelSetFactory.clearHRRelatePanelSetMap(entityTypeId);
                }

            }
        }
    }
}
