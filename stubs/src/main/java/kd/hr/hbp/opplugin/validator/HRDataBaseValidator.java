package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/** Stand-in for the HR layer's validator base; its own check is empty. */
public class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
