package com.pelvitix.battery.main;

/**
 * One alarm record read from the battery. Every field holds the hex text of the reply: one byte
 * each for the date and time, two bytes each for style and more info.
 */
public class WarnMessage {
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;
    private String style;
    private String moreInfo;

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    /**
     * The six one-byte hex fields as decimal date and time, e.g. "18", "0C", "1F" gives
     * "2024-12-31".
     */
    public String getDetailTime() {
        return String.format("20%02d-%02d-%02d %02d:%02d:%02d",
                Integer.parseInt(year, 16), Integer.parseInt(month, 16), Integer.parseInt(day, 16),
                Integer.parseInt(hour, 16), Integer.parseInt(minute, 16), Integer.parseInt(second, 16));
    }
}
