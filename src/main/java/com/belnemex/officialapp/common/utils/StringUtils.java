package com.belnemex.officialapp.common.utils;

import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getLegalString(String s) {
        return s == null ? "" : s;
    }

    public static boolean isMobileNumber(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /**
     * True when the text holds an emoji the server cannot store: a character outside the basic
     * plane (surrogate pair) or one of the symbol/dingbat block. The app's own smileys are plain
     * "[$ee_N$]" text and do not count.
     */
    public static boolean isIncludeExpression(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the number with at least the given count of digits, padded with leading zeros:
     * (1, 2) gives "01".
     */
    public static String numberToDigit(int number, int digits) {
        StringBuilder sb = new StringBuilder(String.valueOf(number));
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Joins the items with commas; a null or empty list gives "".
     */
    public static String stringListToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
