package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for a property of a dynamic type, as read from the metadata files.
 * kind is one of text, long, int, boolean, date, decimal, ref, mulref or entry.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String kind;
    private String refEntity;
    private String table;
    private Object defaultValue;
    private DynamicObjectType entryType;
    private String from;

    public DynamicProperty(String name, String alias, String kind) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
    }

    public String getName() { return name; }

    public String getAlias() { return alias; }

    public String getKind() { return kind; }

    public String getRefEntity() { return refEntity; }

    public void setRefEntity(String refEntity) { this.refEntity = refEntity; }

    /** The table of a multi-reference or an entry. */
    public String getTable() { return table; }

    public void setTable(String table) { this.table = table; }

    public Object getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    public DynamicObjectType getEntryType() { return entryType; }

    public void setEntryType(DynamicObjectType entryType) { this.entryType = entryType; }

    /** The path through a reference ("bosorgstructure.org") that a loaded row takes this field's value from, or null. */
    public String getFrom() { return from; }

    public void setFrom(String from) { this.from = from; }

    public boolean isRef() { return "ref".equals(kind); }

    public boolean isSimple() { return !"mulref".equals(kind) && !"entry".equals(kind); }
}
