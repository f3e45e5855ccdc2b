/*
 * Audit of cost-center organisation elements. It loads status, enable and ccaid and registers
 * CostCenterEnabledValidator. Inside the transaction it rewrites enable "2" to "1" on each record,
 * as CostCenterAuditOp does for cost centers. ccaid is loaded here but never read by this class.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterEnabledValidator;

/**
 *  成本中心，审核
 *
 */
public class CostCenterOrgElAuditOp extends HRDataBaseOp {
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("status");
		fieldKeys.add("enable");
		fieldKeys.add("ccaid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterEnabledValidator());
	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		// A null or empty batch returns with nothing changed.
		if(dys==null || dys.length<1){
			return;
		}
		for(DynamicObject dy: dys) {
			String enableStatus = dy.getString("enable");
			//已启用
			if(HRStringUtils.equals(enableStatus, "2")) {
				//档案中状态为 已启用
				dy.set("enable", "1");
			}
		}
	}
	
	
	
}
