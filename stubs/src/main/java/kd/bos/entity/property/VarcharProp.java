package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's text property (metadata kind text). */
public class VarcharProp extends DynamicProperty implements ISimpleProperty {
    public VarcharProp(String name, String alias) {
        super(name, alias, "text");
    }
}
