package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for a message that a validator raises on a row. */
public class ValidationErrorInfo extends OperateErrorInfo {
    private final String billNo;
    private final int dataEntityIndex;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.billNo = billNo;
        this.dataEntityIndex = dataEntityIndex;
        setPkValue(pkValue);
        setErrorCode(errorCode);
        setTitle(title);
        setMessage(message);
        setLevel(level);
    }

    public String getBillNo() { return billNo; }

    public int getDataEntityIndex() { return dataEntityIndex; }
}
