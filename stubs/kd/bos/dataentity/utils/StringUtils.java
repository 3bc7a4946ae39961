/*
 * Plain stand-in for the host platform's string utilities, written from this module's calls.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
