package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's ORM entry point, for id generation and queries. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return EntityStore.genIds(count);
    }

    /** The first stored row that matches, holding the selected fields, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = EntityStore.select(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public long genLongId(String entityName) {
        return EntityStore.genIds(1)[0];
    }
}
