package kd.bos.coderule.api;

/** Stand-in for a code rule: the stored bos_coderule row it was read from. */
public class CodeRuleInfo {
    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() { return id; }
}
