package com.selvero.hazard.report.util;

/**
 * Text helpers.
 */
public class StringUtil {

    /**
     * 全角转半角: full-width characters (U+FF01 to U+FF5E, and the ideographic space) become
     * half-width. Null stays null.
     */
    public static String toDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }
}
