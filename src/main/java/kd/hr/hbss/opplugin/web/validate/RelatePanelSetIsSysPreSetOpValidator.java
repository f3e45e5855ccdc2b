/*
 * Blocks unaudit and delete of records flagged as system preset unless the running ISV id matches
 * the one value the code checks for; every other operation key returns at once. Each entity's
 * issyspreset flag is re-read from storage by primary key, and setErrMsg picks the message that
 * fits the current operation.
 */
package kd.hr.hbss.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class RelatePanelSetIsSysPreSetOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		if(!HRStringUtils.equals("unaudit",getOperateKey()) && !HRStringUtils.equals("delete",getOperateKey()))
			return;
		String pkId = "";
		QFilter filter = null;
		boolean isPreSet = false;
		boolean isDeveloperKingdee = false;// 是否是产品原厂开发商
		DynamicObject dy = null;
		if ("kingdee".equals(ISVService.getISVInfo().getId()))
			isDeveloperKingdee = true;
		HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityKey());
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity entity : dataEntities){
			pkId = entity.getDataEntity().getPkValue().toString();
			filter = new QFilter("id", "=", pkId);
			// The flag is read from stored data rather than from the entity in the operation,
			// using the entity key this validator runs for.
			dy = helper.queryOne("issyspreset", new QFilter[] {filter});
			isPreSet = dy.getBoolean("issyspreset");
			if(isPreSet && !isDeveloperKingdee)
				setErrMsg(entity);
		}
	}
	private void setErrMsg(ExtendedDataEntity entity){
		String key = getOperateKey();
		if("unaudit".equals(key)){
			addErrorMessage(entity,ResManager.loadKDString("不可反审核系统预置数据！", "RelatePanelSetIsSysPreSetOpValidator_0","hrmp-hbss-opplugin", new Object[0]));
		}else if("delete".equals(key)){
			addErrorMessage(entity,ResManager.loadKDString("不可删除系统预置数据！", "RelatePanelSetIsSysPreSetOpValidator_1","hrmp-hbss-opplugin", new Object[0]));
		}
	}
}
