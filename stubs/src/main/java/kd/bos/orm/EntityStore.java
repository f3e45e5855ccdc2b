package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's persistence: reads and writes the rows of the entities that the metadata defines, with
 * their entries and multi-references, on the embedded database.
 */
public class EntityStore {

    /** Creates the tables and columns that the metadata defines and are not there yet. */
    public static void createTables(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("create sequence if not exists t_stub_id start with 1000000000");
            for (String key : EntityMetadataCache.getAllEntityKeys()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(key);
                createTable(st, type, type.getProperty("id").getAlias());
                for (DynamicProperty prop : type.getProperties()) {
                    if ("entry".equals(prop.getKind())) {
                        createTable(st, prop.getEntryType(), "fentryid");
                        st.execute("alter table " + prop.getTable() + " add column if not exists fid bigint");
                    } else if ("mulref".equals(prop.getKind())) {
                        st.execute("create table if not exists " + prop.getTable()
                                + " (fpkid bigint primary key, fid bigint, fbasedataid bigint)");
                    }
                }
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type, String pk) throws SQLException {
        if (type.getAlias() == null) {
            return;
        }
        st.execute("create table if not exists " + type.getAlias() + " (" + pk + " " + sqlType(type.getProperty("id")) + " primary key)");
        for (DynamicProperty prop : type.getProperties()) {
            if (prop.isSimple() && !"id".equals(prop.getName())) {
                st.execute("alter table " + type.getAlias() + " add column if not exists " + prop.getAlias() + " " + sqlType(prop));
            }
        }
    }

    private static String sqlType(DynamicProperty prop) {
        switch (prop.getKind()) {
            case "long":
            case "ref":
                return "bigint";
            case "int":
                return "int";
            case "boolean":
                return "char(1) default '0'";
            case "date":
                return "timestamp";
            case "decimal":
                return "decimal(23,10)";
            default:
                return "varchar";
        }
    }

    public static long[] genIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.query(null, "select next value for t_stub_id", null, rs -> {
                rs.next();
                return rs.getLong(1);
            });
        }
        return ids;
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (DynamicProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop.getDefaultValue() != null) {
                obj.set(prop.getName(), prop.getDefaultValue());
            }
        }
        return obj;
    }

    /** Whole stored rows of the entity that match all filters, in id order, with the fields they take "from" a path filled. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // Unlike the platform's ORM, which puts the filters into the SQL it runs, this stub reads
        // every row of the table and then drops the rows that QFilter.matchAll rejects, in memory.
        List<DynamicObject> rows = read(type, "select * from " + type.getAlias() + " order by fid", null);
        for (DynamicProperty prop : type.getProperties()) {
            if (prop.getFrom() != null) {
                rows.forEach(row -> row.set(prop.getName(), row.get(prop.getFrom())));
            }
        }
        rows.removeIf(row -> !QFilter.matchAll(row, filters));
        return rows;
    }

    public static DynamicObject loadById(String entity, Object id) {
        List<DynamicObject> rows = load(entity, new QFilter[] {new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Stored rows of a type that has only the top-level properties that select names, plus id, number and name, which
     * the callers read from any query: they read and take no other field.
     */
    public static DynamicObject[] select(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = load(entity, filters);
        if (select != null && !select.contains("*")) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            MainEntityType part = new MainEntityType(entity);
            part.setAlias(type.getAlias());
            part.setDBRouteKey(type.getDBRouteKey());
            part.addProperty(type.getProperty("id"));
            for (String item : ("number,name," + select).split(",")) {
                DynamicProperty prop = type.getProperty(item.trim().split("\\.")[0]);
                if (prop != null) {
                    part.addProperty(prop);
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(part);
                rows.get(i).getValues().forEach((k, v) -> {
                    if (part.getProperty(k) != null) {
                        row.getValues().put(k, v);
                    }
                });
                row.setFromDatabase(true);
                rows.set(i, row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Flat rows keyed as selected; a reference gives its id, and a path through an entry gives a row per entry row. */
    public static DynamicObjectCollection flat(String entity, String select, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> items = new ArrayList<>();
        String entry = null;
        for (String item : select.split(",")) {
            item = item.trim();
            if (!item.isEmpty()) {
                items.add(item);
                DynamicProperty prop = type.getProperty(item.split("\\.")[0]);
                if (prop != null && "entry".equals(prop.getKind())) {
                    entry = prop.getName();
                }
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject row : load(entity, filters)) {
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size()); i++) {
                DynamicObject flat = new DynamicObject(result.getDynamicObjectType());
                for (String item : items) {
                    Object v;
                    if (entry != null && item.startsWith(entry + ".")) {
                        v = entryRows.isEmpty() ? null : entryRows.get(i).get(item.substring(entry.length() + 1));
                    } else {
                        v = row.get(item);
                    }
                    flat.getValues().put(item, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(flat);
            }
        }
        return result;
    }

    /** Reads a property that a stored object does not hold yet. */
    public static void loadMissing(DynamicObject obj, String key) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty prop = type.getProperty(key);
        Object pk = obj.getPkValue();
        if ("entry".equals(prop.getKind())) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType());
            rows.addAll(read(prop.getEntryType(), "select * from " + prop.getTable() + " where fid=? order by fentryid", pk));
            obj.getValues().put(key, rows);
        } else if ("mulref".equals(prop.getKind())) {
            DynamicObjectCollection rows = new DynamicObjectCollection(mulRefType(prop));
            DB.query(null, "select fpkid,fbasedataid from " + prop.getTable() + " where fid=? order by fpkid", new Object[] {pk}, rs -> {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("id", rs.getLong(1));
                    row.set("fbasedataid", rs.getLong(2));
                    rows.add(row);
                }
                return null;
            });
            obj.getValues().put(key, rows);
        } else if (type.getAlias() != null) {
            String pkCol = type.getProperty("id").getAlias();
            for (DynamicObject stored : read(type, "select * from " + type.getAlias() + " where " + pkCol + "=?", pk)) {
                stored.getValues().forEach(obj.getValues()::putIfAbsent);
            }
        }
    }

    /** The type of the rows of a multi-reference: fbasedataid refers to the referenced entity. */
    public static DynamicObjectType mulRefType(DynamicProperty prop) {
        if (prop.getEntryType() == null) {
            EntityType rowType = new EntityType(prop.getName());
            rowType.addProperty(new DynamicProperty("id", "fpkid", "long"));
            DynamicProperty ref = new DynamicProperty("fbasedataid", "fbasedataid", "ref");
            ref.setRefEntity(prop.getRefEntity());
            rowType.addProperty(ref);
            prop.setEntryType(rowType);
        }
        return prop.getEntryType();
    }

    private static List<DynamicObject> read(DynamicObjectType type, String sql, Object param) {
        return DB.query(null, sql, param == null ? null : new Object[] {param}, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (DynamicProperty prop : type.getProperties()) {
                    if (prop.isSimple()) {
                        row.set(prop.getName(), fromDb(prop, rs.getObject(prop.getAlias())));
                    }
                }
                row.setFromDatabase(true);
                rows.add(row);
            }
            return rows;
        });
    }

    private static Object fromDb(DynamicProperty prop, Object v) {
        if (v == null) {
            return null;
        }
        switch (prop.getKind()) {
            case "boolean":
                return "1".equals(v.toString().trim());
            case "date":
                return new Date(((java.util.Date) v).getTime());
            case "text":
                return v.toString();
            default:
                return v;
        }
    }

    private static Object toDb(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "boolean".equals(prop.getKind()) ? "0" : null;
        }
        switch (prop.getKind()) {
            case "long":
            case "ref":
            case "int":
                return v instanceof Number ? v : v.toString().isEmpty() ? null : new BigDecimal(v.toString()).longValue();
            case "boolean":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : "1".equals(v.toString()) || "true".equals(v.toString()) ? "1" : "0";
            case "date":
                return DB.toJdbc(DynamicObject.toDate(v));
            case "decimal":
                return new BigDecimal(v.toString());
            default:
                return v.toString();
        }
    }

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            saveRow(obj, null);
        }
    }

    private static void saveRow(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDataEntityType();
        String pkCol = type.getProperty("id").getAlias();
        if (obj.getLong("id") == 0L) {
            obj.set("id", genIds(1)[0]);
        }
        Object id = "text".equals(type.getProperty("id").getKind()) ? obj.getString("id") : obj.getLong("id");
        obj.set("id", id);
        Map<String, Object> values = obj.getValues();
        boolean exists = DB.query(null, "select count(*) from " + type.getAlias() + " where " + pkCol + "=?", new Object[] {id},
                rs -> rs.next() && rs.getInt(1) > 0);
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties()) {
            if (prop.isSimple() && !"id".equals(prop.getName()) && prop.getFrom() == null && (values.containsKey(prop.getName()) || (!exists && prop.getDefaultValue() != null))) {
                cols.add(prop.getAlias());
                params.add(toDb(prop, values.containsKey(prop.getName()) ? values.get(prop.getName()) : prop.getDefaultValue()));
            }
        }
        if (parentId != null) {
            cols.add("fid");
            params.add(parentId);
        }
        if (exists && !cols.isEmpty()) {
            params.add(id);
            DB.update(null, "update " + type.getAlias() + " set " + String.join("=?,", cols) + "=? where " + pkCol + "=?", params.toArray());
        } else if (!exists) {
            cols.add(0, pkCol);
            params.add(0, id);
            DB.update(null, "insert into " + type.getAlias() + " (" + String.join(",", cols) + ") values ("
                    + "?,".repeat(cols.size() - 1) + "?)", params.toArray());
        }
        for (DynamicProperty prop : type.getProperties()) {
            if (prop.isSimple() || !values.containsKey(prop.getName())) {
                continue;
            }
            Collection<DynamicObject> rows = (Collection<DynamicObject>) values.get(prop.getName());
            if ("entry".equals(prop.getKind())) {
                List<Object> kept = new ArrayList<>();
                kept.add(id);
                for (DynamicObject row : rows) {
                    saveRow(row, id);
                    kept.add(row.getLong("id"));
                }
                DB.update(null, "delete from " + prop.getTable() + " where fid=? and fentryid not in ("
                        + "?,".repeat(kept.size() - 1) + "0)", kept.toArray());
            } else {
                DB.update(null, "delete from " + prop.getTable() + " where fid=?", new Object[] {id});
                for (DynamicObject row : rows) {
                    Object ref = row.get("fbasedataid");
                    DB.update(null, "insert into " + prop.getTable() + " (fpkid,fid,fbasedataid) values (?,?,?)",
                            new Object[] {genIds(1)[0], id, ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref});
                }
            }
        }
        obj.setFromDatabase(true);
    }

    public static void delete(String entity, Object[] ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Object id : ids) {
            DB.update(null, "delete from " + type.getAlias() + " where fid=?", new Object[] {id});
            for (DynamicProperty prop : type.getProperties()) {
                if (!prop.isSimple()) {
                    DB.update(null, "delete from " + prop.getTable() + " where fid=?", new Object[] {id});
                }
            }
        }
    }
}
