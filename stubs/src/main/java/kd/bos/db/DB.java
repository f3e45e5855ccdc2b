package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's database access. All routes share one connection to an embedded H2 database,
 * set by the system property hbss.db.url (default: a file under data/). Opening it creates the tables that
 * the metadata defines.
 */
public class DB {
    private static Connection conn;

    public static synchronized Connection getConnection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(System.getProperty("hbss.db.url", "jdbc:h2:file:./data/hbss"), "sa", "");
                EntityStore.createTables(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the connection, so the next use opens the database that the setting names. */
    public static synchronized void close() {
        try {
            if (conn != null) {
                conn.close();
            }
            conn = null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The route is ignored here; the platform runs the statement on the database that the route
     * names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] instanceof SqlParameter) {
                ps.setObject(i + 1, toJdbc(((SqlParameter) params[i]).getValue()), ((SqlParameter) params[i]).getDbType());
            } else {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
    }

    public static Object toJdbc(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }
}
