/*
 * Small string and object checks shared by the plugins.
 */
package kd.tdc.tjga.common.util;

import java.util.Arrays;
import java.util.Objects;

import kd.hr.hbp.common.util.HRStringUtils;

public class CommUtils {

    /** Whether the value equals any of the candidates. */
    public static boolean anyMatchStr(String value, String[] candidates) {
        return Arrays.asList(candidates).contains(value);
    }

    /** The parts joined in order. */
    public static String appendStr(String... parts) {
        return String.join("", parts);
    }

    public static boolean allObjectNull(Object[] values) {
        return Arrays.stream(values).allMatch(Objects::isNull);
    }

    public static boolean allStrIsNotEmpty(String[] values) {
        return Arrays.stream(values).allMatch(HRStringUtils::isNotEmpty);
    }
}
