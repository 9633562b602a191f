/*
 * Builds a point in time from calendar fields, computing epoch milliseconds through a calendar, or
 * from a Timestamp, reading the fields back through a calendar. It does not change after
 * construction.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A point in time as calendar fields (month zero-based) and as epoch milliseconds plus nanoseconds,
 * the two tied together by a calendar.
 */
public class DateTimeFields
{
    private final int year, month, day, hour, minute, second, nanos;
    private final long millis;

    public DateTimeFields(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanos = nanos;
        // The calendar passed in is cleared and reset, so the caller loses whatever it held; with
        // null, a new calendar in the default zone is used.
        Calendar c = calendar != null ? calendar : Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, second);
        // Only whole milliseconds of nanos reach millis: 123456789 nanos adds 123 ms, while
        // getNanos keeps the full value.
        this.millis = c.getTimeInMillis() + nanos / 1000000;
    }

    public DateTimeFields(Timestamp timestamp, Calendar calendar)
    {
        Calendar c = calendar != null ? calendar : Calendar.getInstance();
        c.setTimeInMillis(timestamp.getTime());
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);
        this.second = c.get(Calendar.SECOND);
        // Nanos come from the Timestamp's full fraction, and millis already includes its
        // milliseconds, so nothing is added here.
        this.nanos = timestamp.getNanos();
        this.millis = timestamp.getTime();
    }

    public long getMillis()
    {
        return millis;
    }

    public int getNanos()
    {
        return nanos;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }
}
