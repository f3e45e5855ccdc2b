package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's long property (metadata kind long). */
public class LongProp extends DynamicProperty implements ISimpleProperty {
    public LongProp(String name, String alias) {
        super(name, alias, "long");
    }
}
