package kd.bos.entity.plugin.args;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the event after the operation's transaction has committed. */
public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The ids of the operated rows. */
    public List<Object> getSelectedRows() {
        return Arrays.stream(getDataEntities()).map(DynamicObject::getPkValue).toList();
    }
}
