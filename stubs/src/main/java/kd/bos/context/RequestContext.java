package kd.bos.context;

/** Stand-in for the request context: the current user, from the system property hbss.userid (default 1). */
public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("hbss.userid", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }
}
