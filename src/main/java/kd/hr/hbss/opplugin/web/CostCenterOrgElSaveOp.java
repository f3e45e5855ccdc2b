/*
 * Save of new or changed organisation elements. It loads admin org, ccaid, start and end dates,
 * masterid and enable, and registers CostCenterEnabledValidator and then
 * CostCenterOrgElSaveOpValidator. The base class's validator hook is not called, and the plugin
 * writes no data itself.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterEnabledValidator;
import kd.hr.hbss.opplugin.web.validate.CostCenterOrgElSaveOpValidator;

/**
 *  成本中心，修改,新增 执行操作
 *
 */
public class CostCenterOrgElSaveOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("adminorg");
		fieldKeys.add("ccaid");
		fieldKeys.add("bred");
		fieldKeys.add("brled");
		fieldKeys.add("masterid");
		fieldKeys.add("enable");
	}
	
	
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterEnabledValidator());
		e.addValidator(new CostCenterOrgElSaveOpValidator());
	}
	
	
}
