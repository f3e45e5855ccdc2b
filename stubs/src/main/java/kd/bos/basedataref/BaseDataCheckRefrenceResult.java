package kd.bos.basedataref;

/** Stand-in for the result of a reference check: the entity and field that refer to the row. */
public class BaseDataCheckRefrenceResult {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataCheckRefrenceResult(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }
}
