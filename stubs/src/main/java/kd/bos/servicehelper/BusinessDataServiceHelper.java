package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's business data helper. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(entityName);
    }
}
