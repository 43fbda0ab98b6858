/*
 * Formats the current time in the default time zone as twelve digits: year, month, day, hour,
 * minute and second, two digits each.
 */
package com.pelvitix.battery.main.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time utils
 */

public class TimeUtils {
    public static String getCurrentTime(){
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        return formatter.format(date);
    }
}
