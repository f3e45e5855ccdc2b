/*
 * Rejects each selected record whose preset flag, read back from storage, is true. It runs one
 * query per record against the entity the operation runs on.
 */
package kd.hr.hbss.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校验所选数据是否包含系统预置数据,是则不允许操作
 */
public class CheckIsSysPreSetOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Queries the same entity the operation targets, so the validator serves any entity that
		// has an issyspreset field.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityKey());
		for (ExtendedDataEntity entity : getDataEntities()) {
			// The flag is read from storage, as RelatePanelSetIsSysPreSetOpValidator does.
			DynamicObject dy = helper.queryOne("issyspreset", new QFilter[] {new QFilter("id", "=", entity.getDataEntity().getPkValue())});
			// A record with no stored row, such as a new unsaved one, yields null and passes.
			if (dy != null && dy.getBoolean("issyspreset")) {
				addErrorMessage(entity, ResManager.loadKDString("不可操作系统预置数据！", "CheckIsSysPreSetOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
			}
		}
	}
}
