/*
 * Plain stand-in for the host's treasury framework compare helper, written from this module's
 * calls: each property whose values differ between two bills or rows, with both values. Numbers
 * compare by value, dates by instant, referenced bills by id.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectCompareHelper {
    public static Map<String, List<Object>> entriesDiffering(DynamicObject left, DynamicObject right) {
        Set<String> names = new LinkedHashSet<>(left.getPropertyNames());
        names.addAll(right.getPropertyNames());
        Map<String, List<Object>> differing = new LinkedHashMap<>();
        for (String name : names) {
            Object leftValue = left.get(name);
            Object rightValue = right.get(name);
            if (!same(leftValue, rightValue)) {
                differing.put(name, Arrays.asList(leftValue, rightValue));
            }
        }
        return differing;
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).getTime() == ((Date) right).getTime();
        }
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) left).getPkValue(), ((DynamicObject) right).getPkValue());
        }
        return Objects.equals(left, right);
    }
}
