/*
 * Drives the drawer's My schedule and mall screens under Robolectric and checks what a student
 * sees and what the backend records. Tabs are reached by moving the top screen's ViewPager and
 * found among its child fragments; rows are found by view id and the text they show. Schedule data
 * is grown with copySchedule so a day has four rows and offers show all, credit is read from
 * AppRun.backend() to trace purchases and cancels, and the QR image is decoded with ZXing to check
 * the booking id it holds. Error and late-reply tests turn backend failures on and off around
 * single steps.
 */
package com.norberel.soulspaceyoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norberel.soulspaceyoga.Fragment.ClassFragment;
import com.norberel.soulspaceyoga.Fragment.CollectedTabFragment;
import com.norberel.soulspaceyoga.Fragment.HistoryTabFragment;
import com.norberel.soulspaceyoga.Fragment.HomeFragment;
import com.norberel.soulspaceyoga.Fragment.ProductTabFragment;
import com.norberel.soulspaceyoga.Fragment.ShowAllFragment;
import com.norberel.soulspaceyoga.Fragment.UncollectedTabFragment;
import com.norberel.soulspaceyoga.Fragment.UpcomingTabFragment;
import com.norberel.soulspaceyoga.Fragment.WaitingTabFragment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My schedule (tabs, show all, class detail), the class QR code and the mall, run from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MyScheduleAndMallTest {

    // ------------------------------------------------------------------ my schedule

    @Test
    public void myScheduleListsTabsFollowsTheCentreAndOffersACancelFromARow() {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_my_schedule);
        assertEquals("我的時間表", activity.getSupportActionBar().getTitle().toString());

        assertTrue(texts(tab(activity, UpcomingTabFragment.class)).contains("哈達瑜伽進階班"));
        // Paging to 2 and then 1 keeps pages 0, 1 and 2 among the child fragments, so tab() finds
        // each one.
        page(activity, 2);
        assertTrue(texts(tab(activity, WaitingTabFragment.class)).contains("靜觀冥想"));
        page(activity, 1);
        assertTrue(texts(tab(activity, HistoryTabFragment.class)).contains("空中瑜伽入門"));

        // Centre 2 (picked with all three tabs alive): its own booking, and no waiting entry.
        pickCentre(activity, 1);
        assertTrue(AppRun.texts(activity.findViewById(R.id.toolbar)).contains("銅鑼灣中心"));
        // names() keeps row order, so this says the second centre has exactly one upcoming
        // booking.
        assertEquals(List.of("空中瑜伽入門"), names(tab(activity, UpcomingTabFragment.class)));
        // The waiting tab shows 沒有記錄 since this centre has no waiting entry.
        assertTrue(texts(tab(activity, WaitingTabFragment.class)).contains("沒有記錄"));
        // Back to the first centre before the row checks below.
        pickCentre(activity, 0);

        // A row opens its class, which offers to cancel the waiting entry or the booking.
        page(activity, 2);
        // row() finds the viewClassDetail view showing this name; clicking it opens the class
        // detail.
        row(tab(activity, WaitingTabFragment.class).getView(), "靜觀冥想").performClick();
        AppRun.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancelWaiting).getVisibility());
        // back() leaves the detail for My schedule again.
        back(activity);
        page(activity, 0);

        // Declining the dialog keeps the booking.
        row(tab(activity, UpcomingTabFragment.class).getView(), "哈達瑜伽進階班").performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ClassFragment);
        activity.findViewById(R.id.btnCancelBooking).performClick();
        // The negative button only closes the dialog: the detail stays on top and credit stays at
        // 30.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ClassFragment);
        assertEquals(30, AppRun.backend().credit("1001"));
    }

    @Test
    public void badgesFollowTheDayDifferenceAndTheAttendance() {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_my_schedule);

        // rows() lists viewClassDetail views in tree order, which is list order.
        List<View> upcoming = rows(tab(activity, UpcomingTabFragment.class).getView());
        // Tomorrow's booking carries the 明天 badge.
        assertEquals("明天", badge(row(tab(activity, UpcomingTabFragment.class).getView(), "哈達瑜伽進階班")));
        assertNull(badge(upcoming.get(upcoming.size() - 1))); // next month
        if (upcoming.size() == 3) { // today's 22:30 class, listed until it ends at 23:59
            assertEquals("今日！", badge(upcoming.get(0)));
        }

        page(activity, 1);
        View history = tab(activity, HistoryTabFragment.class).getView();
        // History badges follow attendance: 出席 for attended, 缺席 for absent.
        assertEquals("出席", badge(row(history, "哈達瑜伽基礎班")));
        assertEquals("缺席", badge(row(history, "空中瑜伽入門")));
        assertNull(badge(row(history, "哈達瑜伽進階班"))); // not yet marked
    }

    @Test
    public void anEmptyScheduleOffersToExploreClasses() {
        // student2 has no bookings, so the upcoming tab shows its explore view instead of rows.
        MainActivity activity = AppRun.login(AppRun.start(), false, "student2", "123456");
        AppRun.open(activity, R.id.nav_my_schedule);

        View explore = tab(activity, UpcomingTabFragment.class).getView().findViewById(R.id.viewExploreClass);
        assertEquals(View.VISIBLE, explore.getVisibility());
        // The explore button leads back to Home.
        explore.findViewById(R.id.btnExploreClass).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof HomeFragment);
    }

    /** Each tab's "show all" (types 1, 2, 3) lists that day's classes, titled by the section. */
    @Test
    public void showAllListsTheSectionsClassesForEachType() throws Exception {
        MainActivity activity = AppRun.startAsStudent();
        for (int i = 0; i < 3; i++) { // four of tomorrow's bookings and waiting entries, and of yesterday's classes
            // Each pass adds one more copy of schedules 4, 5 and 10; three passes plus the seeded
            // entry make four rows per section, the count showAll asserts.
            AppRun.backend().copySchedule(4);
            AppRun.backend().copySchedule(5);
            AppRun.backend().copySchedule(10);
        }
        AppRun.open(activity, R.id.nav_my_schedule);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // getDayOfWeek().getValue() is 1 for Monday through 7 for Sunday, so value − 1 indexes 一
        // to 日; a Wednesday gives 3 − 1 = 2, which is 三.
        String tomorrowTitle = tomorrow.getMonthValue() + "月" + tomorrow.getDayOfMonth() + "日 星期"
                + "一二三四五六日".charAt(tomorrow.getDayOfWeek().getValue() - 1);

        // Type 1: bookings, with the day badge; a row offers to cancel.
        View list = showAll(activity, 0, UpcomingTabFragment.class, tomorrowTitle);
        // Show all's day badge reads 明日, not the tab's 明天.
        assertEquals(List.of("明日", "明日", "明日", "明日"), badges(list));
        rows(list).get(0).performClick();
        AppRun.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancelBooking).getVisibility());
        // Two backs: out of the class detail, then out of show all.
        back(activity);
        back(activity);

        // Type 2: history, keyed by the raw date, with the attendance badge.
        list = showAll(activity, 1, HistoryTabFragment.class, LocalDate.now().minusDays(1).toString());
        assertEquals(List.of("出席", "出席", "出席", "出席"), badges(list));
        // History rows must not show the count line in its (0/0) form.
        assertFalse(AppRun.texts(list).contains("報名人數：(0/0) 候補：0"));
        back(activity);

        // Type 3: waiting entries, no badge; a row cancels its entry, and a refresh drops it.
        list = showAll(activity, 2, WaitingTabFragment.class, tomorrowTitle);
        assertEquals(List.of(), badges(list));
        // Waiting rows show the class full at 8 of 8 with 2 waiting.
        assertTrue(AppRun.texts(list).contains("報名人數：(8/8) 候補：2"));
        rows(list).get(0).performClick();
        AppRun.settle();
        activity.findViewById(R.id.btnCancelWaiting).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the cancel returns to ShowAllFragment, not to the schedule tabs.
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ShowAllFragment);
        // refresh() runs the layout's listener directly, and the reloaded list has one row fewer:
        // 4 − 1 = 3.
        refresh(AppRun.top(activity, R.id.content_main).getView());
        assertEquals(3, rows(list).size());
    }

    // ------------------------------------------------------------------ class QR

    @Test
    public void theQrButtonShowsThatBookingsCode() throws Exception {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_my_schedule);
        List<View> rows = rows(tab(activity, UpcomingTabFragment.class).getView());

        // The seed's upcoming bookings at centre 1 are 5001 (today), 5002 (tomorrow), 5003 (next month).
        ((ViewGroup) rows.get(rows.size() - 1).getParent()).findViewById(R.id.btnQR).performClick();
        // Robolectric records the started intent rather than launching it, so ClassQRActivity is
        // built from that intent by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertFalse(intent.hasFileDescriptors()); // else Android refuses to start it
        // setup() takes the activity through create, start and resume, so the code image is set
        // before it is read.
        ClassQRActivity qr = Robolectric.buildActivity(ClassQRActivity.class, intent).setup().get();

        assertEquals("哈達瑜伽基礎班", ((TextView) qr.findViewById(R.id.tvClassName)).getText().toString());
        // Decoding the shown image must give back the booking id, 5003.
        assertEquals("5003", decode(qr.findViewById(R.id.ivQRCode)));
    }

    // ------------------------------------------------------------------ mall

    @Test
    public void mallBuysAChosenVariantWhichThenAwaitsCollection() {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_mall);
        // tapRow clicks the first visible row of that id whose texts include the name.
        tapRow(activity, R.id.viewProductCategory, "瑜伽服飾");
        tapRow(activity, R.id.viewProduct, "透氣瑜伽褲");
        View detail = AppRun.top(activity, R.id.content_main).getView();
        assertEquals("透氣瑜伽褲", activity.getSupportActionBar().getTitle().toString());
        // The first variant: 8 credits with 5 in stock.
        assertTrue(AppRun.texts(detail).containsAll(List.of("SKU: YP-BK-S", "需要積分: 8", "庫存: 5", "購買")));

        // Position 1 of each spinner picks black M and quantity 2, so the needed credit reads 16
        // and the stock 3.
        choose(detail, R.id.sp_selection, 1);
        choose(detail, R.id.sp_quantity, 1);
        assertTrue(AppRun.texts(detail).containsAll(List.of("黑色 - M", "SKU: YP-BK-M", "需要積分: 16", "庫存: 3")));
        // Coming back to the app loads the variants again; what the spinners show is still what is bought.
        AppRun.pauseAndResume();
        assertTrue(AppRun.texts(detail).containsAll(List.of("黑色 - M", "SKU: YP-BK-M", "需要積分: 16", "庫存: 3")));

        detail.findViewById(R.id.btn_purchase).performClick();
        AppRun.settle();
        // The success dialog names the 16 credits taken and the item to collect.
        List<String> shown = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.contains("購買成功！已扣除 16 積分。請到中心領取 透氣瑜伽褲。"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // 30 − 16 = 14 on the server.
        assertEquals(14, AppRun.backend().credit("1001"));

        // Two backs: out of the product detail, then out of the product list.
        back(activity);
        back(activity);
        AppRun.open(activity, R.id.nav_mall);
        // Page 1 of the mall holds the uncollected purchases.
        page(activity, 1);
        List<String> uncollected = purchases(tab(activity, UncollectedTabFragment.class));
        // The new purchase is listed first, with its variant and quantity among its texts.
        assertEquals("透氣瑜伽褲", uncollected.get(0));
        assertTrue(uncollected.containsAll(List.of("顏色: 黑色 - 尺碼/大小: M", "數量: 2")));
    }

    /** 預購 follows the stock; a purchase the server refuses for credit shows nothing and changes nothing. */
    @Test
    public void aPreorderItemShowsPreorderAndAPurchaseRefusedForCreditChangesNothing() {
        MainActivity activity = AppRun.login(AppRun.start(), false, "student2", "123456");
        AppRun.open(activity, R.id.nav_mall);
        tapRow(activity, R.id.viewProductCategory, "瑜伽服飾");
        tapRow(activity, R.id.viewProduct, "輕柔瑜伽上衣");
        View detail = AppRun.top(activity, R.id.content_main).getView();
        // Stock 0 turns the purchase button into 預購.
        assertTrue(AppRun.texts(detail).containsAll(List.of("庫存: 0", "預購")));

        // The latest dialog before the tap; it is still the latest afterwards, so no success
        // dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.btn_purchase).performClick(); // 6 credits; student2 has 1
        AppRun.settle();
        assertSame(before, ShadowDialog.getLatestDialog());
        // student2's single credit is untouched.
        assertEquals(1, AppRun.backend().credit("1002"));

        back(activity);
        back(activity);
        AppRun.open(activity, R.id.nav_mall);
        page(activity, 1);
        // The refused purchase added nothing to student2's uncollected list.
        assertEquals(List.of(), purchases(tab(activity, UncollectedTabFragment.class)));
    }

    /** Uncollected and collected purchases of the selected centre; the menu switches the centre's products. */
    @Test
    public void purchaseTabsSplitByCollectionAndCentre() {
        MainActivity activity = AppRun.startAsStudent();
        AppRun.open(activity, R.id.nav_mall);
        // With the pager on page 2 both the uncollected and the collected tab are among the child
        // fragments.
        page(activity, 2);
        // At the first centre: two uncollected purchases and one collected.
        assertEquals(List.of("輕柔瑜伽上衣", "透氣瑜伽褲"), productNames(tab(activity, UncollectedTabFragment.class)));
        assertEquals(List.of("天然橡膠瑜伽墊"), productNames(tab(activity, CollectedTabFragment.class)));

        // The second centre's products and purchases are shown from here on.
        pickCentre(activity, 1);
        page(activity, 0);
        tapRow(activity, R.id.viewProductCategory, "瑜伽用品");
        assertFalse(AppRun.texts(AppRun.top(activity, R.id.content_main).getView()).contains("瑜伽磚")); // centre 1 only
        back(activity);

        AppRun.open(activity, R.id.nav_mall);
        page(activity, 2);
        // At the second centre each tab lists that centre's own purchases.
        assertEquals(List.of("透氣瑜伽褲"), productNames(tab(activity, UncollectedTabFragment.class)));
        assertEquals(List.of("椰子水"), productNames(tab(activity, CollectedTabFragment.class)));
    }

    // ------------------------------------------------------------------ server errors

    /** An error status on a schedule tab, a "show all", a mall screen or the purchase history shows the failure. */
    @Test
    public void errorStatusesShowTheFailureOnTheScheduleAndMallScreens() {
        MainActivity activity = AppRun.startAsStudent();
        String failure = activity.getString(R.string.failure);
        for (int i = 0; i < 3; i++) { // four of tomorrow's bookings, so the upcoming tab offers "show all"
            AppRun.backend().copySchedule(4);
        }
        AppRun.open(activity, R.id.nav_my_schedule);
        // Visiting pages 2 and 1 keeps all three schedule tabs alive, so the centre switch reloads
        // each of them.
        page(activity, 2);
        page(activity, 1);
        AppRun.backend().failFrom("");
        pickCentre(activity, 1); // all three tabs load again
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        page(activity, 0);
        ShadowToast.reset();
        // Show all loads its own list, which fails as well.
        tab(activity, UpcomingTabFragment.class).getView().findViewById(R.id.tvSectionShowAllFooter).performClick();
        AppRun.settle();
        assertEquals(failure, ShadowToast.getTextOfLatestToast());

        AppRun.backend().failFrom(null);
        AppRun.open(activity, R.id.nav_mall);
        AppRun.backend().failFrom("product/get_all_products");
        ShadowToast.reset();
        // Opening the category loads its product list, whose failure shows as a toast.
        tapRow(activity, R.id.viewProductCategory, "瑜伽服飾");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // Back to the category list before trying again with loads working.
        back(activity);
        AppRun.backend().failFrom(null);
        tapRow(activity, R.id.viewProductCategory, "瑜伽服飾");
        tapRow(activity, R.id.viewProduct, "透氣瑜伽褲");
        AppRun.backend().failFrom("");
        ShadowToast.reset();
        AppRun.pauseAndResume(); // the variants load again
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The failed purchase leaves credit at the starting 30.
        activity.findViewById(R.id.btn_purchase).performClick();
        AppRun.settle();
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertEquals(30, AppRun.backend().credit("1001"));

        // Each drawer entry loads as it opens, so each shows the failure toast.
        for (int id : new int[] {R.id.nav_mall, R.id.nav_mall_history}) {
            ShadowToast.reset();
            AppRun.open(activity, id);
            assertEquals(failure, ShadowToast.getTextOfLatestToast());
        }
        AppRun.open(activity, R.id.nav_mall);
        ShadowToast.reset();
        // Paging to 2 loads the purchase tabs, whose failure shows.
        page(activity, 2);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
    }

    /** Replies that arrive after the user has left a schedule or mall screen are dropped. */
    @Test
    public void repliesAfterTheUserHasLeftTheScheduleOrTheMallAreDropped() {
        MainActivity activity = AppRun.startAsStudent();
        for (int i = 0; i < 3; i++) {
            AppRun.backend().copySchedule(4);
        }
        AppRun.open(activity, R.id.nav_my_schedule);
        page(activity, 2);
        page(activity, 1);
        page(activity, 0);
        AppRun.backend().failFrom("");
        View footer = tab(activity, UpcomingTabFragment.class).getView().findViewById(R.id.tvSectionShowAllFooter);
        // The show all click and the back both run before any reply arrives; the late reply must
        // not disturb the schedule shown after.
        AppRun.beforeAnyReply(activity, footer::performClick, activity::onBackPressed);
        AppRun.backend().failFrom(null);
        page(activity, 1);
        AppRun.backend().failFrom("");
        // Three steps run before any reply: open the centre menu, pick the second centre so the
        // tabs reload, then leave for Home.
        AppRun.beforeAnyReply(activity, () -> shadowOf(activity).clickMenuItem(R.id.action_centre), () -> {
            ListView centres = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            centres.performItemClick(centres.getAdapter().getView(1, null, centres), 1, 1); // all three tabs load again
        }, () -> activity.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0));
        // Each of the three screens is opened and left at once while replies fail.
        AppRun.openAndLeaveAtOnce(activity, R.id.nav_my_schedule, R.id.nav_mall, R.id.nav_mall_history);

        AppRun.backend().failFrom(null);
        AppRun.open(activity, R.id.nav_mall);
        View mall = AppRun.top(activity, R.id.content_main).getView();
        AppRun.backend().failFrom("");
        // Paging the mall to 2 starts its purchase loads, and Home is opened before they reply.
        AppRun.beforeAnyReply(activity, () -> ((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(2),
                () -> activity.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0));
        AppRun.backend().failFrom(null);
        AppRun.open(activity, R.id.nav_mall);
        // The category row is taken before the failing click so the same view can be clicked again
        // below once replies work.
        View category = row(AppRun.top(activity, R.id.content_main).getView(), R.id.viewProductCategory, "瑜伽服飾");
        AppRun.backend().failFrom("");
        AppRun.beforeAnyReply(activity, category::performClick, activity::onBackPressed);
        AppRun.backend().failFrom(null);
        category.performClick();
        AppRun.settle();
        View product = row(AppRun.top(activity, R.id.content_main).getView(), R.id.viewProduct, "透氣瑜伽褲");
        AppRun.backend().failFrom("");
        AppRun.beforeAnyReply(activity, product::performClick, activity::onBackPressed);
        // After backing out of the pending product load, the product list screen is on top again.
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ProductTabFragment);
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        // Tabs are child fragments of the top fragment; the first of the wanted type is returned,
        // and none fails the test.
        for (Fragment f : AppRun.top(activity, R.id.content_main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> texts(Fragment fragment) {
        return AppRun.texts(fragment.getView());
    }

    /**
     * Moves the top screen's pager to the page at this index, as a finished swipe would.
     */
    private static void page(MainActivity activity, int index) {
        ((ViewPager) AppRun.top(activity, R.id.content_main).getView().findViewById(R.id.pager)).setCurrentItem(index);
        AppRun.settle();
    }

    private static void back(MainActivity activity) {
        // Goes through the OnBackPressedDispatcher, so any registered back callbacks run before
        // the default back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRun.settle();
    }

    private static void pickCentre(MainActivity activity, int index) {
        // Opens the centre dialog from the toolbar menu; ShadowListView's performItemClick then
        // picks the row by position.
        shadowOf(activity).clickMenuItem(R.id.action_centre);
        AppRun.settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        AppRun.settle();
    }

    /**
     * Presses a button of the latest AlertDialog, positive or negative as given.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRun.settle();
    }

    /**
     * Sets the spinner's position; the settle lets its selection listener update the screen.
     */
    private static void choose(View screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        AppRun.settle();
    }

    /** What a completed pull-down does: the layout's refresh listener runs. */
    private static void refresh(View screen) throws Exception {
        // mListener is SwipeRefreshLayout's private field holding the listener the screen set;
        // reading it by reflection runs the refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        AppRun.settle();
    }

    /** Opens a tab's "show all", checks the title, and returns the shown list. */
    private static View showAll(MainActivity activity, int page, Class<? extends Fragment> tab, String title) {
        page(activity, page);
        tab(activity, tab).getView().findViewById(R.id.tvSectionShowAllFooter).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ShowAllFragment);
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        View list = AppRun.top(activity, R.id.content_main).getView().findViewById(R.id.rvAllSchedule);
        // Each section is set up with four rows, so show all must list exactly 4.
        assertEquals(4, rows(list).size());
        return list;
    }

    private static void collect(View view, int id, List<View> found) {
        // A matching VISIBLE view is added and not searched further; a matching view that is not
        // visible is not added, but its children are still searched.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The class rows under a view, in order. */
    private static List<View> rows(View root) {
        List<View> found = new ArrayList<>();
        collect(root, R.id.viewClassDetail, found);
        return found;
    }

    private static View row(View root, String className) {
        // Class rows are the viewClassDetail views, matched by the class name among their texts.
        return row(root, R.id.viewClassDetail, className);
    }

    /** Taps the shown screen's row of this id that shows the text. */
    private static void tapRow(MainActivity activity, int id, String text) {
        row(AppRun.top(activity, R.id.content_main).getView(), id, text).performClick();
        AppRun.settle();
    }

    private static View row(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        for (View v : found) {
            // The first match in tree order wins; unlike ClassJobsTest's row, no match fails the
            // test instead of returning null.
            if (AppRun.texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static List<String> names(Fragment tab) {
        List<String> names = new ArrayList<>();
        for (View r : rows(tab.getView())) {
            // Each row's tvClassName, in list order.
            names.add(((TextView) r.findViewById(R.id.tvClassName)).getText().toString());
        }
        return names;
    }

    private static String badge(View row) {
        TextView alert = row.findViewById(R.id.tvAlertMsg);
        // null when the badge is not VISIBLE, whether GONE or INVISIBLE.
        return alert.getVisibility() == View.VISIBLE ? alert.getText().toString() : null;
    }

    private static List<String> badges(View list) {
        List<String> badges = new ArrayList<>();
        for (View r : rows(list)) {
            // Rows without a visible badge are left out, so an empty list means no row shows one.
            if (badge(r) != null) {
                badges.add(badge(r));
            }
        }
        return badges;
    }

    /** The texts of a purchase tab's list; empty when the list is hidden. */
    private static List<String> purchases(Fragment tab) {
        return AppRun.texts(tab.getView().findViewById(R.id.rvProduct));
    }

    private static List<String> productNames(Fragment tab) {
        List<View> found = new ArrayList<>();
        collect(tab.getView().findViewById(R.id.rvProduct), R.id.tv_product_name, found);
        List<String> names = new ArrayList<>();
        for (View v : found) {
            // Only names actually on screen count.
            if (v.isShown()) {
                names.add(((TextView) v).getText().toString());
            }
        }
        return names;
    }

    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills width × height ARGB ints row by row, the form RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white for the reader; decode throws
        // when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
