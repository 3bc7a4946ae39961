/*
 * Plain stand-in for the host platform's query filter, written from this module's calls: the
 * operators "=", "!=" and "in" (an array or a collection), joined with and. A dotted field goes
 * through entry rows and referenced bills, and matches when any row matches; a referenced bill
 * compares by its id, numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String operator;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public QFilter and(String field, String operator, Object value) {
        ands.add(new QFilter(field, operator, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the bill meets this filter and every filter joined to it. */
    public boolean test(DynamicObject bill) {
        boolean met = values(bill, field).stream().anyMatch(this::meets);
        return met && ands.stream().allMatch(f -> f.test(bill));
    }

    private boolean meets(Object fieldValue) {
        switch (operator) {
            case "=":
                return same(fieldValue, value);
            case "!=":
                return !same(fieldValue, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(option -> same(fieldValue, option));
            default:
                throw new IllegalArgumentException("operator not in the stand-in: " + operator);
        }
    }

    private static List<Object> values(DynamicObject bill, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(bill.get(path));
        }
        Object head = bill.get(path.substring(0, dot));
        List<DynamicObject> rows = new ArrayList<>();
        if (head instanceof Collection) {
            ((Collection<?>) head).forEach(row -> rows.add((DynamicObject) row));
        } else if (head instanceof DynamicObject) {
            rows.add((DynamicObject) head);
        }
        List<Object> found = new ArrayList<>();
        rows.forEach(row -> found.addAll(values(row, path.substring(dot + 1))));
        return found;
    }

    private static boolean same(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }
}
