package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the HR layer's dynamic object helpers. */
public class HRDynamicObjectUtils {
    /** Copies the values of the fields that both types have (entries aside) from src to dest, except ignoreProps. */
    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreProps) {
        for (DynamicProperty prop : dest.getDataEntityType().getProperties()) {
            String key = prop.getName();
            if (prop.isSimple() && !ignoreProps.contains(key) && src.getDataEntityType().getProperty(key) != null) {
                dest.set(key, src.get(key));
            }
        }
    }
}
