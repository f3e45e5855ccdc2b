package kd.bos.basedataref;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's reference check: a row counts as referenced when a reference field, entry
 * field or multi-reference of any entity in the metadata holds its id. Without draft validity, rows of a
 * referring entity whose status is 'A' (draft) do not count.
 */
public class BaseDataCheckRefrence {
    private boolean draftValidReference = true;
    private Set<String> ignoreRefEntityIds = new HashSet<>();

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public void setIgnoreRefEntityIds(Set<String> ignoreRefEntityIds) {
        this.ignoreRefEntityIds = ignoreRefEntityIds;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (String key : EntityMetadataCache.getAllEntityKeys()) {
            if (ignoreRefEntityIds.contains(key)) {
                continue;
            }
            MainEntityType refType = EntityMetadataCache.getDataEntityType(key);
            String draft = !draftValidReference && refType.getProperty("status") != null ? " and m.fstatus<>'A'" : "";
            for (DynamicProperty prop : refType.getProperties()) {
                if ("entry".equals(prop.getKind())) {
                    DynamicObjectType entry = prop.getEntryType();
                    for (DynamicProperty entryProp : entry.getProperties()) {
                        check(result, type, ids, key, entryProp, entryProp.getAlias(), "select 1 from " + entry.getAlias()
                                + " e join " + refType.getAlias() + " m on m.fid=e.fid where e." + entryProp.getAlias() + "=?" + draft);
                    }
                } else if ("mulref".equals(prop.getKind())) {
                    check(result, type, ids, key, prop, "fbasedataid", "select 1 from " + prop.getTable()
                            + " e join " + refType.getAlias() + " m on m.fid=e.fid where e.fbasedataid=?" + draft);
                } else {
                    check(result, type, ids, key, prop, prop.getAlias(), "select 1 from " + refType.getAlias()
                            + " m where m." + prop.getAlias() + "=?" + draft);
                }
            }
        }
        return result;
    }

    private static void check(Map<Object, BaseDataCheckRefrenceResult> result, BasedataEntityType type, Object[] ids,
            String refEntity, DynamicProperty prop, String column, String sql) {
        if (!type.getName().equals(prop.getRefEntity())) {
            return;
        }
        for (Object id : ids) {
            if (!result.containsKey(id) && DB.query(null, sql, new Object[] {id}, rs -> rs.next())) {
                result.put(id, new BaseDataCheckRefrenceResult(refEntity, prop.getName()));
            }
        }
    }
}
