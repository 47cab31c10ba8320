/*
 * An annotation value and type with a count, a start-to-end time span and labels for the calendar
 * periods.
 */
package com.seldevia.cis.bam;

public interface AggregatedAnnotation
{
    String getValue();

    String getType();

    int getCount();

    long getStartDate();

    long getEndDate();

    String getHour();

    String getDay();

    String getWeek();

    String getMonth();

    String getQuarter();

    String getYear();
}
