package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the HR layer's validator of an API definition: number, name, key, service, method and the
 * main query entity must be filled.
 */
public class HRAPISourceSaveValidator extends HRDataBaseValidator {
    private static final String[] REQUIRED = {"number", "name", "key", "service", "method", "mainentity"};

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            for (String field : REQUIRED) {
                String value = data.getDataEntity().getString(field);
                if (value == null || value.trim().isEmpty()) {
                    addFatalErrorMessage(data, "请填写" + field + "。");
                }
            }
        }
    }
}
