package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the event at the end of the operation's transaction. */
public class EndOperationTransactionArgs extends OperationArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
