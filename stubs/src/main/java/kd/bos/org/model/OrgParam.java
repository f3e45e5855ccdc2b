package kd.bos.org.model;

/**
 * Stand-in for a parameter of the org service: an org (id) in a view (duty, the view number) under a parent
 * org, with the kind of change and, once the service ran, its outcome.
 */
public class OrgParam {
    private long id;
    private long parentId;
    private String duty;
    private OperationType opType;
    private boolean success;
    private String msg;
    private String name;
    private String number;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public long getParentId() { return parentId; }

    public void setParentId(long parentId) { this.parentId = parentId; }

    public String getDuty() { return duty; }

    public void setDuty(String duty) { this.duty = duty; }

    public OperationType getOpType() { return opType; }

    public void setOpType(OperationType opType) { this.opType = opType; }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }
}
