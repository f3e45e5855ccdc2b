package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's entity type: the main entity or one of its entries. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
