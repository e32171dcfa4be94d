/*
 * Emptiness check over several values, where a zero number (an id read from a missing reference)
 * counts as empty.
 */
package kd.tdc.tjga.common.util;

import java.util.Arrays;

public class TjgaObjectUtils {

    /** True when any value is null, an empty string or a zero number. */
    public static boolean anyEmpty(Object... values) {
        return Arrays.stream(values).anyMatch(value -> value == null || "".equals(value)
                || value instanceof Number && ((Number) value).doubleValue() == 0);
    }
}
