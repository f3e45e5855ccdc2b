package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the platform's validator base: the rows of the operation and the messages raised on them. */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<ValidationErrorInfo> validateResult = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    public String getEntityKey() { return entityKey; }

    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public List<ValidationErrorInfo> getValidateResult() { return validateResult; }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        validateResult.add(new ValidationErrorInfo(entity.getBillNo(), entity.getDataEntity().getPkValue(),
                entity.getDataEntityIndex(), 0, "", "", message, level));
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }
}
