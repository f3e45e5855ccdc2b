package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's parent property of a tree (metadata kind parent): a reference to the parent
 * row, with the long-number delimiter given as "dlm" in the metadata (default ".").
 */
public class ParentBasedataProp extends DynamicProperty {
    private final String longNumberDLM;

    public ParentBasedataProp(String name, String alias, String longNumberDLM) {
        super(name, alias, "ref");
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() { return longNumberDLM; }
}
