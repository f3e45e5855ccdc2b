/*
 * Refuses to disable any cost center whose enable value in the operation's data is not "1".
 */
package kd.hr.hbss.opplugin.web.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 成本中心禁用校验：只有已启用的成本中心可以禁用
 */
public class CostCenterDisableOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Records are judged one by one, so "0" and "2" each raise their own message for that
		// record.
		for (ExtendedDataEntity entity : getDataEntities()) {
			if (!HRStringUtils.equals((String) entity.getValue("enable"), "1")) {
				addErrorMessage(entity, ResManager.loadKDString("只有已启用的成本中心才可以禁用", "CostCenterDisableOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
			}
		}
	}
}
