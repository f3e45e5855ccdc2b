package kd.bos.db;

/** Stand-in for a named, typed SQL parameter (type from java.sql.Types), bound in its position. */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() { return name; }

    public int getDbType() { return dbType; }

    public Object getValue() { return value; }
}
