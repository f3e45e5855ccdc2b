/*
 * Stops the plan copy operation. Once the parent's transaction start has run, the operation is
 * cancelled whatever its key, so no copy is carried out; the other two hooks only call the parent.
 */
package kd.hr.hbss.opplugin.web.init;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class InitPlanCopyOp extends HRDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //取消方案复制
        e.setCancelOperation(true);
        if ("copy".equals(e.getOperationKey().toLowerCase())) {
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
