/*
 * Before save or save-and-new commits, pushes each record's changed permission data into its
 * matching effective relations. It makes one PersonRoleRelServiceHelper call per record, keyed by
 * the record's id and row index.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper;

/**
 * @Description 保存人员角色关系的操作服务类
 */
public class PersonRolerelSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        // The key is lowercased, so saveAndNew and other mixed-case spellings still match.
        String operationKey = e.getOperationKey().toLowerCase();
        if("save".equals(operationKey) || "saveandnew".equals(operationKey)){
            // Every data entity is synced. Its id and index fields must be set.
            for (DynamicObject dy : dys) {
                Long relationId = Long.valueOf(dy.get("id").toString());
                //保存时候，把修改过的“权限关系-数据权限”，更新到对应有效关系权限中
                PersonRoleRelServiceHelper.syncUpdateRelationsToHisByRowId(relationId, dy.getInt("index"));
            }
        }

    }
}
