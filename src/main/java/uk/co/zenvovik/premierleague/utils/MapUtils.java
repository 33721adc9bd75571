/*
 * Builds lookup tables from keys to the drawable resource ids m_all and m0 to m31. The two
 * Long-keyed maps differ only in that createFlagMap also maps -1 to m_all. createFlagMapByName
 * keys the same drawables by display name in the same order, so numeric key n and the nth name
 * share an image: 7L and "Spain" both give R.drawable.m7. Each call builds and returns a fresh
 * HashMap, so one caller can change its copy without affecting another caller's.
 */
package uk.co.zenvovik.premierleague.utils;

import java.util.HashMap;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;

public class MapUtils {
    /**
     * Covers keys -1 through 31, which is 33 entries. Looking up any other key, such as 32L,
     * returns null, so a caller that unboxes the result into an int must check for null first.
     */
    public static Map<Long, Integer> createFlagMap() {
        Map<Long, Integer> aMap = new HashMap<>();
        // -1 is the only key outside 0 to 31, and it is what separates this table from
        // createTotemMap.
        aMap.put(-1L, R.drawable.m_all);
        aMap.put(0L, R.drawable.m0);
        aMap.put(1L, R.drawable.m1);
        aMap.put(2L, R.drawable.m2);
        aMap.put(3L, R.drawable.m3);
        aMap.put(4L, R.drawable.m4);
        aMap.put(5L, R.drawable.m5);
        aMap.put(6L, R.drawable.m6);
        aMap.put(7L, R.drawable.m7);
        aMap.put(8L, R.drawable.m8);
        aMap.put(9L, R.drawable.m9);
        aMap.put(10L, R.drawable.m10);
        aMap.put(11L, R.drawable.m11);
        aMap.put(12L, R.drawable.m12);
        aMap.put(13L, R.drawable.m13);
        aMap.put(14L, R.drawable.m14);
        aMap.put(15L, R.drawable.m15);
        aMap.put(16L, R.drawable.m16);
        aMap.put(17L, R.drawable.m17);
        aMap.put(18L, R.drawable.m18);
        aMap.put(19L, R.drawable.m19);
        aMap.put(20L, R.drawable.m20);
        aMap.put(21L, R.drawable.m21);
        aMap.put(22L, R.drawable.m22);
        aMap.put(23L, R.drawable.m23);
        aMap.put(24L, R.drawable.m24);
        aMap.put(25L, R.drawable.m25);
        aMap.put(26L, R.drawable.m26);
        aMap.put(27L, R.drawable.m27);
        aMap.put(28L, R.drawable.m28);
        aMap.put(29L, R.drawable.m29);
        aMap.put(30L, R.drawable.m30);
        aMap.put(31L, R.drawable.m31);
        return aMap;
    }

    /**
     * Holds the same 0 to 31 entries as createFlagMap but not the -1 key, so get(-1L) returns null
     * here; 32 entries in all.
     */
    public static Map<Long, Integer> createTotemMap() {
        Map<Long, Integer> aMap = new HashMap<>();
        aMap.put(0L, R.drawable.m0);
        aMap.put(1L, R.drawable.m1);
        aMap.put(2L, R.drawable.m2);
        aMap.put(3L, R.drawable.m3);
        aMap.put(4L, R.drawable.m4);
        aMap.put(5L, R.drawable.m5);
        aMap.put(6L, R.drawable.m6);
        aMap.put(7L, R.drawable.m7);
        aMap.put(8L, R.drawable.m8);
        aMap.put(9L, R.drawable.m9);
        aMap.put(10L, R.drawable.m10);
        aMap.put(11L, R.drawable.m11);
        aMap.put(12L, R.drawable.m12);
        aMap.put(13L, R.drawable.m13);
        aMap.put(14L, R.drawable.m14);
        aMap.put(15L, R.drawable.m15);
        aMap.put(16L, R.drawable.m16);
        aMap.put(17L, R.drawable.m17);
        aMap.put(18L, R.drawable.m18);
        aMap.put(19L, R.drawable.m19);
        aMap.put(20L, R.drawable.m20);
        aMap.put(21L, R.drawable.m21);
        aMap.put(22L, R.drawable.m22);
        aMap.put(23L, R.drawable.m23);
        aMap.put(24L, R.drawable.m24);
        aMap.put(25L, R.drawable.m25);
        aMap.put(26L, R.drawable.m26);
        aMap.put(27L, R.drawable.m27);
        aMap.put(28L, R.drawable.m28);
        aMap.put(29L, R.drawable.m29);
        aMap.put(30L, R.drawable.m30);
        aMap.put(31L, R.drawable.m31);
        return aMap;
    }

    /**
     * Keys match only by exact String equality, so a difference in case or spacing, such as
     * "spain", misses and returns null.
     */
    public static Map<String, Integer> createFlagMapByName() {
        Map<String, Integer> bMap = new HashMap<>();
        // "World Cup" pairs with m_all just as -1L does in createFlagMap, and the country entries
        // below follow the numeric 0 to 31 order.
        bMap.put("World Cup", R.drawable.m_all);
        bMap.put("Egypt", R.drawable.m0);
        bMap.put("Russia", R.drawable.m1);
        bMap.put("Saudi Arabia", R.drawable.m2);
        bMap.put("Uruguay", R.drawable.m3);
        bMap.put("Iran", R.drawable.m4);
        bMap.put("Morocco", R.drawable.m5);
        bMap.put("Portugal", R.drawable.m6);
        bMap.put("Spain", R.drawable.m7);
        bMap.put("Australia", R.drawable.m8);
        bMap.put("Denmark", R.drawable.m9);
        bMap.put("France", R.drawable.m10);
        bMap.put("Peru", R.drawable.m11);
        bMap.put("Argentina", R.drawable.m12);
        bMap.put("Croatia", R.drawable.m13);
        bMap.put("Iceland", R.drawable.m14);
        bMap.put("Nigeria", R.drawable.m15);
        bMap.put("Brazil", R.drawable.m16);
        bMap.put("Costa Rica", R.drawable.m17);
        bMap.put("Switzerland", R.drawable.m18);
        bMap.put("Serbia", R.drawable.m19);
        bMap.put("Germany", R.drawable.m20);
        bMap.put("South Korea", R.drawable.m21);
        bMap.put("Mexico", R.drawable.m22);
        bMap.put("Sweden", R.drawable.m23);
        bMap.put("Belgium", R.drawable.m24);
        bMap.put("England", R.drawable.m25);
        bMap.put("Panama", R.drawable.m26);
        bMap.put("Tunisia", R.drawable.m27);
        bMap.put("Colombia", R.drawable.m28);
        bMap.put("Japan", R.drawable.m29);
        bMap.put("Poland", R.drawable.m30);
        bMap.put("Senegal", R.drawable.m31);
        return bMap;
    }
}
