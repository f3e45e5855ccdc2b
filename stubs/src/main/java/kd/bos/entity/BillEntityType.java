package kd.bos.entity;

/** Stand-in for the type of a bill entity. */
public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
