package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter. and/or extend the filter in place. A filter is tested against
 * the rows that the store loads: a property path may go through references and entries, and a reference
 * compares by its id.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchAll(DynamicObject row, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.matches(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * In this stub a filter is only tested in memory against a row that is already loaded. The
     * platform's ORM instead turns a QFilter into SQL conditions, so here the outcome rests on the
     * Java comparisons below, not on the database's.
     */
    public boolean matches(DynamicObject row) {
        boolean result = test(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean test(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    /** Values of a path, one per entry row where the path goes through an entry. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(path.isEmpty() ? current : null);
            return;
        }
        if (path.isEmpty()) {
            out.add(current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (obj.getValues().containsKey(path) || dot < 0) {
            collect(obj.get(path), "", out);
        } else {
            collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
            case "not in":
                boolean in = false;
                for (Object v : values(value)) {
                    in |= same(actual, v);
                }
                return in == "in".equals(cp);
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "like":
                return actual != null && value != null
                        && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                if (isEmpty(actual) || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static boolean isEmpty(Object v) {
        v = normalize(v);
        return v == null || "".equals(v) || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date || v instanceof java.time.temporal.Temporal) {
            return DynamicObject.toDate(v).getTime();
        }
        return v == null ? null : v.toString();
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof Long || b instanceof Long) {
            return Long.compare(time(a), time(b));
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static long time(Object v) {
        return v instanceof Long ? (Long) v : DynamicObject.toDate(v).getTime();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
