/*
 * Registers PersonRoleRelDeleteValidator as this operation's only added validator and overrides no
 * other hook.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.validator.PersonRoleRelDeleteValidator;

public class PersonRoleRelDeleteOp extends HRDataBaseOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PersonRoleRelDeleteValidator());
	}
}
