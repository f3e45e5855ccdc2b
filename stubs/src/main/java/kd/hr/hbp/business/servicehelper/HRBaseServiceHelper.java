package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the HR layer's data helper of one entity, on the stand-in's store. */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return EntityStore.select(entityName, selectFields, filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return EntityStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] rows = query(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.loadById(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return EntityStore.flat(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.loadById(entityName, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityStore.newObject(entityName);
    }

    public Object[] save(DynamicObject[] objs) {
        EntityStore.save(objs);
        return objs;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject obj) {
        EntityStore.save(new DynamicObject[] {obj});
        return obj;
    }

    public Object[] update(DynamicObject[] objs) {
        EntityStore.save(objs);
        return objs;
    }

    public void updateOne(DynamicObject obj) {
        EntityStore.save(new DynamicObject[] {obj});
    }

    public void deleteByFilter(QFilter[] filters) {
        EntityStore.delete(entityName, EntityStore.load(entityName, filters).stream().map(DynamicObject::getPkValue).toArray());
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, pks);
    }
}
