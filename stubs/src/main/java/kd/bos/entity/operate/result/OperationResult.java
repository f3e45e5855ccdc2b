package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.interaction.InteractionContext;

/** Stand-in for the result of an operation: success, messages, the ids that succeeded and a confirmation asked for. */
public class OperationResult implements IOperationResult {
    private boolean success = true;
    private boolean showMessage;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String interactionSponsor;
    private InteractionContext interactionContext;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public boolean isShowMessage() { return showMessage; }

    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void setSuccessPkIds(List<Object> ids) { this.successPkIds = ids; }

    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }

    public void setAllErrorInfo(List<OperateErrorInfo> infos) { this.allErrorInfo = infos; }

    public void addErrorInfo(OperateErrorInfo info) { allErrorInfo.add(info); }

    public String getInteractionSponsor() { return interactionSponsor; }

    public InteractionContext getInteractionContext() { return interactionContext; }

    public void setInteraction(String sponsor, InteractionContext context) {
        this.interactionSponsor = sponsor;
        this.interactionContext = context;
    }
}
