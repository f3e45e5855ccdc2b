package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the platform's dynamic type: a table and its properties. A type with no table holds flat query rows. */
public class DynamicObjectType implements IDataEntityType {
    protected final String name;
    protected String alias;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    protected DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The table name. */
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public Collection<DynamicProperty> getProperties() { return properties.values(); }

    public DynamicProperty getProperty(String key) { return properties.get(key); }

    public void addProperty(DynamicProperty prop) { properties.put(prop.getName(), prop); }

    /** The main type of an entry type, or null. */
    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }
}
