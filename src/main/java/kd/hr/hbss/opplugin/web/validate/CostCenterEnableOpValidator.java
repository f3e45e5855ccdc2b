/*
 * Refuses to enable any cost center whose enable value in the operation's data is not "0".
 */
package kd.hr.hbss.opplugin.web.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 成本中心启用校验：只有已禁用的成本中心可以启用
 */
public class CostCenterEnableOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The value comes from the data passed to the operation, not from storage, and each record
		// gets its own message.
		for (ExtendedDataEntity entity : getDataEntities()) {
			// "1" is already enabled and "2" still waits for its audit.
			if (!HRStringUtils.equals((String) entity.getValue("enable"), "0")) {
				addErrorMessage(entity, ResManager.loadKDString("只有已禁用的成本中心才可以启用", "CostCenterEnableOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
			}
		}
	}
}
