package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the result of an operation. */
public interface IOperationResult {
    boolean isSuccess();

    List<Object> getSuccessPkIds();

    void setSuccessPkIds(List<Object> ids);

    List<OperateErrorInfo> getAllErrorInfo();
}
