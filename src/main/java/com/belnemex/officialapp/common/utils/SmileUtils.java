/*
 * Maps each smiley key text to its drawable and turns keys inside text into inline images. Two
 * parallel arrays, keys and drawable ids, are zipped into a lookup map when the class loads. The
 * count and membership checks read them, and getSmiledText scans text for every key in the map and
 * covers each occurrence with an image span. Messages keep the bracketed text form; only display
 * turns it into pictures.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.belnemex.officialapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The smileys: each field ee_N holds the text key stored in content; it is drawn as
 * R.drawable.ee_N. The picker reads the fields by name, so the names must stay as they are.
 */
public class SmileUtils {
    public static final String ee_1 = "[$ee_1$]";
    public static final String ee_2 = "[$ee_2$]";
    public static final String ee_3 = "[$ee_3$]";
    public static final String ee_4 = "[$ee_4$]";
    public static final String ee_5 = "[$ee_5$]";
    public static final String ee_6 = "[$ee_6$]";
    public static final String ee_7 = "[$ee_7$]";
    public static final String ee_8 = "[$ee_8$]";
    public static final String ee_9 = "[$ee_9$]";
    public static final String ee_10 = "[$ee_10$]";
    public static final String ee_11 = "[$ee_11$]";
    public static final String ee_12 = "[$ee_12$]";
    public static final String ee_13 = "[$ee_13$]";
    public static final String ee_14 = "[$ee_14$]";
    public static final String ee_15 = "[$ee_15$]";
    public static final String ee_16 = "[$ee_16$]";
    public static final String ee_17 = "[$ee_17$]";
    public static final String ee_18 = "[$ee_18$]";
    public static final String ee_19 = "[$ee_19$]";
    public static final String ee_20 = "[$ee_20$]";
    public static final String ee_21 = "[$ee_21$]";
    public static final String ee_22 = "[$ee_22$]";
    public static final String ee_23 = "[$ee_23$]";
    public static final String ee_24 = "[$ee_24$]";
    public static final String ee_25 = "[$ee_25$]";
    public static final String ee_26 = "[$ee_26$]";
    public static final String ee_27 = "[$ee_27$]";
    public static final String ee_28 = "[$ee_28$]";
    public static final String ee_29 = "[$ee_29$]";
    public static final String ee_30 = "[$ee_30$]";
    public static final String ee_31 = "[$ee_31$]";
    public static final String ee_32 = "[$ee_32$]";
    public static final String ee_33 = "[$ee_33$]";
    public static final String ee_34 = "[$ee_34$]";
    public static final String ee_35 = "[$ee_35$]";
    public static final String ee_36 = "[$ee_36$]";
    public static final String ee_37 = "[$ee_37$]";
    public static final String ee_38 = "[$ee_38$]";
    public static final String ee_39 = "[$ee_39$]";
    public static final String ee_40 = "[$ee_40$]";
    public static final String ee_41 = "[$ee_41$]";
    public static final String ee_42 = "[$ee_42$]";
    public static final String ee_43 = "[$ee_43$]";
    public static final String ee_44 = "[$ee_44$]";
    public static final String ee_45 = "[$ee_45$]";
    public static final String ee_46 = "[$ee_46$]";
    public static final String ee_47 = "[$ee_47$]";
    public static final String ee_48 = "[$ee_48$]";
    public static final String ee_49 = "[$ee_49$]";
    public static final String ee_50 = "[$ee_50$]";
    public static final String ee_51 = "[$ee_51$]";
    public static final String ee_52 = "[$ee_52$]";
    public static final String ee_53 = "[$ee_53$]";
    public static final String ee_54 = "[$ee_54$]";
    public static final String ee_55 = "[$ee_55$]";
    public static final String ee_56 = "[$ee_56$]";
    public static final String ee_57 = "[$ee_57$]";
    public static final String ee_58 = "[$ee_58$]";
    public static final String ee_59 = "[$ee_59$]";
    public static final String ee_60 = "[$ee_60$]";

