package kd.bos.org.model;

import java.util.List;

/** Stand-in for the result of an org service call: success unless set otherwise, with per-id sub-results. */
public class OrgApiResult {
    private boolean success = true;
    private String errorMsg;
    private long id;
    private List<OrgApiResult> resultList;

    public OrgApiResult() {
    }

    public OrgApiResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getErrorMsg() { return errorMsg; }

    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public List<OrgApiResult> getResultList() { return resultList; }

    public void setResultList(List<OrgApiResult> resultList) { this.resultList = resultList; }
}
