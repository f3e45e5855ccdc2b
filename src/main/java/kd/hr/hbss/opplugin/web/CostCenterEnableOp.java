/*
 * Enable operation for cost centers: loads the enable field and registers
 * CostCenterEnableOpValidator, changing no data itself and leaving every check to that validator.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterEnableOpValidator;

/**
 *  成本中心，启用
 *
 */
public class CostCenterEnableOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("enable");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterEnableOpValidator());
	}
	
	
	
}
