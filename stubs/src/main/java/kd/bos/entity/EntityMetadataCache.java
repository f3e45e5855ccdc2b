package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Stand-in for the platform's metadata cache. Each entity is a JSON file metadata/&lt;key&gt;.json on the classpath:
 * key, table, type (basedata or bill), billno, dbroute, fields, entries and operations. Field x is column fx
 * (or its "column"), the key is fid. Kinds long and text give a LongProp and a VarcharProp, kind parent a
 * ParentBasedataProp (a reference); a field "id": "text" makes the key text. A field with "from" takes its value,
 * when a row is loaded, from that path through the row's references.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new LinkedHashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for entity " + name);
                }
                type = build(new ObjectMapper().readValue(in, Map.class));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(name, type);
        }
        return type;
    }

    /** The keys of every entity that has a metadata file on the classpath. */
    public static TreeSet<String> getAllEntityKeys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        keys.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(Map<String, Object> json) {
        String key = (String) json.get("key");
        String kind = (String) json.getOrDefault("type", "");
        MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType(key)
                : "bill".equals(kind) ? new BillEntityType(key) : "query".equals(kind) ? new QueryEntityType(key) : new MainEntityType(key);
        type.setAlias((String) json.get("table"));
        type.setDisplayName((String) json.get("name"));
        type.setDBRouteKey((String) json.get("dbroute"));
        if (type instanceof BasedataEntityType) {
            ((BasedataEntityType) type).setBillNo((String) json.get("billno"));
        }
        if (type instanceof QueryEntityType) {
            ((QueryEntityType) type).setMainEntity((String) json.get("mainentity"));
        }
        addFields(type, (Map<String, Object>) json.get("fields"));
        Map<String, Object> entries = (Map<String, Object>) json.getOrDefault("entries", Map.of());
        for (Map.Entry<String, Object> en : entries.entrySet()) {
            Map<String, Object> entry = (Map<String, Object>) en.getValue();
            EntityType entryType = new EntityType(en.getKey());
            entryType.setAlias((String) entry.get("table"));
            entryType.setParent(type);
            addFields(entryType, (Map<String, Object>) entry.get("fields"));
            DynamicProperty prop = new DynamicProperty(en.getKey(), null, "entry");
            prop.setEntryType(entryType);
            prop.setTable(entryType.getAlias());
            type.addProperty(prop);
            type.getAllEntities().put(en.getKey(), entryType);
        }
        Map<String, Object> ops = (Map<String, Object>) json.getOrDefault("operations", Map.of());
        for (Map.Entry<String, Object> op : ops.entrySet()) {
            Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) op.getValue());
            meta.put("key", op.getKey());
            type.getOperations().put(op.getKey(), meta);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        type.addProperty(new LongProp("id", type.getParent() == null ? "fid" : "fentryid"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Map<String, Object> spec = f.getValue() instanceof Map ? (Map<String, Object>) f.getValue() : Map.of("type", f.getValue());
            String kind = (String) spec.get("type");
            String alias = (String) spec.getOrDefault("column", "f" + f.getKey());
            DynamicProperty prop = "long".equals(kind) ? new LongProp(f.getKey(), alias) : "text".equals(kind) ? new VarcharProp(f.getKey(), alias)
                    : "parent".equals(kind) ? new ParentBasedataProp(f.getKey(), alias, (String) spec.getOrDefault("dlm", ".")) : new DynamicProperty(f.getKey(), alias, kind);
            prop.setRefEntity((String) spec.get("entity"));
            prop.setTable((String) spec.get("table"));
            prop.setDefaultValue(spec.get("default"));
            prop.setFrom((String) spec.get("from"));
            type.addProperty(prop);
        }
    }
}
