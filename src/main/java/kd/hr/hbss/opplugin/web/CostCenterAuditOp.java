/*
 * On audit of cost centers, loads status and enable, then inside the operation's transaction
 * changes each record whose enable value is "2" to "1"; any other value is left as it is. The
 * "enable" key must be added in onPreparePropertys for the transaction step to read it.
 */
package kd.hr.hbss.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class CostCenterAuditOp extends HRDataBaseOp {
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("status");
		fieldKeys.add("enable");
	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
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
