package kd.bos.db.tx;

/** Stand-in for the platform's transaction entry points. */
public class TX {
    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
