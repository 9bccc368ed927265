// Stand-in for the platform's query filter: "=" or "in" on one field of a row.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        Object field = row.get(property);
        if ("in".equals(cp)) {
            for (Object item : (Collection<?>) value) {
                if (same(field, item)) {
                    return true;
                }
            }
            return false;
        }
        return same(field, value);
    }

    // Numbers compare by value, as a database column does: Integer 5 matches Long 5.
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }
}
