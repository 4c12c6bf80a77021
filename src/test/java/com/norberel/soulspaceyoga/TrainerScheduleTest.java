/*
 * Drives the trainer's schedule screens in a Robolectric-run MainActivity against the in-process
 * backend, using AppRun to log in, open drawer items, post to the backend directly and settle the
 * UI. Views are found by the text they show. row walks only visible views and hands back a
 * RecyclerView's whole row. clickRow climbs to the nearest clickable ancestor, clicks it, then
 * settles. tick and roster scan the roster list from the top, half a screen per step. Expected
 * date labels come from LocalDate.now() through header and dayTime, so the assertions follow the
 * real clock.
 */
package com.norberel.soulspaceyoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norberel.soulspaceyoga.Fragment.HomeFragment;
import com.norberel.soulspaceyoga.Fragment.TrainerScheduleFragment;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The trainer's jobs, run from the drawer after the admin login: the schedule's two tabs, an
 * upcoming class's roster marked and submitted, a past class's read-only roster, and the
 * roster's error paths. Seed: the admin trains schedule 4 (tomorrow, 5 students, 1001 first with
 * booking 5002), 8 (next month, only 1001 with booking 5003), 10 (yesterday, 11 students marked)
 * and 12 (six days ago, 4 students).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TrainerScheduleTest {

    @Test
    public void scheduleListsUpcomingClassesByDateWithBadgesAndCountsAndTheHistory() {
        MainActivity activity = AppRun.startAsTrainer();
        AppRun.open(activity, R.id.nav_trainer_schedule);

        assertTrue(AppRun.top(activity, R.id.content_main) instanceof TrainerScheduleFragment);
        RecyclerView upcoming = activity.findViewById(R.id.rvUpcomingClass);
        LocalDate today = LocalDate.now();
        // Because row returns the whole list row that holds the count, texts yields every text in
        // that row in order: the date and time, the 明日 badge, the class name and the count.
        List<String> tomorrow = AppRun.texts(row(upcoming, "報名人數：5/15"));
        assertEquals(List.of(dayTime(today.plusDays(1)) + " 10:00 - 11:30", "明日", "哈達瑜伽進階班", "報名人數：5/15"), tomorrow);
        List<String> shown = AppRun.texts(upcoming);
        assertTrue(shown.contains(header(today.plusDays(1))));
        // Moving to the 1st before plusMonths keeps the month step from clamping. On the 31st, for
        // example, this goes to the 1st, then the 1st of next month, then the 10th.
        LocalDate nextMonth = today.withDayOfMonth(1).plusMonths(1).withDayOfMonth(10);
        assertEquals(List.of(dayTime(nextMonth) + " 10:00 - 11:00", "哈達瑜伽基礎班", "報名人數：1/15"),
                AppRun.texts(row(upcoming, "報名人數：1/15")));
        // The 今日！ badge on the 14/20 class is checked only before 23:58, so a run where the day
        // may change before the check skips it.
        if (LocalTime.now().isBefore(LocalTime.of(23, 58))) {
            assertTrue(AppRun.texts(row(upcoming, "報名人數：14/20")).contains("今日！"));
        }
        // Comparing the two header positions checks that upcoming groups run in ascending date
        // order.
        assertTrue(shown.indexOf(header(today.plusDays(1))) < shown.indexOf(header(nextMonth)));

        clickRow(activity.findViewById(R.id.sliding_tabs), "歷史");
        RecyclerView history = activity.findViewById(R.id.rvHistoryClass);
        assertEquals(List.of(dayTime(today.minusDays(1)) + " 19:00 - 20:00", "哈達瑜伽基礎班", "報名人數：11/15"),
                AppRun.texts(row(history, "報名人數：11/15")));
        List<String> past = AppRun.texts(history);
        // In history the newer date's header comes first, so groups run in descending date order.
        assertTrue(past.indexOf(header(today.minusDays(1))) < past.indexOf(header(today.minusDays(6))));
    }

    @Test
    public void upcomingRosterSendsEachTickForItsOwnStudentAfterScrolling() throws Exception {
        MainActivity activity = AppRun.startAsTrainer();
        // Ten more students book tomorrow's class from their phones, so the roster scrolls.
        for (int userId = 1008; userId <= 1017; userId++) {
            // Booking users 1008 to 1017 takes schedule 4 from 5/15 to 15/15, which is the text
            // the next click looks for.
            AppRun.post("class/join_class.php", "userid=" + userId + "&classscheduleid=4&centreid=1");
        }
        AppRun.open(activity, R.id.nav_trainer_schedule);
        clickRow(activity.findViewById(R.id.rvUpcomingClass), "報名人數：15/15");
        assertTrue(AppRun.texts(activity.findViewById(R.id.toolbar)).contains("提交"));
        // Passing true also asserts that every box is enabled, since an upcoming roster is
        // editable.
        Map<String, Boolean> marks = roster(activity, true);
        assertEquals(15, marks.size());
        assertFalse(marks.containsValue(true));

        for (String name : new String[] {"陳小美", "劉嘉欣", "鍾碧霞"}) {
            tick(activity, name);
        }
        clickRow(activity.findViewById(R.id.toolbar), "提交");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // The marks as the server now has them: the schedule reloaded from the drawer.
        activity.onBackPressed();
        AppRun.open(activity, R.id.nav_trainer_schedule);
        clickRow(activity.findViewById(R.id.rvUpcomingClass), "報名人數：15/15");
        marks = roster(activity, true);
        for (Map.Entry<String, Boolean> mark : marks.entrySet()) {
            boolean ticked = List.of("陳小美", "劉嘉欣", "鍾碧霞").contains(mark.getKey());
            // The student's name is the assertion message, so a failure says which row was wrong.
            assertEquals(mark.getKey(), ticked, mark.getValue());
        }
    }

    @Test
    public void pastRosterIsReadOnlyWithTheMarksGiven() {
        MainActivity activity = AppRun.startAsTrainer();
        AppRun.open(activity, R.id.nav_trainer_schedule);
        clickRow(activity.findViewById(R.id.sliding_tabs), "歷史");
        clickRow(activity.findViewById(R.id.rvHistoryClass), "報名人數：11/15");

        // The name view holds the name and nickname on two lines, while firstLine keys the map by
        // the first line only.
        assertTrue(AppRun.texts(activity.findViewById(R.id.content_main)).contains("陳小美\n暱稱：小美"));
        assertFalse(AppRun.texts(activity.findViewById(R.id.toolbar)).contains("提交"));
        // Passing false asserts that every box on a past roster is disabled.
        Map<String, Boolean> marks = roster(activity, false);
        assertEquals(11, marks.size());
        assertTrue(marks.get("陳小美") && marks.get("吳佩珊"));
        assertFalse(marks.get("鄭雅婷") || marks.get("馮綺雯") || marks.get("蔡思敏"));

        activity.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof TrainerScheduleFragment);
    }

    @Test
    public void emptyRosterSendsNothingAndARefusedSubmitShowsTheServersMessage() throws Exception {
        MainActivity activity = AppRun.startAsTrainer();
        // Cancelling booking 5003 empties schedule 8, so its row reads 0/15.
        AppRun.post("user/cancel_booking.php", "userid=1001&userclassid=5003");
        AppRun.open(activity, R.id.nav_trainer_schedule);
        clickRow(activity.findViewById(R.id.rvUpcomingClass), "報名人數：0/15");
        assertTrue(AppRun.texts(activity.findViewById(R.id.content_main)).contains("沒有學生報名"));
        // Both counters are snapshotted, so an equal count afterwards shows that submitting an
        // empty roster sent no request and showed no toast.
        int requests = AppRun.backend().requestsHandled();
        int toasts = ShadowToast.shownToastCount();
        clickRow(activity.findViewById(R.id.toolbar), "提交");
        assertEquals(requests, AppRun.backend().requestsHandled());
        assertEquals(toasts, ShadowToast.shownToastCount());

        activity.onBackPressed();
        AppRun.settle();
        clickRow(activity.findViewById(R.id.rvUpcomingClass), "報名人數：5/15");
        // The student cancels while the roster is open.
        AppRun.post("user/cancel_booking.php", "userid=1001&userclassid=5002");
        tick(activity, "陳小美");
        clickRow(activity.findViewById(R.id.toolbar), "提交");
        assertEquals("找不到此學員的預約：5002", ShadowToast.getTextOfLatestToast());
    }

    /** An error status on a submit or the schedule's tabs shows the failure; replies after leaving are dropped. */
    @Test
    public void errorStatusesShowTheFailureAndRepliesAfterLeavingAreDropped() {
        MainActivity activity = AppRun.startAsTrainer();
        String failure = activity.getString(R.string.failure);
        AppRun.open(activity, R.id.nav_trainer_schedule);
        clickRow(activity.findViewById(R.id.rvUpcomingClass), "報名人數：5/15");
        tick(activity, "陳小美");
        // An empty prefix makes every API path answer HTTP 500 from here on.
        AppRun.backend().failFrom("");
        clickRow(activity.findViewById(R.id.toolbar), "提交");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The submit menu item is fired directly, and the back press runs before any reply comes
        // back.
        AppRun.beforeAnyReply(activity, () -> toolbar.getMenu().performIdentifierAction(R.id.action_submit_attendance, 0),
                activity::onBackPressed);

        // The earlier submit already left the same failure text as the latest toast, so without
        // this reset the next assertion could pass without the schedule showing anything.
        ShadowToast.reset();
        AppRun.open(activity, R.id.nav_trainer_schedule);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // With the backend still failing, opening and leaving at once must end on HomeFragment.
        AppRun.openAndLeaveAtOnce(activity, R.id.nav_trainer_schedule);
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof HomeFragment);
    }

    /** Ticks the student's box, scrolling the roster from the top until the row shows. */
    private static void tick(MainActivity activity, String name) {
        RecyclerView roster = activity.findViewById(R.id.rvAllSchedule);
        // Starting from the top makes the search independent of any earlier scrolling.
        roster.scrollToPosition(0);
        AppRun.settle();
        while (true) {
            for (int i = 0; i < roster.getChildCount(); i++) {
                View row = roster.getChildAt(i);
                if (firstLine(row).equals(name)) {
                    row.findViewById(R.id.cbAttendance).performClick();
                    return;
                }
            }
            // Reaching the bottom without a match fails with the name instead of looping forever.
            assertTrue(name + " not on the roster", roster.canScrollVertically(1));
            // Scrolling half the height per step makes passes overlap, so no row is skipped. A
            // 1000-pixel list, for example, moves 500 pixels each time.
            roster.scrollBy(0, roster.getHeight() / 2);
            AppRun.settle();
        }
    }

    /** Each student's box, read while scrolling the roster from the top; checks their enabled state. */
    private static Map<String, Boolean> roster(MainActivity activity, boolean enabled) {
        RecyclerView roster = activity.findViewById(R.id.rvAllSchedule);
        roster.scrollToPosition(0);
        AppRun.settle();
        // Rows read twice in overlapping passes overwrite their own entry, so the size equals the
        // number of distinct names (15 or 11 in the tests). The LinkedHashMap keeps first-seen
        // order.
        Map<String, Boolean> marks = new LinkedHashMap<>();
        while (true) {
            for (int i = 0; i < roster.getChildCount(); i++) {
                CheckBox box = roster.getChildAt(i).findViewById(R.id.cbAttendance);
                assertEquals(enabled, box.isEnabled());
                marks.put(firstLine(roster.getChildAt(i)), box.isChecked());
            }
            // The loop stops only after the views at the very bottom have been read.
            if (!roster.canScrollVertically(1)) {
                return marks;
            }
            roster.scrollBy(0, roster.getHeight() / 2);
            AppRun.settle();
        }
    }

    private static String firstLine(View rosterRow) {
        // For example, "陳小美\n暱稱：小美" gives "陳小美"; a name with no line break is returned whole.
        return ((TextView) rosterRow.findViewById(R.id.tvStudentName)).getText().toString().split("\n")[0];
    }

    /** The shown view with exactly this text, or a list row containing it. */
    private static View row(View view, String text) {
        // Hidden subtrees are skipped, so text in the tab that is not shown never matches. The
        // method returns null when nothing visible matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                View found = row(child, text);
                if (found != null) {
                    // Under a RecyclerView the direct child, meaning the whole row, is returned
                    // instead of the matching TextView. Elsewhere the deepest match is passed up
                    // unchanged.
                    return view instanceof RecyclerView ? child : found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text's nearest clickable view, as a finger would. */
    private static void clickRow(View root, String text) {
        View view = row(root, text);
        // Texts inside a row are usually not clickable, so the walk climbs parents until it
        // reaches the clickable row or tab.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.settle();
    }

    private static String header(LocalDate date) {
        // Day-of-week values 1 to 7 index "一二三四五六日". A Monday, for example, gives index 0, so the
        // label is "M月d日 星期一".
        return date.getMonthValue() + "月" + date.getDayOfMonth() + "日 星期" + "一二三四五六日".charAt(date.getDayOfWeek().getValue() - 1);
    }

    private static String dayTime(LocalDate date) {
        // This is the same day label in the short form "M月d日 (一)" that starts each row's time
        // text.
        return date.getMonthValue() + "月" + date.getDayOfMonth() + "日 (" + "一二三四五六日".charAt(date.getDayOfWeek().getValue() - 1) + ")";
    }
}
