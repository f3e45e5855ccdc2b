package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the event at the start of the operation's transaction; a cancel rolls it back. */
public class BeginOperationTransactionArgs extends OperationArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
