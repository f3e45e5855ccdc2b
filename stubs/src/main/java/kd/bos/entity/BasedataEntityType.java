package kd.bos.entity;

/** Stand-in for the type of a base-data entity. */
public class BasedataEntityType extends MainEntityType {
    private String billNo;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The number field's key, "billno" in the metadata. */
    public String getBillNo() { return billNo; }

    public void setBillNo(String billNo) { this.billNo = billNo; }
}
