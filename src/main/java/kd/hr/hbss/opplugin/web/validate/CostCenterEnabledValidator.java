/*
 * Checks that each cost center element points, through its ccaid field, at a cost center whose
 * enable value is "1".
 */
package kd.hr.hbss.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 成本中心要素的成本中心必须为已启用
 */
public class CostCenterEnabledValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : getDataEntities()) {
			DynamicObject costcenter = (DynamicObject) entity.getValue("ccaid");
			// An element without a cost center, or whose cost center is not "1", is refused.
			if (costcenter == null || !HRStringUtils.equals(costcenter.getString("enable"), "1")) {
				// This error is raised at fatal level, unlike the cost center enable and disable
				// validators, which use the plain error level.
				addFatalErrorMessage(entity, ResManager.loadKDString("对应成本中心未启用，无法操作！", "CostCenterEnabledValidator_0", "hrmp-hbss-opplugin", new Object[0]));
			}
		}
	}
}
