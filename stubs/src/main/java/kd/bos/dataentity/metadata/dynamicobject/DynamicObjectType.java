package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Stand-in for the platform's dynamic type: a table and its properties. A type with no table holds flat query rows. */
public class DynamicObjectType implements IDataEntityType {
    protected final String name;
    protected String alias;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    protected DynamicObjectType parent;
    protected String dbRouteKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The table name. */
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public DataEntityPropertyCollection getProperties() { return new DataEntityPropertyCollection(properties); }

    /** The key property "id" (a LongProp, or a VarcharProp for a text key), or null for flat rows. */
    public ISimpleProperty getPrimaryKey() { return (ISimpleProperty) properties.get("id"); }

    /** The database route, "dbroute" in the metadata. */
    public String getDBRouteKey() { return dbRouteKey; }

    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }

    public DynamicProperty getProperty(String key) { return properties.get(key); }

    public void addProperty(DynamicProperty prop) { properties.put(prop.getName(), prop); }

    /** The main type of an entry type, or null. */
    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }
}
