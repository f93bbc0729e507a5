package com.weldenix.activity.util;

public class NumberUtils {

    /**
     * The number with its English ordinal suffix: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st, ...
     */
    public static String ordinal(int n) {
        int lastTwo = Math.abs(n) % 100;
        String suffix = "th";
        if (lastTwo < 11 || lastTwo > 13) {
            switch (lastTwo % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
            }
        }
        return n + suffix;
    }
}
