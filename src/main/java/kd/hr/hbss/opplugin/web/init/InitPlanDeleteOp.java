/*
 * Runs deletion of init plans with the platform's base-data delete check swapped for
 * InitPlanDeleteOpValidator. The transaction hooks only call the parent's.
 */
package kd.hr.hbss.opplugin.web.init;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.init.validate.InitPlanDeleteOpValidator;

public class InitPlanDeleteOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		List<AbstractValidator> validators = e.getValidators();
		AbstractValidator deleteValidator = null;
		// Each match overwrites deleteValidator, so only the last BaseDataDeleteValidator found is
		// kept, and when several are present just that one is removed.
		for (AbstractValidator validator : validators) {
			if (validator instanceof BaseDataDeleteValidator) {
				deleteValidator = validator;
			}
		}
		if (deleteValidator != null) {
			// 移除基础删除校验器
			validators.remove(deleteValidator);
		}
		// Added after the removal, so the search above never sees the plan-specific validator and
		// it stays in the list.
		e.addValidator(new InitPlanDeleteOpValidator());

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		if ("delete".equals(e.getOperationKey().toLowerCase())) {
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
}
