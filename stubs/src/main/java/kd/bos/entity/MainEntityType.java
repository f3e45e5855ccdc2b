package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's main entity type, built from a metadata file. */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private String displayName;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The main entity and its entries, by key. */
    public Map<String, EntityType> getAllEntities() { return allEntities; }

    /** Operation key to its metadata: type, plugins and validators. */
    public Map<String, Map<String, Object>> getOperations() { return operations; }

    /** The entity's name as the metadata's "name" gives it. */
    public LocaleString getDisplayName() { return new LocaleString(displayName); }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
}
