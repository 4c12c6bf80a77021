/*
 * Colours the text of weekend days. For each day the calendar asks about, the day is copied into
 * one reused Calendar and its weekday is checked.
 */
package com.norberel.soulspaceyoga.Decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

/**
 * Colours the text of Saturdays and Sundays.
 */
public class HighlightWeekendsDecorator implements DayViewDecorator
{
    private static final int WEEKEND_COLOR = 0xFFE57373;

    /**
     * This Calendar is reused across calls instead of being allocated per day. Each shouldDecorate
     * call overwrites it, so its value only holds between copyTo and the weekday read.
     */
    private final Calendar calendar = Calendar.getInstance();

    @Override
    public boolean shouldDecorate(CalendarDay day)
    {
        day.copyTo(calendar);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view)
    {
        view.addSpan(new ForegroundColorSpan(WEEKEND_COLOR));
    }
}
