package com.norberel.soulspaceyoga.Constants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.Service.AlarmReceiver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static date formatting, screen-size, hashing and reminder helpers, plus the EventBus event
 * types.
 */
public class Constants
{
    /**
     * Server dates, e.g. "2026-12-18 10:00:00".
     */
    private static final String SERVER_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Chinese weekday names, indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first).
     */
    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * Seeded from the clock, so ids also differ from those of an earlier process.
     */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger((int) (System.currentTimeMillis() % 100000000L));

    public static class UpdateCentreEvent
    {
    }

    public static class UpdateUpcomingClassEvent
    {
    }

    public static class GetProfileEvent
    {
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String todayShortDate()
    {
        return shortDateFormatWithPattern(new Date(), SHORT_DATE_PATTERN);
    }

    public static String shortDateFormatWithPattern(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Today as a title, e.g. "2026年12月18日 星期五".
     */
    public static String todayDate()
    {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.US).format(calendar.getTime()) + " 星期" + weekday(calendar);
    }

    /**
     * A class's span, e.g. "12月18日 (五) 10:00 - 11:00". An end on another day is shown in
     * full. Input that does not parse is returned as the start string.
     */
    public static String classDateTimeFormat(String start, String end)
    {
        try
        {
            Calendar startCalendar = parseToCalendar(start, SERVER_DATE_TIME_PATTERN);
            Calendar endCalendar = parseToCalendar(end, SERVER_DATE_TIME_PATTERN);

            String text = dayText(startCalendar) + " " + timeText(startCalendar) + " - ";
            if (isSameDay(startCalendar, endCalendar))
            {
                text += timeText(endCalendar);
            }
            else
            {
                text += dayText(endCalendar) + " " + timeText(endCalendar);
            }

            return text;
        }
        catch (Exception e)
        {
            return start;
        }
    }

    /**
     * A date section key (yyyy-MM-dd) as a header, e.g. "12月18日 星期五". A key that does not
     * parse is returned unchanged.
     */
    public static String adminDateSectionFormat(String key)
    {
        try
        {
            Calendar calendar = parseToCalendar(key, SHORT_DATE_PATTERN);
            return calendar.get(Calendar.MONTH) + 1 + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 星期" + weekday(calendar);
        }
        catch (Exception e)
        {
            return key;
        }
    }

    /**
     * Whole calendar days from today to the date part of startDate: 0 today, 1 tomorrow,
     * negative in the past. Long.MIN_VALUE when the date does not parse.
     */
    public static long getDaysDifferent(String startDate)
    {
        try
        {
            Calendar day = parseToCalendar(startDate, SHORT_DATE_PATTERN);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            // Rounded, so a daylight-saving hour does not shift the count.
            return Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
        }
        catch (Exception e)
        {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Screen width in px, from the system resources (no Context needed).
     */
    public static int deviceScreenWidth()
    {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 32 lower-case hex characters, like PHP's md5().
     */
    public static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
            {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public static int createNotificationID()
    {
        return NOTIFICATION_ID.incrementAndGet();
    }

    /**
     * Schedules AlarmReceiver for the day before the class, at the class's start time. Each class
     * has its own PendingIntent (request code from the schedule id). Nothing is set when that
     * moment has passed or the start date does not parse.
     */
    public static void setAlarm(Context context, YogaClass yogaClass)
    {
        if (context == null || yogaClass == null)
        {
            return;
        }

        Calendar alarmTime;
        try
        {
            alarmTime = parseToCalendar(yogaClass.startDate, SERVER_DATE_TIME_PATTERN);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        String classTime = timeText(alarmTime);
        alarmTime.add(Calendar.DAY_OF_MONTH, -1);

        if (alarmTime.getTimeInMillis() <= System.currentTimeMillis())
        {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("className", yogaClass.name);
        intent.putExtra("classTime", classTime);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(yogaClass.scheduleId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * The numeric schedule id, or its hash when it is not a number.
     */
    private static int requestCode(String scheduleId)
    {
        if (scheduleId == null)
        {
            return 0;
        }

        try
        {
            return Integer.parseInt(scheduleId.trim());
        }
        catch (NumberFormatException e)
        {
            return scheduleId.hashCode();
        }
    }

    /**
     * Strict parse; throws on null or malformed text. Trailing text (e.g. a time after the date)
     * is ignored.
     */
    private static Calendar parseToCalendar(String text, String pattern) throws ParseException
    {
        if (text == null)
        {
            throw new ParseException("null date", 0);
        }

        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(text));
        return calendar;
    }

    private static String weekday(Calendar calendar)
    {
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * e.g. "12月18日 (五)".
     */
    private static String dayText(Calendar calendar)
    {
        return calendar.get(Calendar.MONTH) + 1 + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 (" + weekday(calendar) + ")";
    }

    /**
     * e.g. "10:00".
     */
    private static String timeText(Calendar calendar)
    {
        return new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
    }

    private static boolean isSameDay(Calendar first, Calendar second)
    {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
