package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for a message of an operation. */
public class OperateErrorInfo {
    private String errorCode;
    private String title;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;

    public String getErrorCode() { return errorCode; }

    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public ErrorLevel getLevel() { return level; }

    public void setLevel(ErrorLevel level) { this.level = level; }

    public void setErrorLevel(String level) { this.level = ErrorLevel.valueOf(level); }

    public Object getPkValue() { return pkValue; }

    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
}
