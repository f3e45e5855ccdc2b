package kd.bos.orm;

/** Stand-in for the platform's ORM entry point, for id generation. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return EntityStore.genIds(count);
    }

    public long genLongId(String entityName) {
        return EntityStore.genIds(1)[0];
    }
}
