/*
 * Drives MainActivity under Robolectric on a fixed 411dp by 891dp screen, mostly as a user would:
 * each helper taps, picks or drags a shown view and then calls AppRun.settle() before anything is
 * read back. Rows, dialogs and calendar cells are found by walking the live view tree and matching
 * their texts, so checks read what is on screen rather than adapter data. Server state is changed
 * and read through AppRun.backend(), whose credit counts let each join or cancel be traced in
 * numbers. The @Before and @After pair turns real draw traversals on for each test and off again,
 * because that switch is a static setting of ShadowView shared by every test in the process.
 */
package com.norberel.soulspaceyoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norberel.soulspaceyoga.Fragment.AdsDetailFragment;
import com.norberel.soulspaceyoga.Fragment.AllActivitiesFragment;
import com.norberel.soulspaceyoga.Fragment.CategoryFragment;
import com.norberel.soulspaceyoga.Fragment.ClassFragment;
import com.norberel.soulspaceyoga.Fragment.ClassScheduleFragment;
import com.norberel.soulspaceyoga.Fragment.HomeFragment;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/**
 * The class jobs (Home, joining and the reminder, category, class calendar, all
 * activities, class detail and cancelling), run from MainActivity against the backend stand-in.
 * Every class used is one that exists at any time of day: today's classes are listed (and joinable
 * on the stand-in) all day, and the reminder and calendar checks use next month's classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ClassJobsTest {

    @Before
    public void drawFrames() {
        // The pull-to-refresh spinner and the calendar's page change finish only when frames are
        // drawn.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void homeShowsTheCentresAnnouncementAdsCategoriesAndClassesAndReloads() {
        // texts() returns every text on the top fragment's view as a list, so these contains
        // checks do not depend on where each text sits.
        MainActivity activity = AppRun.startAsStudent();
        List<String> home = AppRun.texts(screen(activity));
        assertTrue(home.contains("旺角中心：本週六下午課堂暫停一次，敬請留意。"));
        assertTrue(home.containsAll(Arrays.asList("哈達瑜伽", "空中瑜伽", "普拉提", "即日活動時間", "普拉提核心訓練")));

        // The slider shows the three ads; a page gets its image and opens the ad's detail.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.imageSlider)).getChildAt(0);
        // Child 0 of imageSlider is the ViewPager itself; its adapter count is read before any
        // page is drawn.
        assertEquals(3, pager.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso delivers in batches
        AppRun.settle();
        // Child 0 of the pager is the first laid-out page; its image is only set once the delayed
        // image delivery has been idled through.
        View page = pager.getChildAt(0);
        assertNotNull(((ImageView) page.findViewById(R.id.iv_auto_image_slider)).getDrawable());
        page.performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof AdsDetailFragment);
        // An exact list equality, so an extra, missing or reordered text on the ad detail fails
        // the check.
        assertEquals(Arrays.asList("新春優惠", "新春期間增值 20 積分即送 2 積分！", "https://studio.example/promo"),
                AppRun.texts(screen(activity)));
        // Back pops the ad detail so the row lookups that follow search Home again.
        activity.onBackPressed();
        AppRun.settle();

        // A change on the server shows after a pull to refresh.
        View pilates = row(screen(activity), "普拉提核心訓練");
        // The join only reaches the server once ok() confirms the dialog; the row must read 已參加
        // before the reset.
        tap(pilates.findViewById(R.id.joinClass));
        ok();
        assertTrue(AppRun.texts(row(screen(activity), "普拉提核心訓練")).contains("已參加"));
        // reset() puts the backend back to its seed, where this student is not in the class, so
        // the row can only return to 參加 and (3/15) if the pull really reloads; without a reload
        // the stale 已參加 would remain.
        AppRun.backend().reset();
        // pull() drags the SwipeRefreshLayout itself and then runs frames, which the refresh
        // spinner needs to finish.
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        assertTrue(AppRun.texts(row(screen(activity), "普拉提核心訓練")).containsAll(Arrays.asList("報名人數：(3/15) 候補：0", "參加")));

        // Switching centre from the menu reloads the announcement and the classes.
        menu(activity, R.id.action_centre);
        // Row 1 of the centre picker is the second centre, whose name must then appear in the
        // toolbar.
        pick(1);
        assertTrue(AppRun.texts(activity.findViewById(R.id.toolbar)).contains("銅鑼灣中心"));
        home = AppRun.texts(screen(activity));
        assertTrue(home.contains("銅鑼灣中心新增晚間冥想課，歡迎報名！"));
        // At the second centre the same class is 4 of 4 taken with one waiting, so its status
        // reads 已滿.
        assertTrue(AppRun.texts(row(screen(activity), "普拉提核心訓練")).containsAll(Arrays.asList("林美君", "報名人數：(4/4) 候補：1", "已滿")));
        // row() returns null when no shown row matches, so this proves the class listed at the
        // first centre is not listed here.
        assertNull(row(screen(activity), "空中瑜伽入門"));
    }

    @Test
    public void homeRowsOfferWhatTheirStatusAllowsAndJoinsRefreshTheProfile() {
        // assertJoin checks each row's status label and whether its join button is enabled, the
        // pair the class status decides.
        MainActivity activity = AppRun.startAsStudent();
        View screen = screen(activity);
        // Status 2 (joined) and 3 (waiting) rows are disabled.
        assertJoin(row(screen, "哈達瑜伽基礎班"), "已參加", false);
        assertJoin(row(screen, "靜觀冥想"), "等待中", false);

        // Status 1 asks to confirm the credit, joins, and the profile shows the new credit.
        assertJoin(row(screen, "普拉提核心訓練"), "參加", true);
        tap(row(screen, "普拉提核心訓練").findViewById(R.id.joinClass));
        // The dialog texts come back in view order: title, message, then the negative and positive
        // buttons.
        assertEquals(Arrays.asList("確認參加普拉提核心訓練？", "您將會被扣取3個積分", "取消", "確定"), dialogTexts());
        ok();
        assertJoin(row(screen(activity), "普拉提核心訓練"), "已參加", false);
        // Credit starts at 30 (as the error test below shows) and this join costs 3, so 30 − 3 =
        // 27 on the server.
        assertEquals(27, AppRun.backend().credit("1001"));
        // The app's cached user must match the server, so the join also refreshed the profile
        // rather than leaving it at 30.
        assertEquals(27, ((MyApplication) activity.getApplication()).user.credit);

        // Status 0 (full) offers the waiting list, which costs nothing.
        assertJoin(row(screen(activity), "空中瑜伽入門"), "已滿", true);
        tap(row(screen(activity), "空中瑜伽入門").findViewById(R.id.joinClass));
        assertEquals(Arrays.asList("確認參加空中瑜伽入門？", "您將會暫時加入候補，不會被扣取積分直到成功加入活動", "取消", "確定"), dialogTexts());
        ok();
        assertJoin(row(screen(activity), "空中瑜伽入門"), "等待中", false);
        // The class stays full at 6 of 6, and the waiting count now reads 2.
        assertTrue(AppRun.texts(row(screen(activity), "空中瑜伽入門")).contains("報名人數：(6/6) 候補：2"));
        // A waiting entry charges nothing, so credit stays at the 27 left by the earlier join.
        assertEquals(27, AppRun.backend().credit("1001"));

        // The detail from Home shows the class with nothing to cancel.
        tap(row(screen(activity), "普拉提核心訓練").findViewById(R.id.viewClassDetail));
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ClassFragment);
        // Opened from Home the title is the class name; opened from a category or from all
        // activities it is 冥想 or 活動 instead, as those tests check.
        assertEquals("普拉提核心訓練", activity.getSupportActionBar().getTitle().toString());
        assertTrue(AppRun.texts(screen(activity)).containsAll(Arrays.asList("普拉提核心訓練", "積分：3", "請自備毛巾及水。", "陳詠詩")));
        assertFalse(screen(activity).findViewById(R.id.btnCancelBooking).isShown());
        assertFalse(screen(activity).findViewById(R.id.btnCancelWaiting).isShown());
    }

    @Test
    public void joinRefusedShowsTheServersMessage() {
        // student2 has one credit and this class costs 3, so the server refuses; the toast carries
        // the server's own message text.
        MainActivity activity = AppRun.login(AppRun.start(), false, "student2", "123456");
        tap(row(screen(activity), "普拉提核心訓練").findViewById(R.id.joinClass));
        ok();
        assertEquals("積分不足，請先增值", ShadowToast.getTextOfLatestToast());
        // Nothing was taken: the refused join leaves 1 credit, and the row still reads 參加 with its
        // button enabled.
        assertEquals(1, AppRun.backend().credit("1002"));
        assertJoin(row(screen(activity), "普拉提核心訓練"), "參加", true);
    }

    @Test
    public void categoryListsItsClassesCallsTheCompanyAndOpensItsCalendar() {
        MainActivity activity = AppRun.startAsStudent();
        // openCategory scrolls Home's horizontal category grid and taps the cell whose texts
        // include the name.
        openCategory(activity, "冥想");
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof CategoryFragment);
        assertEquals("冥想", activity.getSupportActionBar().getTitle().toString());
        View screen = screen(activity);
        assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("冥想", "透過靜觀及呼吸引導，放鬆身心、減輕壓力。", "活動時間表", "致電查詢")));
        assertFalse(screen.findViewById(R.id.tvNoResult).isShown());
        // Two sessions share the name, so the time range picks the row: the 18:30 one is waited on
        // and the 20:00 one is open.
        assertJoin(row(screen, "靜觀冥想", "18:30 - 19:30"), "等待中", false);
        assertJoin(row(screen, "靜觀冥想", "20:00 - 21:00"), "參加", true);

        // The detail opens with the category as its title.
        tap(row(screen, "靜觀冥想", "20:00 - 21:00").findViewById(R.id.viewClassDetail));
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ClassFragment);
        assertEquals("冥想", activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        AppRun.settle();

        // Calling asks first, then for the permission, then dials the studio.
        tap(screen(activity).findViewById(R.id.btnPhone));
        assertEquals(Arrays.asList("聯絡號碼", "是否確認撥打聯絡號碼？", "取消", "確定"), dialogTexts());
        ok();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Confirming the dialog requests CALL_PHONE alone; Robolectric records the request instead
        // of showing a system prompt.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(request.requestedPermissions));
        // Robolectric does not answer the request by itself, so the grant is recorded and the
        // result callback is called by hand with the request's own code and permissions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.settle();
        // getNextStartedActivity returns the intent the granted call started, which must be an
        // ACTION_CALL to the studio's tel: number.
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+85223456789", call.getDataString());

        // Once the permission is turned off after a denial, a call says why and asks again.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        tap(screen(activity).findViewById(R.id.btnPhone));
        ok();
        assertEquals("撥打聯絡號碼需要電話權限", ShadowToast.getTextOfLatestToast());
        // A new PermissionsRequest object proves a second request was made, not the first one read
        // again.
        assertNotSame(request, shadow.getLastRequestedPermission());

        // The schedule button opens the class calendar for this category, titled 活動時間表.
        tap(screen(activity).findViewById(R.id.btnSchedule));
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ClassScheduleFragment);
        assertEquals("活動時間表", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void classCalendarMarksItsMonthListsATappedDayAndJoinsWithAReminder() throws Exception {
        MainActivity activity = AppRun.startAsStudent();
        openCategory(activity, "冥想");
        tap(screen(activity).findViewById(R.id.btnSchedule));

        // Opened in week mode with the shown month fetched: today (靜觀冥想 21:00) is marked.
        View calendar = screen(activity).findViewById(R.id.calendarView);
        // The week-mode height is kept to compare after the switch: month mode shows more rows of
        // days, so the view must grow.
        int weekHeight = calendar.getHeight();
        assertTrue(markedDays(activity).contains(LocalDate.now().getDayOfMonth()));
        menu(activity, R.id.action_switch_calendar);
        // frames() lets the mode change animate to its end before the height is read.
        frames();
        assertTrue(calendar.getHeight() > weekHeight);
        assertTrue(AppRun.texts(activity.findViewById(R.id.toolbar)).contains("週曆"));

        // Nine of next month's ten places are taken from other phones; the student takes the last.
        for (int userId = 1004; userId <= 1012; userId++) {
            // userid runs from 1004 to 1012 inclusive, nine joins, each posted straight to the
            // server for schedule 9 at centre 1, so the app only sees them once it loads that
            // month.
            AppRun.post("class/join_class.php", "userid=" + userId + "&classscheduleid=9&centreid=1");
        }
        LocalDate next = LocalDate.now().plusMonths(1);
        // showMonth pages forward until the calendar shows next month, whose classes are then
        // fetched and marked.
        showMonth(activity, next);
        // Only day 18 carries a dot, plus day 1 when today is the last day of a month.
        assertEquals(expectedMarks(18), markedDays(activity));
        // tapDay finds day 18's cell by counting from the cell that reads 1.
        tapDay(activity, 18);
        View session = row(screen(activity), "靜觀冥想");
        // 9 of 10 places taken, all from the nine posted joins.
        assertTrue(AppRun.texts(session).contains("報名人數：(9/10) 候補：0"));
        tap(session.findViewById(R.id.joinClass));
        ok();
        // The row is looked up again after the join so the checks read whatever row is shown now,
        // not the view tapped before.
        session = row(screen(activity), "靜觀冥想");
        assertTrue(AppRun.texts(session).contains("報名人數：(10/10) 候補：0"));
        assertJoin(session, "已參加", false);

        // The reminder fires the day before, at the class's time, and names the class and time.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm returns the alarm the join set for this class.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The class is on the 18th of next month at 20:00, so the reminder is due on the 17th of
        // that month at 20:00 in the system zone, compared as epoch milliseconds.
        long dayBefore = next.withDayOfMonth(17).atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(dayBefore, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // send() fires the alarm's PendingIntent as the system would; idling the main looper then
        // runs what it delivers, which posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, whose text names the class time and the class.
        assertEquals(1, shown.size());
        assertEquals("提提您～預約了明天20:00的靜觀冥想，請提早10分鐘簽到！", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The category underneath still offers it; the server refuses a second join.
        activity.onBackPressed();
        AppRun.settle();
        // The category list underneath still offers 參加 for the 20:00 session, so a second join
        // reaches the server, which refuses it with its own message.
        tap(row(screen(activity), "靜觀冥想", "20:00 - 21:00").findViewById(R.id.joinClass));
        ok();
        assertEquals("你已報名此課堂", ShadowToast.getTextOfLatestToast());
        // 30 before the join and 29 after it, so this class cost 1; the refused second join took
        // nothing.
        assertEquals(29, AppRun.backend().credit("1001"));
    }

    @Test
    public void allActivitiesMarksDaysListsADaySwitchesCentreAndJoins() {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_all_activities);
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof AllActivitiesFragment);
        // Today has classes at the first centre, so today's day number carries a dot.
        assertTrue(markedDays(activity).contains(LocalDate.now().getDayOfMonth()));

        // Switching centre with no day tapped lists today's classes there; joining one reloads it.
        menu(activity, R.id.action_switch_centre);
        pick(1);
        // With no day tapped, the list after the centre switch is today's classes at the second
        // centre.
        tap(row(screen(activity), "哈達瑜伽基礎班").findViewById(R.id.joinClass));
        ok();
        assertJoin(row(screen(activity), "哈達瑜伽基礎班"), "已參加", false);
        // 30 − 1 = 29: this join took one credit.
        assertEquals(29, AppRun.backend().credit("1001"));

        menu(activity, R.id.action_switch_centre);
        // Back to the first centre, index 0, before paging to next month.
        pick(0);
        LocalDate next = LocalDate.now().plusMonths(1);
        showMonth(activity, next);
        // Days 10 and 18 hold next month's classes at this centre.
        assertEquals(expectedMarks(10, 18), markedDays(activity));
        tapDay(activity, 10);
        // The day-10 class is the seeded next-month booking, so it already reads 已參加.
        assertJoin(row(screen(activity), "哈達瑜伽基礎班"), "已參加", false);
        tapDay(activity, 18);
        assertJoin(row(screen(activity), "靜觀冥想"), "參加", true);
        tap(row(screen(activity), "靜觀冥想").findViewById(R.id.viewClassDetail));
        // Opened from this screen the detail is titled 活動.
        assertEquals("活動", activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        AppRun.settle();
        // The row is looked up again after coming back, since the detail had replaced the list
        // while open.
        tap(row(screen(activity), "靜觀冥想").findViewById(R.id.joinClass));
        ok();
        assertJoin(row(screen(activity), "靜觀冥想"), "已參加", false);

        // Once this screen is replaced, opening and closing a detail elsewhere still works.
        AppRun.open(activity, R.id.nav_home);
        tap(row(screen(activity), "普拉提核心訓練").findViewById(R.id.viewClassDetail));
        activity.onBackPressed();
        AppRun.settle();
        // After back, Home is on top again rather than the replaced activities screen.
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof HomeFragment);
    }

    @Test
    public void classDetailCancelsABookingAndAWaitingEntry() {
        MainActivity activity = AppRun.startAsStudent();
        // The detail is reached from My schedule's upcoming list, where a booking brings a cancel
        // button.
        AppRun.open(activity, R.id.nav_my_schedule);
        View upcoming = screen(activity).findViewById(R.id.rvUpcomingClass);
        tap(row(upcoming, "哈達瑜伽進階班").findViewById(R.id.viewClassDetail));
        // A booking shows only the booking cancel, never the waiting one.
        assertFalse(screen(activity).findViewById(R.id.btnCancelWaiting).isShown());
        tap(screen(activity).findViewById(R.id.btnCancelBooking));
        assertEquals(Arrays.asList("確認取消預約哈達瑜伽進階班？", "取消", "確定"), dialogTexts());
        ok();
        // Cancelling refunds 2: 30 + 2 = 32, on the server and in the app's cached user.
        assertEquals(32, AppRun.backend().credit("1001"));
        assertEquals(32, ((MyApplication) activity.getApplication()).user.credit);
        // screen() must be My schedule again here, since only it holds rvUpcomingClass; the
        // cancelled row is gone from that list.
        assertNull(row(screen(activity).findViewById(R.id.rvUpcomingClass), "哈達瑜伽進階班"));

        ((TabLayout) screen(activity).findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        AppRun.settle();
        View waiting = screen(activity).findViewById(R.id.rvWaitingClass);
        tap(row(waiting, "靜觀冥想", "18:30 - 19:30").findViewById(R.id.viewClassDetail));
        assertFalse(screen(activity).findViewById(R.id.btnCancelBooking).isShown());
        tap(screen(activity).findViewById(R.id.btnCancelWaiting));
        assertEquals(Arrays.asList("確認取消候補靜觀冥想？", "取消", "確定"), dialogTexts());
        ok();
        assertNull(row(screen(activity).findViewById(R.id.rvWaitingClass), "靜觀冥想", "18:30 - 19:30"));
        // Cancelling a waiting entry leaves credit at 32, since waiting never charged anything.
        assertEquals(32, AppRun.backend().credit("1001"));
    }

    /**
     * Error statuses on the class screens change nothing and show the failure where it has a place;
     * replies after leaving are dropped.
     */
    @Test
    public void classScreensSurviveServerErrorsAndRepliesAfterLeaving() {
        MainActivity activity = AppRun.startAsStudent();
        // failure is the app's own string resource, compared with each toast below.
        String failure = activity.getString(R.string.failure);
        // With joins failing, neither the paid join nor the waiting-list join changes the row or
        // the credit.
        AppRun.backend().failFrom("class/join");
        tap(row(screen(activity), "普拉提核心訓練").findViewById(R.id.joinClass));
        ok();
        assertJoin(row(screen(activity), "普拉提核心訓練"), "參加", true);
        tap(row(screen(activity), "空中瑜伽入門").findViewById(R.id.joinClass));
        ok();
        assertJoin(row(screen(activity), "空中瑜伽入門"), "已滿", true);
        // Credit is still the starting 30.
        assertEquals(30, AppRun.backend().credit("1001"));

        AppRun.backend().failFrom("class/get_class_upcoming");
        // The category loads its upcoming classes as it opens, so the failure toast shows at once.
        openCategory(activity, "冥想");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // ShadowToast.reset() clears the recorded toasts, so the next assertion can only pass on a
        // new failure toast.
        ShadowToast.reset();
        AppRun.backend().failFrom("class/get_class_monthly");
        tap(screen(activity).findViewById(R.id.btnSchedule));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        AppRun.backend().failFrom("class/get_all_activities_monthly");
        AppRun.open(activity, R.id.nav_all_activities);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        AppRun.backend().failFrom("class/join");
        menu(activity, R.id.action_switch_centre);
        // The second centre lists today's classes there, the rows the failing join is then tried
        // on.
        pick(1);
        ShadowToast.reset();
        tap(row(screen(activity), "哈達瑜伽基礎班").findViewById(R.id.joinClass));
        ok();
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertJoin(row(screen(activity), "哈達瑜伽基礎班"), "參加", true);

        // Replies that arrive after the user has left Home, or a category, are dropped.
        AppRun.backend().failFrom(null);
        // Opening Home and leaving it at once must not be disturbed by Home's late reply.
        AppRun.openAndLeaveAtOnce(activity, R.id.nav_home);
        AppRun.backend().failFrom("class/get_class_upcoming");
        // The cell is found first, so both the click and the back happen inside beforeAnyReply
        // with the category's reply still pending.
        View category = category(activity, "冥想");
        AppRun.beforeAnyReply(activity, category::performClick, activity::onBackPressed);
        // Home is on top again: the category's late error neither navigated nor crashed the
        // screen.
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof HomeFragment);
    }

    // ---------------------------------------------------------------- helpers

    private static View screen(MainActivity activity) {
        // The view of whatever fragment is on top of content_main, so each lookup is scoped to the
        // current screen.
        return AppRun.top(activity, R.id.content_main).getView();
    }

    /** The shown list row of the class with this name whose texts contain all the given parts. */
    private static View row(View root, String name, String... parts) {
        // Hidden subtrees are skipped whole, so rows on a hidden tab never match and null means no
        // shown row has the name.
        if (!root.isShown()) {
            return null;
        }
        TextView className = root.findViewById(R.id.tvClassName);
        // Only a direct child of a RecyclerView counts as a row, so a detail header using the same
        // tvClassName id never matches; contentEquals compares the CharSequence without converting
        // it.
        if (root.getParent() instanceof RecyclerView && className != null && name.contentEquals(className.getText())) {
            // The row's texts are joined by List.toString, so each part only has to appear as a
            // substring somewhere in the row, such as a time range inside a time field.
            String texts = AppRun.texts(root).toString();
            boolean all = true;
            for (String part : parts) {
                // With no parts, all stays true and the first row with the name is taken.
                all &= texts.contains(part);
            }
            if (all) {
                return root;
            }
        }
        // The search is depth-first in child order, so the first matching row in the tree is
        // returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), name, parts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertJoin(View row, String label, boolean enabled) {
        assertEquals(label, ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(enabled, row.findViewById(R.id.joinClass).isEnabled());
    }

    /** A user's tap: a disabled view takes none. */
    private static void tap(View view) {
        // Fails the test rather than clicking a view a finger could not reach; performClick on a
        // disabled view would still run its listener.
        assertTrue("tapped a hidden or disabled view", view.isShown() && view.isEnabled());
        view.performClick();
        AppRun.settle();
    }

    private static List<String> dialogTexts() {
        // The latest dialog must still be showing, so the texts of one already dismissed are never
        // read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return AppRun.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Presses the positive button of the latest AlertDialog, the confirm every join, cancel and
     * call goes through.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    /**
     * Runs the toolbar menu item as if tapped, without opening the overflow.
     */
    private static void menu(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        AppRun.settle();
    }

    /** Picks a row of the centre picker. */
    private static void pick(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row's view is made from the adapter rather than taken from the list's children, so
        // the pick works whether or not the list has laid out.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        AppRun.settle();
    }

    /** Drags down from the top of the list, as a pull to refresh. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down at y 50 near the top, then moves every 50 px from 100 to 1500 (29 moves), each
        // stamped y ms after the down, and up after 1600 ms: a 1450 px drag down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 100; y <= 1500; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, 1500, 0));
        // The frames let the refresh spinner finish and the reload land before rows are read.
        frames();
    }

    private static void frames() {
        // Ten steps of 100 ms advance the main looper by one second in all, running the animations
        // and frame callbacks due in that time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppRun.settle();
    }

    private static void openCategory(MainActivity activity, String name) {
        tap(category(activity, name));
    }

    /** Home's grid cell of the category. */
    private static View category(MainActivity activity, String name) {
        HorizontalGridView grid = activity.findViewById(R.id.hgvCategory);
        // Scrolls to the last cell first; only cells attached as children are searched, so a
        // category not laid out after that scroll is not found.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        AppRun.settle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** The calendar's shown day cells, in order. */
    private static List<TextView> days(MainActivity activity) {
        List<TextView> days = new ArrayList<>();
        android.graphics.Rect shown = new android.graphics.Rect();
        for (View day : views(screen(activity).findViewById(R.id.calendarView), "DayView", new ArrayList<>())) {
            // A cell counts only when its whole width is on screen, which drops cells of a
            // calendar page not fully in view.
            if (day.isShown() && day.getGlobalVisibleRect(shown) && shown.width() == day.getWidth()) {
                days.add((TextView) day);
            }
        }
        return days;
    }

    /** The views under root whose class has this simple name (the calendar's are not public). */
    private static List<View> views(View root, String simpleName, List<View> found) {
        if (root.getClass().getSimpleName().equals(simpleName)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), simpleName, found);
            }
        }
        return found;
    }

    /** The days of the shown month that carry the class dot. */
    private static Set<Integer> markedDays(MainActivity activity) {
        Set<Integer> marked = new TreeSet<>();
        for (TextView day : days(activity)) {
            CharSequence text = day.getText();
            // A day is marked when any DotSpan lies in its text; the text is the day number, so
            // parseInt gives the day.
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DotSpan.class).length > 0) {
                marked.add(Integer.parseInt(text.toString()));
            }
        }
        return marked;
    }

    /** Next month's marked days; tomorrow's classes fall in it when today is a month's last day. */
    private static Set<Integer> expectedMarks(Integer... days) {
        Set<Integer> marks = new TreeSet<>(Arrays.asList(days));
        // For example, on the 31st tomorrow is the 1st, which lies in next month, so day 1 is
        // expected too.
        if (LocalDate.now().plusDays(1).getDayOfMonth() == 1) {
            marks.add(1);
        }
        return marks;
    }

    private static void showMonth(MainActivity activity, LocalDate month) {
        MaterialCalendarView calendar = screen(activity).findViewById(R.id.calendarView);
        // At most three forward pages; next month is one page away, so needing more means the
        // arrow did not move the calendar.
        for (int i = 0; i < 3; i++) {
            CalendarDay shown = calendar.getCurrentDate();
            // CalendarDay's getMonth() counts from 0 here, hence the + 1 against LocalDate's
            // 1-based month.
            if (shown.getYear() == month.getYear() && shown.getMonth() + 1 == month.getMonthValue()) {
                return;
            }
            // Of the two arrow buttons found in tree order, index 1 is taken as the forward one.
            tap(views(calendar, "DirectionButton", new ArrayList<>()).get(1));
            frames();
        }
        throw new AssertionError("month not shown: " + month);
    }

    private static void tapDay(MainActivity activity, int dayOfMonth) {
        List<TextView> days = days(activity);
        int first = 0;
        // Walks to the first cell reading 1, the month's first day; cells before it belong to the
        // previous month, so with first at 3 day 18 is cell 3 + 18 − 1 = 20.
        while (!days.get(first).getText().toString().equals("1")) {
            first++;
        }
        tap(days.get(first + dayOfMonth - 1));
    }
}
