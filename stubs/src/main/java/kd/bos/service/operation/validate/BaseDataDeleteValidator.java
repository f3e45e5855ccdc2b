package kd.bos.service.operation.validate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in for the platform's check before base data is deleted: a row that other data refers to is refused.
 * The entities named in the option ignorerefentityids (comma separated) are not looked at.
 */
public class BaseDataDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        String ignore = getOption().getVariableValue("ignorerefentityids", "");
        checker.setIgnoreRefEntityIds(new HashSet<>(Arrays.asList(ignore.split(","))));
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(getEntityKey());
        for (ExtendedDataEntity entity : getDataEntities()) {
            Map<Object, BaseDataCheckRefrenceResult> refs = checker.checkRef(type, new Object[] {entity.getDataEntity().getPkValue()});
            for (BaseDataCheckRefrenceResult ref : refs.values()) {
                addErrorMessage(entity, "数据已被" + ref.getRefEntityKey() + "引用，不能删除。");
            }
        }
    }
}
