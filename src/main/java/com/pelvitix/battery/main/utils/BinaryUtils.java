/*
 * Reads values from a string of '0' and '1' characters, indexed from its first character. The
 * two-bit getters parse a pair of characters as a binary number, so "10" gives 2. The flag checks
 * test single characters at fixed indexes, and any character that is not a digit makes parseInt
 * throw. Callers must pass a string long enough for the highest index read, which is 16 characters
 * for getB15B14.
 */
package com.pelvitix.battery.main.utils;

import android.util.Log;

/**
 * Reads flags and two-bit fields from a string of binary digits.
 */

public class BinaryUtils {
    public static int getB1B0(String binaryData){
        return Integer.valueOf(binaryData.substring(0, 2), 2);
    }

    public static int getB3B2(String binaryData){
        return Integer.valueOf(binaryData.substring(2, 4), 2);
    }

    public static int getB5B4(String binaryData){
        return Integer.valueOf(binaryData.substring(4, 6), 2);
    }

    public static int getB7B6(String binaryData){
        return Integer.valueOf(binaryData.substring(6, 8), 2);
    }

    public static int getB9B8(String binaryData){
        return Integer.valueOf(binaryData.substring(8, 10), 2);
    }

    public static int getB11B10(String binaryData){
        return Integer.valueOf(binaryData.substring(10, 12), 2);
    }

    public static int getB13B12(String binaryData){
        return Integer.valueOf(binaryData.substring(12, 14), 2);
    }

    public static int getB15B14(String binaryData){
        return Integer.valueOf(binaryData.substring(14, 16), 2);
    }

    /**
     * For a string of 0 and 1 digits, this is true only when the first four characters are all
     * '0', that is when neither isVolWarnExceed nor isVolWarnLess holds.
     */
    public static boolean isNoVolWarnInfo(String binaryData){
        return (Integer.parseInt(binaryData.substring(0, 1)) == 0)
                && (Integer.parseInt(binaryData.substring(1, 2)) == 0)
                && (Integer.parseInt(binaryData.substring(2, 3)) == 0)
                && (Integer.parseInt(binaryData.substring(3, 4)) == 0);
    }

    public static boolean isVolWarnExceed(String binaryData){
        Log.d("johnson", "isVolWarnExceed data is " + binaryData);
        // Indexes 0 and 2 mark the exceed case, while isVolWarnLess reads the odd indexes 1 and 3.
        return (Integer.parseInt(binaryData.substring(0, 1)) == 1)
                || (Integer.parseInt(binaryData.substring(2, 3)) == 1);
    }


    public static boolean isVolWarnLess(String binaryData){
        return (Integer.parseInt(binaryData.substring(1, 2)) == 1)
                || (Integer.parseInt(binaryData.substring(3, 4)) == 1);
    }

    /**
     * The three protection flags read indexes 8, 9 and 10, one each.
     */
    public static boolean isQuaChargeProtect(String binaryData){
        return Integer.parseInt(binaryData.substring(8, 9)) == 1;
    }

    public static boolean isQuaDischargeProtect(String binaryData){
        return Integer.parseInt(binaryData.substring(9, 10)) == 1;
    }

    public static boolean isQuaShortCircuitProtect(String binaryData){
        return Integer.parseInt(binaryData.substring(10, 11)) == 1;
    }

    public static boolean isTempHighWarn(String binaryData){
        // The temperature flags share indexes 4 to 7: the even ones, 4 and 6, mean high, and the
        // odd ones, 5 and 7, mean low.
        return (Integer.parseInt(binaryData.substring(4, 5)) == 1)
                || (Integer.parseInt(binaryData.substring(6, 7)) == 1);
    }

    public static boolean isTempLowWarn(String binaryData){
        return (Integer.parseInt(binaryData.substring(5, 6)) == 1)
                || (Integer.parseInt(binaryData.substring(7, 8)) == 1);
    }
}
