package kd.bos.dataentity.metadata.dynamicobject;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/** Stand-in for the platform's property collection: the properties of a type, in order and by key. */
public class DataEntityPropertyCollection extends AbstractCollection<DynamicProperty> {
    private final Map<String, DynamicProperty> properties;

    DataEntityPropertyCollection(Map<String, DynamicProperty> properties) {
        this.properties = properties;
    }

    @Override
    public Iterator<DynamicProperty> iterator() { return properties.values().iterator(); }

    @Override
    public int size() { return properties.size(); }

    public DynamicProperty get(String key) { return properties.get(key); }
}
