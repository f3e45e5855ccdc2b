package kd.bos.entity.operate.interaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for what an operation asks the user to confirm. */
public class InteractionContext {
    private final List<OperateErrorInfo> operateInfos = new ArrayList<>();

    public void addOperateInfo(OperateErrorInfo info) {
        operateInfos.add(info);
    }

    public List<OperateErrorInfo> getOperateInfos() {
        return operateInfos;
    }
}
