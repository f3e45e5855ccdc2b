package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource texts: the given text is returned as it is. */
public class ResManager {
    /**
     * Ignores resId and args, unlike the platform, which looks the text up and formats the args
     * into it.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
