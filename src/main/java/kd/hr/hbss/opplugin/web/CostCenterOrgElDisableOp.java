/*
 * Disable of organisation elements. Two validators are registered, then the transaction step
 * parses the operation variable "newBrled" as a date. It writes that date into brled only on
 * records whose brled is still empty, so records that already have an end date keep it. A missing
 * or empty variable changes nothing.
 */
package kd.hr.hbss.opplugin.web;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterEnabledValidator;
import kd.hr.hbss.opplugin.web.validate.CostCenterOrgElDisableOpValidator;

/**
 * 成本中心，禁用,反禁用
 *
 */
public class CostCenterOrgElDisableOp extends HRDataBaseOp {
	
	private static final Log logger = LogFactory.getLog(CostCenterOrgElDisableOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("brled");
		fieldKeys.add("bred");
		fieldKeys.add("ccaid");
	}
	
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterEnabledValidator());
		e.addValidator(new CostCenterOrgElDisableOpValidator());
	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		if(dys==null || dys.length <1){
			return;
		}
		String newBrled = getOption().getVariableValue("newBrled");
		if(HRStringUtils.isNotEmpty(newBrled)) {
			Date newDate = null;
			try {
				newDate = HRStringUtils.isEmpty(newBrled)?null:HRDateTimeUtils.parseDate(newBrled);
			} catch (ParseException e1) {
				// A parse failure is only logged and does not stop the operation; newDate stays
				// null, so the loop below sets nothing.
				logger.error(e1);
			}
			for(DynamicObject dy: dys) {
				Date brled = (Date) dy.get("brled");
				// Example: brled empty and newBrled parsed gives brled set to that date; brled
				// already holding a date stays unchanged.
				if(null == brled && null!=newDate) {
					dy.set("brled", newDate);
				}
				
			}
		}
	}

}
