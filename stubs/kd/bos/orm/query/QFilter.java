// Stand-in for the platform's QFilter: conditions joined by "and", each "=" or "in" (a collection or an
// array) on a property or a dotted path through references; values compare by their text, a row by its id.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    /** Only the form "property=?". */
    public static QFilter of(String expression, Object value) {
        return new QFilter(expression.substring(0, expression.indexOf('=')).trim(), QCP.equals, value);
    }

    public QFilter and(String property, String cp, Object value) {
        if (!QCP.equals.equals(cp) && !QCP.in.equalsIgnoreCase(cp)) {
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The stand-in's query: whether the row meets every condition. */
    public boolean matches(DynamicObject row) {
        for (Object[] condition : conditions) {
            Object actual = row;
            for (String part : ((String) condition[0]).split("\\.")) {
                actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(part) : null;
            }
            Object value = condition[2];
            Collection<?> candidates = QCP.equals.equals(condition[1]) ? Arrays.asList(value)
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            boolean found = false;
            for (Object candidate : candidates) {
                found |= Objects.equals(text(actual), text(candidate));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}
