package kd.bos.dataentity.utils;

/** Stand-in for the platform's string utilities. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
