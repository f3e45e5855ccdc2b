/*
 * Registers the preset-data validator on the operation so its checks run, and does nothing else.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.web.validate.RelatePanelSetIsSysPreSetOpValidator;

public class RelatePanelSetCheckIsSysPreSetOp extends HRDataBaseOp {

    /**
     * 校验操作
     * @param e 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RelatePanelSetIsSysPreSetOpValidator());
    }
}
