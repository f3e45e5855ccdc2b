/*
 * Turns off the platform's standard base-data delete check for this operation. After the parent
 * adds its validators, the one that is a BaseDataDeleteValidator is taken out of the list, so
 * deletion goes on without it.
 */
package kd.hr.hbss.opplugin.web.init;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class InitItemDeleteOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		List<AbstractValidator> validators = e.getValidators();
		AbstractValidator deleteValidator = null;
		for (AbstractValidator validator : validators) {
			if (validator instanceof BaseDataDeleteValidator) {
				deleteValidator = validator;
			}
		}
		if (deleteValidator != null) {
			// 移除基础删除检查器
			validators.remove(deleteValidator);
		}

	}

}
