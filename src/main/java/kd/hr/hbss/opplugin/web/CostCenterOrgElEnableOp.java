/*
 * Enable of organisation elements. It loads dates, admin org, masterid and ccaid, and registers
 * CostCenterOrgElEnableOpValidator. Inside the transaction it overwrites brled on every record
 * with the date parsed from the "newBrled" operation variable.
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
import kd.hr.hbss.opplugin.web.validate.CostCenterOrgElEnableOpValidator;

/**
 *  成本中心，启用,反启用
 *
 */
public class CostCenterOrgElEnableOp extends HRDataBaseOp {
	
	private static final Log logger = LogFactory.getLog(CostCenterOrgElEnableOp.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("brled");
		fieldKeys.add("bred");
		fieldKeys.add("adminorg");
		fieldKeys.add("masterid");
		fieldKeys.add("ccaid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterOrgElEnableOpValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		if(dys==null || dys.length<1){
			return;
		}
		String newBrled = getOption().getVariableValue("newBrled");
		Date newDate = null;
		try {
			// An empty or missing variable yields null, so every record's end date is cleared.
			newDate = HRStringUtils.isEmpty(newBrled)?null:HRDateTimeUtils.parseDate(newBrled);
		} catch (ParseException e1) {
			// On a parse failure the error is only logged and newDate stays null, so brled is
			// cleared instead of the operation failing.
			logger.error(e1);
		}
		for(DynamicObject dy: dys) {
			// Written whether or not brled already holds a date, unlike the disable plugin, which
			// only fills empty ones.
			dy.set("brled", newDate);			
		}
	}
	
	
	
	
	
	
}
