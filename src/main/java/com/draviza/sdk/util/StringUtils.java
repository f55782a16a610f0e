package com.draviza.sdk.util;

import java.util.List;

public class StringUtils {

    /**
     * True for null and for "", but not for whitespace.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The items joined with the separator between them; "" for an empty list. For ["u1", "u2"]
     * and ";" it gives "u1;u2".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
