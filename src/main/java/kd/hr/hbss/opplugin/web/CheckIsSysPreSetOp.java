/*
 * Operation plugin whose only job is registering CheckIsSysPreSetOpValidator, so that validator
 * decides which selected records may proceed.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.CheckIsSysPreSetOpValidator;

/**
 * @Description 校验所选数据是否包含系统预置数据,是则不允许操作
 */
public class CheckIsSysPreSetOp extends HRDataBaseOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new CheckIsSysPreSetOpValidator());

	}
}
