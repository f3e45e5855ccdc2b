/*
 * Checks each cost-center-to-org link record before it is saved. The linked cost center must be
 * enabled, the link's own enable value must be set and not "0", and its period must not overlap
 * any other link row of the same admin org. Overlaps are found by loading those rows through
 * queryAdminorg and testing each with elRepeated; the first clash adds a fatal error and ends the
 * row loop for that entity.
 */
package kd.hr.hbss.opplugin.web.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CostCenterOrgElSaveOpValidator extends AbstractValidator
{

	@Override
	public void validate()
	{
		ExtendedDataEntity[] entities = this.getDataEntities();
		for (ExtendedDataEntity entity : entities) {
			/** 判断成本中心业务状态是否为启用 **/
			DynamicObject costcenter = (DynamicObject) entity.getValue("ccaid");
			String ccaEnable = costcenter.getString("enable");
			if (null == ccaEnable || !HRStringUtils.equals(ccaEnable, "1"))
			{
				addFatalErrorMessage(
						entity, 
						ResManager.loadKDString("该成本中心的业务状态不为已启用，不可以进行该操作", "CostCenterOrgElSaveOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
				continue;
			}
			// Unlike the cost-center check above, any non-null value other than "0" passes here.
			String elEnable  = (String) entity.getValue("enable");
			if (null == elEnable || HRStringUtils.equals(elEnable, "0")) 
			{
				addFatalErrorMessage(
						entity, 
						ResManager.loadKDString("该关系的业务状态为禁用，不可以进行该操作", "CostCenterOrgElSaveOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
				continue;
			}

			/** 查询是否存在相同组织，版本号包裹的期间的成本中心 **/
			/** 获取组织的id **/
			Long masterid = Long.valueOf(entity.getValue("masterid").toString());
			/** 先获取组织，及其本身 **/
			DynamicObject adminorg = (DynamicObject) entity.getValue("adminorg");
			String adminorg_number = adminorg.getString("number");
			/** 比较当前的生效日期和结束日期 **/
			Date newBred = (Date) entity.getValue("bred");
			Date newBrled = (Date) entity.getValue("brled");
			DynamicObject[]  rows = queryAdminorg(adminorg_number, masterid);
			if (null != rows && rows.length > 0) {
				for (DynamicObject row : rows) {
					Date bred = row.getDate("bred");
					Date brled = row.getDate("brled");
					if (elRepeated(newBred, bred, newBrled, brled)) {
						addFatalErrorMessage(
								entity, 
								ResManager.loadKDString("该组织在同一时间已有成本归属成本中心，请调整原有归属关系后再新增", "CostCenterOrgElSaveOpValidator_2", "hrmp-hbss-opplugin", new Object[0]));
						break;
					}
				}
			}
		}
	}




	/**
	 * Unlike the enable validator's version, an equal start date falls into the first branch, so
	 * it overlaps only when the other row has no end or ends after that start. A null new end
	 * still means open-ended: a new period from day 1 with no end against a row from day 5 to day
	 * 9 gives true.
	 */
	private boolean elRepeated(Date newBred, Date bred, Date newBrled, Date brled) {
		if (newBred.compareTo(bred) >= 0) {
			/** 比较的记录没有失效日期 */
			if (null == brled) {
				return true;
			}
			/** 新的生效日期大于等于比较的失效日期 */
			if (newBred.compareTo(brled) >= 0) {
				return false;
			} else {
				return true;
			}
		} 
		else {
			if (null == newBrled) {
				return true;
			}
			/** 修改的新的生效日期小于比较的生效日期 */
			/** 新的失效日期小于等于比较的生效日期 */
			if (newBrled.compareTo(bred) <= 0) {
				return false;
			} else {
				return true;
			}
		}
	}
	/**
	 * 查询组织
	 * @param id  排除本身数据
	 */
	private DynamicObject[] queryAdminorg(String adminorg_number, Long id) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_costcenterorgel");
		String properties = "bred,brled";
		QFilter filter = new QFilter("adminorg.number", "=", adminorg_number); 
		QFilter[] filters = new QFilter[] {};
		List<QFilter> filtersList = new ArrayList<>();
		filtersList.add(filter);
		if (null != id && 0L != id) {
			QFilter filter_id = new QFilter("id", "!=", id); 
			filtersList.add(filter_id);
		}
		filters = filtersList.toArray(filters);
		DynamicObject[]  rows = helper.query(properties, filters);
		return rows;
	}
}
