/*
 * Checks records that link an admin org to a cost center before they are enabled, using an
 * optional new end date passed in the operation option newBrled. validate first rejects each
 * record whose linked cost center is not enabled. It then takes one of two paths: with a parsable
 * new date it calls validateDate, which warns or rejects depending on where that date falls
 * against the record's own start and end; without one it goes straight to the overlap check. Both
 * overlap checks load the org's other link rows through queryAdminorg and pass them to
 * addErrotMsg, which tests each row with elRepeated and stops at the first clash.
 */
package kd.hr.hbss.opplugin.web.validate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CostCenterOrgElEnableOpValidator extends AbstractValidator
{
	private static Log log = LogFactory.getLog(CostCenterOrgElEnableOpValidator.class);

	public void validate()
	{
		ExtendedDataEntity[] entities = this.getDataEntities();
		/** 获取业务状态禁用的时间 **/
		String newBrled = getOption().getVariableValue("newBrled");
		Date newDate = null;
		try {
			// An empty option and a parse failure both leave newDate null, so either one sends
			// every entity through the no-date loop below.
			newDate = HRStringUtils.isEmpty(newBrled) ? null : HRDateTimeUtils.parseDate(newBrled);
		}
		catch (ParseException e1) {
			log.error(e1);
		}
		
		if (null != newDate) {
			for (ExtendedDataEntity entity : entities)
			{
				/** 判断成本中心业务状态是否为启用 **/
				DynamicObject costcenter = entity.getDataEntity().getDynamicObject("ccaid");
				// Only the exact string "1" counts as enabled; an empty or any other value gets a
				// fatal error, and the entity skips the date checks.
				String enable = costcenter.getString("enable");
				if (HRStringUtils.isEmpty(enable) || !HRStringUtils.equals(enable, "1"))
				{
					addFatalErrorMessage(
							entity, 
							ResManager.loadKDString("对应成本中心未启用，无法操作！", "CostCenterOrgElEnableOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
					continue;
				}
				/** 获取组织上的失效日期，生效日期 **/
				Date brled = (Date) entity.getValue("brled");
				Date oldBred = (Date) entity.getValue("bred");
				if (null != brled) {
					/** 校验新的失效日期 **/
					validateDate(newDate, entity, brled, oldBred);
				} else {
					// With no current end date on the entity, the warning is raised without
					// comparing dates, and the loop goes on with the next entity.
					addWarningMessage(
							entity, 
							ResManager.loadKDString("新的失效日期早于原有失效日期！该组织会有无归属的成本中心的期间！是否继续操作？", "CostCenterOrgElEnableOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
					continue;
				}
			}
		} else {
			// Without a new date, newDate stays null, so elRepeated treats the record's end as
			// open: any other row starting on or after its start counts as an overlap.
			for (ExtendedDataEntity entity : entities) {
				/** 判断成本中心业务状态是否为启用 **/
				DynamicObject costcenter = entity.getDataEntity().getDynamicObject("ccaid");
				String enable = costcenter.getString("enable");
				if (HRStringUtils.isEmpty(enable) || !HRStringUtils.equals(enable, "1"))
				{
					addFatalErrorMessage(
							entity, 
							ResManager.loadKDString("对应成本中心未启用，无法操作！", "CostCenterOrgElEnableOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
					continue;
				}
				/** 不改日期，直接查询对应的成本中心关系组织是否有重复的期间 **/
				/** 获取组织上的生效日期 **/
				Date oldBred = (Date) entity.getValue("bred");
				/** 先获取组织，及其本身 **/
				DynamicObject adminorg = (DynamicObject) entity.getValue("adminorg");
				String adminorg_number = adminorg.getString("number");
				// masterid is handed to queryAdminorg as the id to leave out of the query.
				Long masterid = (Long) entity.getValue("masterid");
				DynamicObject[]  rows = queryAdminorg(adminorg_number, masterid);
				addErrotMsg(newDate, entity, oldBred, rows);
			}
		}

	}

	/**
	 * Adds at most one fatal error per entity, because it returns after the first overlapping row;
	 * a null rows array adds nothing.
	 */
	private void addErrotMsg(Date newDate, ExtendedDataEntity entity, Date oldBred, DynamicObject[] rows) {
		if (null != rows) {
			for (DynamicObject row : rows) {
				Date rowBred = row.getDate("bred");
				Date rowBrled = row.getDate("brled");
				if (elRepeated(oldBred, rowBred, newDate, rowBrled)) {
					addFatalErrorMessage(
							entity, 
							ResManager.loadKDString("该组织在同一时间已有成本归属成本中心，请调整原有归属关系后再启用", "CostCenterOrgElEnableOpValidator_3", "hrmp-hbss-opplugin", new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * With start day 5 and end day 20, a new date of day 12 only warns, a new date of day 5 or
	 * earlier fails, and day 20 or later goes on to the overlap check against the org's other
	 * rows.
	 */
	private void validateDate(Date newDate, ExtendedDataEntity entity, Date brled, Date oldBred) {
		if (newDate.compareTo(brled) < 0) {
			/** 新的失效日期早于现有失效日期且晚于生效日期，给出警告 */
			if (newDate.compareTo(oldBred) > 0) {
				addWarningMessage(
						entity, 
						ResManager.loadKDString("新的失效日期早于原有失效日期！该组织会有无归属的成本中心的期间！是否继续操作？", "CostCenterOrgElEnableOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
				return;
			} else {
				addFatalErrorMessage(
						entity,
						ResManager.loadKDString("失效日期必须晚于生效日期", "CostCenterOrgElEnableOpValidator_2", "hrmp-hbss-opplugin", new Object[0]));
				return;
			}
		} else {
			/** 查询关系中的生效日期和失效日期大小 **/
			/** 先获取组织，及其本身 **/
			DynamicObject adminorg = (DynamicObject) entity.getValue("adminorg");
			String adminorg_number = adminorg.getString("number");
			Long masterid = (Long) entity.getValue("masterid");
			DynamicObject[]  rows = queryAdminorg(adminorg_number, masterid);
			addErrotMsg(newDate, entity, oldBred, rows);
		}
	}

	/**
	 * Reports whether the period from newBred to newBrled overlaps the period from bred to brled,
	 * where a null end means open-ended and an end equal to the other's start is not an overlap.
	 * For example, a start of day 10 against a row running from day 1 to day 10 gives false, since
	 * 10 >= 10.
	 */
	private boolean elRepeated(Date newBred, Date bred, Date newBrled, Date brled) {
		if (newBred.compareTo(bred) > 0) {
			if (null == brled) {
				return true;
			}

			/** 新的生效日期大于等于比较的失效日期 */
			if (newBred.compareTo(brled) >= 0) {
				return false;
			} else {
				return true;
			}
		} else if (newBred.compareTo(bred) == 0) {
			return true;
		} else {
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
		// Loads the start and end dates of the link rows whose admin org number matches; the id
		// filter is added only when id is neither null nor 0.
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
