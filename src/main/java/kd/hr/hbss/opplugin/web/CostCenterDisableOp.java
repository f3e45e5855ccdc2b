/*
 * Disables cost centers and cuts off their organisation elements stored in "hbss_costcenterorgel".
 * After the validator has run, the transaction step collects each record's non-empty masterid and
 * passes the list to disableEl, which matches elements by ccaid. Elements still open today,
 * meaning their end date is after today or empty, are treated by start date. Those already started
 * get today as end date, and enable "1" becomes "0". Those starting after today are deleted.
 */
package kd.hr.hbss.opplugin.web;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CostCenterDisableOpValidator;

/**
 * 成本中心，禁用,反禁用
 *
 */
public class CostCenterDisableOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// masterid must be loaded because it is the key disableEl matches against the elements'
		// ccaid.
		fieldKeys.add("masterid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterDisableOpValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		if(dys==null || dys.length<1){
			return;
		}
		List<String> keyList = new ArrayList<>();
		for(DynamicObject dy: dys) {
			String masterId = dy.getString("masterid"); 
			// Records with an empty masterid are skipped, and the list still goes to disableEl
			// even when it ends up empty.
			if(HRStringUtils.isNotEmpty(masterId)) {
				keyList.add(masterId);
			}
		}
		disableEl(keyList);
	}
	
	/**
	 * 禁用要素
	 * @param keyList
	 */
	private void disableEl(List<String> keyList) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_costcenterorgel");
		LocalDate now = LocalDate.now();
		// Today at midnight in the server's zone, as a Date, is the value written into brled; the
		// filters compare against the LocalDate itself.
		Date nowDate = Date.from(now.atStartOfDay(ZoneId.systemDefault()).toInstant());
		String properties = "id,enable,brled";
		//有效日期> 当前日期,或者,截止日期为空白，置截止日期=当前日期
		QFilter filter = new QFilter("ccaid", "in", keyList);
		QFilter filter2 = new QFilter("brled", ">", now);
		QFilter filter3 = QFilter.isNull("brled");
		// filter2 together with filter3 selects elements whose end date is after today or empty,
		// and both the query and the delete below reuse it.
		filter2.or(filter3);
		//生效日期 > 当前日期,删除当前组织成本中心要素
		QFilter filter4 = new QFilter("bred", ">", now);
		//生效日期 <= 当前日期,置截止日期=当前日期
		QFilter filter5 = new QFilter("bred", "<=", now);
		
		QFilter[] filters1 = {filter, filter2, filter5};
		DynamicObject[] rows = helper.query(properties, filters1);
		for(DynamicObject row: rows) {
			row.set("brled", nowDate);	
			if(HRStringUtils.equals("1", row.getString("enable"))) {
				row.set("enable","0");	
			}
		}		
		helper.update(rows);
		// The update runs before the delete, and the two sets never overlap since bred <= today
		// and bred > today exclude each other: bred yesterday is closed today, bred tomorrow is
		// deleted.
		QFilter[] filters2 = {filter, filter2, filter4};
		helper.deleteByFilter(filters2);
	}
	
	
}
