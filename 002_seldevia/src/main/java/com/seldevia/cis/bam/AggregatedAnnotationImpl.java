/*
 * Holds one aggregated annotation count and precomputes calendar labels (year, quarter, month,
 * week, day and hour range) from its period's start and end instants in milliseconds. The
 * constructor builds two US-locale Gregorian calendars in the JVM default time zone and fills
 * every label field through the create helpers. The getters then only return stored values, so the
 * labels depend on the zone in effect at construction.
 */
package com.seldevia.cis.bam;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AggregatedAnnotationImpl
        implements AggregatedAnnotation
{
    private final String m_value;
    private final String m_type;
    private final int    m_count;
    private final long   m_start;
    private final long   m_end;

    private final String m_year;
    private final String m_quarter;
    private final String m_month;
    private final String m_week;
    private final String m_day;
    private final String m_hour;

    /**
     * Every label except the hour range is taken from start alone, so a period crossing midnight
     * is labelled by the day it begins.
     */
    public AggregatedAnnotationImpl(String value,
                                    String type,
                                    int count,
                                    long start,
                                    long end)
    {
        m_value = value;
        m_type = type;
        m_count = count;
        m_start = start;
        m_end = end;

        Calendar startCalendar = new GregorianCalendar(Locale.US);
        Calendar endCalendar = new GregorianCalendar(Locale.US);

        startCalendar.setTimeInMillis(start);
        endCalendar.setTimeInMillis(end);

        m_year = createYear(startCalendar);
        m_quarter = createQuarter(startCalendar);
        m_month = createMonth(startCalendar);
        m_week = createWeek(startCalendar);
        m_day = createDay(startCalendar);
        m_hour = createHour(startCalendar, endCalendar);
    }

    private String createYear(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);

        return String.valueOf(year);
    }

    private String createQuarter(Calendar calendar)
    {

        int month = calendar.get(Calendar.MONTH);
        // MONTH is zero-based, so May (4) gives 4/3+1 = 2, "Quarter 2".
        int quarter = (month / 3) + 1;

        return "Quarter " + quarter;
    }

    private String createMonth(Calendar calendar)
    {
        return calendar.getDisplayName(Calendar.MONTH,
                                       Calendar.LONG,
                                       Locale.US);

    }

    private String createWeek(Calendar calendar)
    {
        // WEEK_OF_YEAR follows US rules: weeks begin on Sunday, and week 1 is the one containing
        // January 1. Late-December dates can therefore report "Week 01".
        int week = calendar.get(Calendar.WEEK_OF_YEAR);

        return "Week " + formatNumber(week);
    }

    private String createDay(Calendar calendar)
    {
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return String.valueOf(formatNumber(day));
    }

    private String createHour(Calendar startCalendar, Calendar endCalendar)
    {
        StringBuilder builder = new StringBuilder();

        // HOUR_OF_DAY is 0 to 23, so a one-hour period starting at 13:00 gives "13-14", and one
        // ending at midnight gives "23-00".
        int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);

        builder.append(formatNumber(startHour));
        builder.append('-');
        builder.append(formatNumber(endHour));

        return builder.toString();

    }

    /**
     * Zero-pads to two digits, so 7 gives "07". The asserts limit input to 0..99; with assertions
     * disabled, larger values print with three or more digits.
     */
    private String formatNumber(int number)
    {
        assert number >= 0;
        assert number < 100;

        Formatter formatter = new Formatter();

        formatter.format("%02d", number);

        return formatter.toString();
    }

    @Override
    public String getValue()
    {
        return m_value;
    }

    @Override
    public String getType()
    {
        return m_type;
    }

    @Override
    public int getCount()
    {
        return m_count;
    }

    @Override
    public long getStartDate()
    {
        return m_start;
    }

    @Override
    public long getEndDate()
    {
        return m_end;
    }

    @Override
    public String getHour()
    {
        return m_hour;
    }

    @Override
    public String getDay()
    {
        return m_day;
    }

    @Override
    public String getWeek()
    {
        return m_week;
    }

    @Override
    public String getMonth()
    {
        return m_month;
    }

    @Override
    public String getQuarter()
    {
        return m_quarter;
    }

    @Override
    public String getYear()
    {
        return m_year;
    }

}
