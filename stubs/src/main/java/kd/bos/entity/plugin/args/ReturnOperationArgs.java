package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.IOperationResult;

/** Stand-in for the event that hands back the operation's result. */
public class ReturnOperationArgs {
    private final IOperationResult operationResult;

    public ReturnOperationArgs(IOperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }
}
