package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's dynamic object: a row of an entity, keyed by field. A stored object loads the
 * properties it does not hold yet from the database when they are first read, so references can be followed
 * by dotted paths ("adminorg.number") and "x_id" gives the id of reference x. Flat query rows have a type
 * with no properties and are keyed as selected.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values this object holds, by key. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0 && type.getProperty(key.substring(0, dot)) != null) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        DynamicProperty prop = type.getProperty(key);
        if (prop == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (prop == null) {
            return null;
        }
        if (fromDatabase && getPkValue() != null) {
            EntityStore.loadMissing(this, key);
            if (values.containsKey(key)) {
                return values.get(key);
            }
        }
        if (!prop.isSimple()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType());
            values.put(key, rows);
            return rows;
        }
        return null;
    }

    public void set(String key, Object value) {
        DynamicProperty prop = type.getProperty(key);
        if (prop != null && prop.isRef() && value != null && !(value instanceof DynamicObject)) {
            long id = value instanceof Number ? ((Number) value).longValue()
                    : value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
            value = id == 0L ? null : reference(prop.getRefEntity(), id);
        }
        values.put(key, value);
    }

    /** A stored row of entity, known by its id, whose fields load when first read. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.values.put("id", "text".equals(ref.type.getProperty("id").getKind()) ? id.toString() : id instanceof Number ? ((Number) id).longValue() : id);
        ref.fromDatabase = true;
        return ref;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String key) {
        return toDate(get(key));
    }

    /** Date, LocalDate, LocalDateTime or yyyy-MM-dd[ HH:mm:ss] text as a Date. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? toDate(LocalDate.parse(s)) : toDate(LocalDateTime.parse(s.replace(' ', 'T')));
    }

    public LocaleString getLocaleString(String key) {
        return new LocaleString(getString(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
