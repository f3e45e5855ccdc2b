/*
 * Enables init plans and the tasks built from them, with InitPlanEnableOpValidator checking the
 * request. The start date is loaded with each plan and stamped before the transaction. After the
 * transaction, every hbss_inittask row whose planid is among the enabled plans gets enable '1'.
 * InitPlanDisableOp does the reverse with a null date and '0'.
 */
package kd.hr.hbss.opplugin.web.init;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.init.validate.InitPlanEnableOpValidator;

public class InitPlanEnableOp extends HRDataBaseOp {

    private static final String KEY_START_DATE = "startdate";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InitPlanEnableOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds startdate to the loaded fields so the plans seen by
        // beforeExecuteOperationTransaction carry the field that is set there.
        fieldKeys.add(KEY_START_DATE);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Lowering the key first lets a key such as 'Enable' still match.
        String operationKey = e.getOperationKey().toLowerCase();
        if (HRStringUtils.equals("enable", operationKey)) {
            // Every plan of the batch gets the start date.
            for (DynamicObject planDyno : e.getDataEntities()) {
                // A new Date is made per plan, so each gets the time at which the loop reaches it.
                planDyno.set(KEY_START_DATE, new Date());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        if (HRStringUtils.equals("enable", operationKey)) {
            // Ids are gathered into a set sized for the batch and serve as the IN list when
            // finding the plans' tasks.
            Set<Long> planIdSet = Sets.newHashSetWithExpectedSize(e.getDataEntities().length);
            for (DynamicObject planDyno : e.getDataEntities()) {
                planIdSet.add(planDyno.getLong("id"));
            }
            //更新任务关联的方案的启用状态
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_inittask");
            DynamicObject[] dynoArr = helper.query("id,enable",
                    new QFilter("planid", "in", planIdSet).toArray());
            for (DynamicObject task : dynoArr) {
                task.set("enable", "1");
            }
            // Only id and enable were queried, and all matching tasks are written back in one
            // update call.
            helper.update(dynoArr);
        }
    }
}
