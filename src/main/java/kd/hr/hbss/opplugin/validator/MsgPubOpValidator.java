/*
 * Warns, during the pubmsgop operation, about each message entity whose usestatus is B, naming the
 * message in the warning text; any other operation key adds nothing.
 */
package kd.hr.hbss.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

public class MsgPubOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 取单据校验的数据包
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        switch (operationKey) {
            case "pubmsgop":
                validatePubOp(datas);
                break;
            default:
                break;
        }

    }

    private void validatePubOp(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            // This is a warning, not an error, and every entity in the batch is examined, so one
            // call can add several warnings.
            if (StringUtils.equals(dy.getString("usestatus"), "B")) {
                this.addWarningMessage(extendedDataEntity, String.format(ResManager.loadKDString("消息【%s】已停用，发布后将恢复可用状态", "MsgPubOpValidator_0", "hrmp-hbss-opplugin"), dy.getString("name")));
            }
        }
    }
}
