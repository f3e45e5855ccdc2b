package kd.bos.isv;

/** Stand-in for the developer identity of this installation, from the system property hbss.isv (default "hbss"). */
public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("hbss.isv", "hbss"));
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
