/* Stand-in for the host platform: a query condition, evaluated on records of the in-memory store. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Only the operators "=", "!=" and "in" are evaluated in this stub, and any other throws
 * IllegalArgumentException; the platform's QFilter also accepts comparisons such as ">", "<" and
 * "like".
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Conditions joined to this one, in order: {"and" or "or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public boolean test(DynamicObject record) {
        boolean result = property.matches("\\d+") ? compare(Long.valueOf(property))
                : values(record, property).stream().anyMatch(this::compare);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Every value the path reaches: one per row when it runs through an entry or multi-value property. */
    private static List<Object> values(Object record, String path) {
        List<Object> found = new ArrayList<>();
        if (record instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) record) {
                found.addAll(values(row, path));
            }
            return found;
        }
        int dot = path.indexOf('.');
        Object head = record == null ? null : ((DynamicObject) record).get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 || head == null) {
            found.add(head);
        } else {
            found.addAll(values(head, path.substring(dot + 1)));
        }
        return found;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return items.stream().anyMatch(item -> same(actual, item));
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    /** A reference compares by its id, a missing one as 0; numbers compare by value. */
    private static boolean same(Object actual, Object expected) {
        Object left = normalize(actual);
        Object right = normalize(expected);
        if (left == null && right instanceof Long) {
            left = 0L;
        }
        return Objects.equals(left, right);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")"));
        return text.toString();
    }
}
