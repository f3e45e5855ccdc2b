package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;

/** Stand-in for the platform's id generation. */
public class DBServiceHelper {
    public static long[] genLongIds(String name, int count) {
        return EntityStore.genIds(count);
    }

    public static long genGlobalLongId() {
        return EntityStore.genIds(1)[0];
    }
}
