/*
 * Temporary save of organisation elements: loads ccaid and registers CostCenterEnabledValidator,
 * and changes no data itself.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterEnabledValidator;

/**
 * 成本中心，暂存
 *
 */
public class CostCenterOrgElCommonOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("ccaid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The base class's validators are kept, and the cost-center check is added after them.
		super.onAddValidators(e);
		e.addValidator(new CostCenterEnabledValidator());
	}
	
	
	
}