    /**
     * Entry i here and entry i of ICONS form one smiley, so adding, removing or reordering one
     * must change both arrays at the same index.
     */
    private static final String[] KEYS = {
            ee_1, ee_2, ee_3, ee_4, ee_5, ee_6, ee_7, ee_8, ee_9, ee_10, ee_11, ee_12, ee_13, ee_14,
            ee_15, ee_16, ee_17, ee_18, ee_19, ee_20, ee_21, ee_22, ee_23, ee_24, ee_25, ee_26,
            ee_27, ee_28, ee_29, ee_30, ee_31, ee_32, ee_33, ee_34, ee_35, ee_36, ee_37, ee_38,
            ee_39, ee_40, ee_41, ee_42, ee_43, ee_44, ee_45, ee_46, ee_47, ee_48, ee_49, ee_50,
            ee_51, ee_52, ee_53, ee_54, ee_55, ee_56, ee_57, ee_58, ee_59, ee_60
    };

    /**
     * Must have at least as many entries as KEYS, or the static loop below throws and the class
     * cannot load; extra entries are never used.
     */
    private static final int[] ICONS = {
            R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4, R.drawable.ee_5,
            R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8, R.drawable.ee_9, R.drawable.ee_10,
            R.drawable.ee_11, R.drawable.ee_12, R.drawable.ee_13, R.drawable.ee_14,
            R.drawable.ee_15, R.drawable.ee_16, R.drawable.ee_17, R.drawable.ee_18,
            R.drawable.ee_19, R.drawable.ee_20, R.drawable.ee_21, R.drawable.ee_22,
            R.drawable.ee_23, R.drawable.ee_24, R.drawable.ee_25, R.drawable.ee_26,
            R.drawable.ee_27, R.drawable.ee_28, R.drawable.ee_29, R.drawable.ee_30,
            R.drawable.ee_31, R.drawable.ee_32, R.drawable.ee_33, R.drawable.ee_34,
            R.drawable.ee_35, R.drawable.ee_36, R.drawable.ee_37, R.drawable.ee_38,
            R.drawable.ee_39, R.drawable.ee_40, R.drawable.ee_41, R.drawable.ee_42,
            R.drawable.ee_43, R.drawable.ee_44, R.drawable.ee_45, R.drawable.ee_46,
            R.drawable.ee_47, R.drawable.ee_48, R.drawable.ee_49, R.drawable.ee_50,
            R.drawable.ee_51, R.drawable.ee_52, R.drawable.ee_53, R.drawable.ee_54,
            R.drawable.ee_55, R.drawable.ee_56, R.drawable.ee_57, R.drawable.ee_58,
            R.drawable.ee_59, R.drawable.ee_60
    };

    /**
     * Filled once in the static block and only read afterwards; as a HashMap its iteration order
     * is not the order of the arrays.
     */
    private static final Map<String, Integer> SMILES = new HashMap<String, Integer>();

    static {
        // Zips the arrays by index: KEYS[0], "[$ee_1$]", maps to R.drawable.ee_1, and so on to the
        // last index of KEYS.
        for (int i = 0; i < KEYS.length; i++) {
            SMILES.put(KEYS[i], ICONS[i]);
        }
    }

    /**
     * Counted from KEYS, not from the map, so it equals the number of declared keys.
     */
    public static int getSmileCount() {
        return KEYS.length;
    }

    /**
     * Exact, case-sensitive match on the whole key: "[$ee_7$]" is true, "ee_7" or "[$EE_7$]"
     * false.
     */
    public static boolean containsKey(String key) {
        return SMILES.containsKey(key);
    }

    /**
     * Returns the text with each smiley key shown as its image; other text is left as it is.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Indices are searched in the plain string and spans set on the spannable; both hold the
        // same characters, so positions found in one apply to the other.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        String plain = spannable.toString();
        // Map order is arbitrary, but no key is a substring of another (each closes with "$]"
        // right after its number), so the order does not change which ranges get images.
        for (Map.Entry<String, Integer> smile : SMILES.entrySet()) {
            String key = smile.getKey();
            // indexOf gives -1 when the key is absent, skipping the loop; empty text comes back
            // with no new spans.
            int start = plain.indexOf(key);
            while (start >= 0) {
                int end = start + key.length();
                // A range already overlapping an image span is left alone, so a key is never given
                // two images.
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
                    spannable.setSpan(new ImageSpan(context, smile.getValue()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Searching again from end finds each later occurrence: in "[$ee_2$][$ee_2$]" the
                // first match is 0 to 8, the next search starts at 8 and finds 8 to 16.
                start = plain.indexOf(key, end);
            }
        }
        return spannable;
    }
}
