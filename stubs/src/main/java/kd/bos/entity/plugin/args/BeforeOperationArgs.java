package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the event before the operation's transaction; a cancel ends the operation. */
public class BeforeOperationArgs extends OperationArgs {
    public boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** The rows that passed the validators, as validators see them. */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> exts = new ArrayList<>();
        for (DynamicObject row : getDataEntities()) {
            exts.add(new ExtendedDataEntity(row, exts.size(), null));
        }
        return exts;
    }
}
