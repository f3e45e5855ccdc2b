/*
 * Checks a proposed new end date against each element's start date bred and current end date
 * brled. The new date comes from the option variable newBrled; a start-date clash is fatal, and
 * cutting the current end short only warns.
 */
package kd.hr.hbss.opplugin.web.validate;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 成本中心要素禁用校验：新的失效日期必须晚于生效日期，早于原失效日期时给出提示
 */
public class CostCenterOrgElDisableOpValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(CostCenterOrgElDisableOpValidator.class);

	@Override
	public void validate() {
		String newBrled = getOption().getVariableValue("newBrled");
		Date newDate = null;
		if (HRStringUtils.isNotEmpty(newBrled)) {
			try {
				newDate = HRDateTimeUtils.parseDate(newBrled);
			} catch (ParseException e) {
				// A parse failure is only logged: newDate stays null, and the early return below
				// lets every record pass unchecked.
				logger.error(e);
			}
		}
		// Without a new end date there is nothing to check.
		if (newDate == null) {
			return;
		}
		for (ExtendedDataEntity entity : getDataEntities()) {
			Date bred = (Date) entity.getValue("bred");
			Date brled = (Date) entity.getValue("brled");
			// Equal dates count as too early: with a start on day 10, a new end on day 10 is
			// fatal. Only when that passes is the current end checked, and it only warns: current
			// end day 30, new end day 20 warns, new end day 30 or later gives nothing. A null bred
			// or brled skips its check.
			if (bred != null && newDate.compareTo(bred) <= 0) {
				addFatalErrorMessage(entity, ResManager.loadKDString("失效日期必须晚于生效日期", "CostCenterOrgElDisableOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
			} else if (brled != null && newDate.before(brled)) {
				addWarningMessage(entity, ResManager.loadKDString("新的失效日期早于原有失效日期！该组织会有无归属的成本中心的期间！是否继续操作？", "CostCenterOrgElDisableOpValidator_1", "hrmp-hbss-opplugin", new Object[0]));
			}
		}
	}
}
