/*
 * Drives the app under Robolectric through its drawer and forms, then checks what a user would
 * see: drawer items, the header name, toasts, dialogs, list rows, titles and intents handed to
 * other apps. Each test starts a MainActivity through AppRun in a given login state and opens
 * screens with AppRun.open. After each click it calls AppRun.settle before asserting. Server
 * behaviour comes from AppRun.backend(), which can approve pending accounts and make requests
 * fail. A successful login finishes the activity and starts a new one, so tests carry on with the
 * activity that restarted builds from the started intent.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norberel.soulspaceyoga.Fragment.CompanyInfoFragment;
import com.norberel.soulspaceyoga.Fragment.ContentFragment;
import com.norberel.soulspaceyoga.Fragment.EditInfoFragment;
import com.norberel.soulspaceyoga.Fragment.HomeFragment;
import com.norberel.soulspaceyoga.Fragment.MyInfoFragment;
import com.norberel.soulspaceyoga.Fragment.OthersFragment;
import com.norberel.soulspaceyoga.Fragment.TrainerProfileFragment;
import com.norberel.soulspaceyoga.Fragment.TrainerScheduleFragment;
import com.norberel.soulspaceyoga.Fragment.UserLoginFragment;
import com.norberel.soulspaceyoga.Fragment.UserRegistrationFragment;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logins, registration, my info and its edit, histories, company, others, terms and privacy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AccountAndInfoTest {

    // ---------------------------------------------------------------- logins

    @Test
    public void studentLogsInFromTheDrawerAndGetsTheStudentsScreens() {
        // A fresh start is a guest. The login entries are offered and the student-only screens are
        // hidden.
        MainActivity guest = AppRun.start();
        assertTrue(item(guest, R.id.nav_user_login).isVisible());
        assertFalse(item(guest, R.id.nav_my_info).isVisible());
        AppRun.open(guest, R.id.nav_user_login);

        // The centre field opens a list dialog. Picking position 1, the second entry, stores
        // centre id 2 as the selection.
        guest.findViewById(R.id.et_centre).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(1);
        assertEquals("銅鑼灣中心", text(guest, R.id.et_centre));
        assertEquals(2, CentreHelper.getSelectedID(guest));

        // A correct student login shows the success toast and finishes this activity.
        MainActivity student = submitLogin(guest, R.id.et_username, R.id.et_password, R.id.btn_login, "student", "123456");
        assertEquals("學員登入成功", ShadowToast.getTextOfLatestToast());
        // The drawer is built only when the activity is created, so the student menu can only be
        // checked on the new activity.
        MainActivity next = restarted(student);

        // Every student screen must be offered after login, and neither the login entry nor the
        // trainer schedule may appear.
        for (int id : new int[] {R.id.nav_my_schedule, R.id.nav_my_info, R.id.nav_mall, R.id.nav_reload_history,
                R.id.nav_expense_history, R.id.nav_mall_history}) {
            assertTrue(item(next, id).isVisible());
        }
        assertFalse(item(next, R.id.nav_user_login).isVisible());
        assertFalse(item(next, R.id.nav_trainer_schedule).isVisible());
        assertEquals("陳小美", headerName(next));
        // The centre picked on the login screen is still the selected centre in the new activity.
        assertEquals("銅鑼灣中心", CentreHelper.getSelectedCentre(next).name);
    }

    @Test
    public void loginsRefuseEmptyFieldsAndWrongPasswords() {
        MainActivity activity = AppRun.start();
        AppRun.open(activity, R.id.nav_user_login);
        // A password of only spaces counts as empty, so it gets the missing-fields toast and not
        // the wrong-password one.
        submitLogin(activity, R.id.et_username, R.id.et_password, R.id.btn_login, "student", "   ");
        assertEquals("請先輸入用戶ID與密碼", ShadowToast.getTextOfLatestToast());
        submitLogin(activity, R.id.et_username, R.id.et_password, R.id.btn_login, "student", "654321");
        assertEquals("用戶名稱或密碼錯誤", ShadowToast.getTextOfLatestToast());

        AppRun.open(activity, R.id.nav_trainer_login);
        // The trainer login uses its own view ids and its own messages for the same two mistakes.
        submitLogin(activity, R.id.etUsername, R.id.etPassword, R.id.btnTrainerLogin, "admin", "");
        assertEquals("請先輸入用戶名與密碼", ShadowToast.getTextOfLatestToast());
        submitLogin(activity, R.id.etUsername, R.id.etPassword, R.id.btnTrainerLogin, "admin", "123456");
        assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());

        // Refused logins must neither finish the activity nor start another one.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trainerLoginOffersTheTrainerSchedule() {
        // A trainer sees the trainer schedule. The trainer login and the student screens are
        // hidden.
        MainActivity trainer = AppRun.startAsTrainer();

        assertTrue(item(trainer, R.id.nav_trainer_schedule).isVisible());
        assertFalse(item(trainer, R.id.nav_my_info).isVisible());
        assertFalse(item(trainer, R.id.nav_trainer_login).isVisible());
        assertEquals("林美君", headerName(trainer));
        AppRun.open(trainer, R.id.nav_trainer_schedule);
        // The schedule opens in content_main like other top-level screens.
        assertTrue(AppRun.top(trainer, R.id.content_main) instanceof TrainerScheduleFragment);
    }

    // ---------------------------------------------------------------- registration

    @Test
    public void registrationFromTheLoginWaitsForApproval() {
        MainActivity activity = AppRun.start();
        AppRun.open(activity, R.id.nav_user_login);
        // Registration opens over the login in fragment_container, and Back returns to the login
        // beneath it.
        activity.findViewById(R.id.btn_register).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.fragment_container) instanceof UserRegistrationFragment);
        activity.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.fragment_container) instanceof UserLoginFragment);

        activity.findViewById(R.id.btn_register).performClick();
        AppRun.settle();
        // A valid registration shows the approval dialog. Its positive button returns to the login
        // screen.
        register(activity, "newmember", "abcd1234", "abcd1234", "新會員", "98765432");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("您創建的戶口將會進行審核，審核通過後才可以登入。"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.fragment_container) instanceof UserLoginFragment);

        // The new account cannot log in until the backend approves it. The refusal keeps the
        // activity open; after approval, the same credentials log in and the header shows the new
        // name.
        submitLogin(activity, R.id.et_username, R.id.et_password, R.id.btn_login, "newmember", "abcd1234");
        assertEquals("帳號正在審批中，審批通過後才可以登入", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(AppRun.backend().approve("newmember"));
        submitLogin(activity, R.id.et_username, R.id.et_password, R.id.btn_login, "newmember", "abcd1234");
        assertEquals("新會員", headerName(restarted(activity)));
    }

    @Test
    public void registrationRulesEachRefuseWithTheirOwnMessage() {
        MainActivity activity = AppRun.start();
        AppRun.open(activity, R.id.nav_user_login);
        activity.findViewById(R.id.btn_register).performClick();
        AppRun.settle();

        // Each row is one form submission with the toast it must produce last. Both the password
        // and the user id need at least 8 characters, so the 7-character "newmemb" is refused.
        // Where a row breaks two rules, such as a blank password that also differs from the
        // re-entry, the expected toast shows which check comes first. The last row uses a user id
        // that is already taken.
        String[][] cases = {
            {"", "abcd1234", "abcd1234", "新會員", "98765432", "用戶ID必須填寫"},
            {"newmemb", "abcd1234", "abcd1234", "新會員", "98765432", "用戶ID至少輸入8個字母"},
            {"newmember", " ", "abcd1234", "新會員", "98765432", "密碼必須填寫"},
            {"newmember", "abcd123", "abcd123", "新會員", "98765432", "密碼至少輸入8個字母"},
            {"newmember", "abcd1234", "", "新會員", "98765432", "重新輸入密碼必須填寫"},
            {"newmember", "abcd1234", "abcd1234", "", "98765432", "名字必須填寫"},
            {"newmember", "abcd1234", "abcd1234", "新會員", "", "電話號碼必須填寫"},
            {"newmember", "abcd1234", "abcd1234", "新會員", "9876543", "電話號碼不正確"},
            {"newmember", "abcd1234", "abcd4321", "新會員", "98765432", "密碼以及重新輸入密碼不正確"},
            {"member04", "abcd1234", "abcd1234", "新會員", "98765432", "此用戶名稱已被使用"},
        };
        for (String[] c : cases) {
            // The toast is reset before each row so a missing toast cannot pass on the previous
            // row's text. The assertion message names the inputs that failed.
            ShadowToast.reset();
            register(activity, c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[4], c[5], ShadowToast.getTextOfLatestToast());
        }
        // No dialog was ever shown, so no row got through. approve then failing confirms that no
        // account was created.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AppRun.backend().approve("newmember"));
        assertTrue(AppRun.top(activity, R.id.fragment_container) instanceof UserRegistrationFragment);
    }

    // ---------------------------------------------------------------- my info

    @Test
    public void myInfoShowsTheProfileAndNewsAndAnEditChangesIt() {
        // The expected dates are built from today, so the test passes on any day. The pattern pads
        // the month but not the day: month 3, day 5 shows as "03" and "5".
        MainActivity activity = AppRun.startAsStudent();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy'年'MM'月'd'日'");
        LocalDate today = LocalDate.now();
        AppRun.open(activity, R.id.nav_my_info);

        assertEquals("陳小美 (小美)", text(activity, R.id.tvName));
        assertEquals("ID: M01001", text(activity, R.id.tvUserId));
        assertEquals("剩餘積分：30", text(activity, R.id.tvAvailableCredit));
        // The credit expiry is expected 180 days from today.
        assertEquals("積分使用限期：" + today.plusDays(180).format(day), text(activity, R.id.tvCreditExpired));
        RecyclerView news = activity.findViewById(R.id.rvNews);
        // Posted yesterday at 12:30, so the shown time must be 12:30, not 00:30.
        assertEquals(today.minusDays(1).format(day) + " 12:30", row(news, "中午加開普拉提課").get(1));
        // 18:45 checks the 24-hour clock on an evening post.
        assertEquals(today.minusDays(20).format(day) + " 18:45", row(news, "積分有效期提示").get(1));

        // Edit opens in content_main with the current profile already in the fields.
        activity.findViewById(R.id.btnEditProfile).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof EditInfoFragment);
        assertEquals("陳小美", text(activity, R.id.etName));
        assertEquals("91234567", text(activity, R.id.etPhone));

        ((TextView) activity.findViewById(R.id.etName)).setText("");
        activity.findViewById(R.id.btnSave).performClick();
        AppRun.settle();
        assertEquals("名字不能留空", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof EditInfoFragment);

        ((TextView) activity.findViewById(R.id.etName)).setText("陳美美");
        ((TextView) activity.findViewById(R.id.etNickname)).setText("美美");
        activity.findViewById(R.id.btnSave).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof MyInfoFragment);
        assertEquals("陳美美 (美美)", text(activity, R.id.tvName));

        // A freshly created My Info shows the new name as well, not just the screen that was
        // already open.
        AppRun.open(activity, R.id.nav_my_info);
        assertEquals("陳美美 (美美)", text(activity, R.id.tvName));
    }

    @Test
    public void myInfoShowsADashWhenCreditsNeverExpire() {
        // This student's credits never expire, and the expiry line shows a dash instead of a date.
        MainActivity activity = AppRun.login(AppRun.start(), false, "student2", "123456");
        AppRun.open(activity, R.id.nav_my_info);

        assertEquals("李志強 (阿強)", text(activity, R.id.tvName));
        assertEquals("剩餘積分：1", text(activity, R.id.tvAvailableCredit));
        assertEquals("-", text(activity, R.id.tvCreditExpired));
    }

    // ---------------------------------------------------------------- histories

    @Test
    public void historiesListTopUpsCreditUseAndPurchasesWithTheirCentres() {
        // Each history row names its centre by looking up the row's centre id in the cached centre
        // list.
        MainActivity activity = AppRun.startAsStudent();

        AppRun.open(activity, R.id.nav_reload_history);
        List<String> topUp = row(activity, "參考編號#: RC20002");
        assertTrue(topUp.contains("充值$780.00 - 得到積分值：20"));
        assertTrue(topUp.contains("銅鑼灣中心"));
        assertTrue(row(activity, "參考編號#: EX20003").contains("旺角中心"));

        // A cancellation row shows the credits returned as a positive number. A booking row shows
        // the credits taken as a negative number.
        AppRun.open(activity, R.id.nav_expense_history);
        List<String> refund = row(activity, "取消: 空中瑜伽入門");
        assertTrue(refund.contains("返回積分值: +2"));
        assertTrue(refund.contains("旺角中心"));
        List<String> booking = row(activity, "參考編號#: 5004");
        assertTrue(booking.contains("扣取積分值: -2"));
        assertTrue(booking.contains("銅鑼灣中心"));

        AppRun.open(activity, R.id.nav_mall_history);
        List<String> purchase = row(activity, "收據編號: 3001");
        assertTrue(purchase.contains("透氣瑜伽褲"));
        assertTrue(purchase.contains("中心: 旺角中心"));
        // rows binds every adapter position, so the count of 3 includes rows that are off screen.
        assertEquals(3, rows(activity.findViewById(R.id.rvPaymentHistory)).size());
        // After switching the selected centre to id 2 and reopening, a purchase at that centre is
        // listed.
        CentreHelper.setSelectedID(activity, 2);
        AppRun.open(activity, R.id.nav_mall_history);
        assertTrue(row(activity, "收據編號: 3005").contains("中心: 銅鑼灣中心"));

        // A row of a centre missing from the cached list (one opened since) shows no centre name.
        ArrayList<Centre> known = CentreHelper.getAllCentres(activity);
        // remove(int) drops the entry at index 1, the second centre, and the list is written back
        // under the key the centre cache uses.
        known.remove(1);
        SharedPreferencesLibrary.savePreferences(activity, "SP_ALL_CENTRES_KEY", new Gson().toJson(known));
        // There is no reopen here: rows binds fresh holders, which read the changed cache. The
        // centre label is left with an empty name.
        assertTrue(row(activity, "收據編號: 3005").contains("中心: "));
        AppRun.open(activity, R.id.nav_reload_history);
        assertFalse(row(activity, "參考編號#: RC20002").contains("銅鑼灣中心"));
        AppRun.open(activity, R.id.nav_expense_history);
        // A row whose centre is unknown still shows its credit amount.
        assertTrue(row(activity, "參考編號#: 5004").contains("扣取積分值: -2"));
    }

    // ---------------------------------------------------------------- company, others, web

    @Test
    public void companyInfoOpensMapMailFacebookCallsAndTrainers() {
        // Company info works for a guest. The address, mail and Facebook taps each hand an intent
        // to another app.
        MainActivity activity = AppRun.start();
        AppRun.open(activity, R.id.nav_company_info);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals("示例工作室", text(activity, R.id.tvCompanyName));

        activity.findViewById(R.id.tvCompanyAddress).performClick();
        Intent map = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("http://maps.google.com/maps?q=loc:22.3193,114.1694"));
        activity.findViewById(R.id.tvEmail).performClick();
        // The mail tap starts a chooser, so the SENDTO intent is read from its EXTRA_INTENT extra.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@studio.example", mail.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.tvFacebook).performClick();
        assertEquals("https://www.facebook.com/studio.example", shadow.getNextStartedActivity().getDataString());

        // Cancelling the call dialog must not ask for the phone permission.
        activity.findViewById(R.id.tvCompanyContact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertNull(shadow.getLastRequestedPermission());
        // Confirming asks for CALL_PHONE. Once it is granted and the result is delivered,
        // ACTION_CALL starts with the studio number.
        activity.findViewById(R.id.tvCompanyContact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = startedWith(activity, Intent.ACTION_CALL);
        assertEquals("tel:+85223456789", call.getDataString());
        // Once the permission is turned off after a denial, a call says why and asks again.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        activity.findViewById(R.id.tvCompanyContact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("撥打聯絡號碼需要電話權限", ShadowToast.getTextOfLatestToast());
        // A different request object shows the permission was asked for again.
        assertNotSame(request, shadow.getLastRequestedPermission());

        RecyclerView trainers = activity.findViewById(R.id.rvTrainers);
        // The trainer detail replaces content_main with a back stack entry, so Back returns to
        // company info.
        rowView(trainers, "黃志明").findViewById(R.id.viewDetail).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof TrainerProfileFragment);
        assertEquals("空中瑜伽專家，曾於台灣及泰國進修。", text(activity, R.id.tvExperience));
        activity.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof CompanyInfoFragment);
    }

    @Test
    public void otherInformationOpensEachEntrysContent() {
        MainActivity activity = AppRun.start();
        AppRun.open(activity, R.id.nav_others);
        RecyclerView list = activity.findViewById(R.id.rvOthers);
        // The list must show exactly these three entries in this order.
        assertEquals(List.of("條款及細則", "私隱政策", "常見問題"), AppRun.texts(list));

        // An entry opens ContentFragment, which shows the entry's name as the action bar title and
        // its content as rendered text.
        rowView(list, "常見問題").findViewById(R.id.viewDetail).performClick();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof ContentFragment);
        assertEquals("常見問題", activity.getSupportActionBar().getTitle().toString());
        assertTrue(text(activity, R.id.tvContent).startsWith("問：需要自備瑜伽墊嗎？"));
        activity.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.top(activity, R.id.content_main) instanceof OthersFragment);

        rowView(list, "私隱政策").findViewById(R.id.viewDetail).performClick();
        AppRun.settle();
        assertEquals("私隱政策", activity.getSupportActionBar().getTitle().toString());
        // trim drops the whitespace that HTML paragraph rendering can leave at either end of the
        // text.
        assertEquals("我們只會將閣下的個人資料用於課堂預約及通知。", text(activity, R.id.tvContent).trim());
    }

    @Test
    public void termsAndPrivacyOpenTheirOwnPages() {
        MainActivity activity = AppRun.start();
        // Each item opens the web page with its own address and title, and the second open
        // replaces the first in content_main.
        AppRun.open(activity, R.id.nav_tnc);
        assertEquals("條款及細則", activity.getSupportActionBar().getTitle().toString());
        assertEquals("https://yoga-studio.example/tnc.html",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        AppRun.open(activity, R.id.nav_privacy);
        assertEquals("私隱政策", activity.getSupportActionBar().getTitle().toString());
        assertEquals("https://yoga-studio.example/privacy-policy.html",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- server errors

    /** An error status on a login, the registration or an account or information screen shows the failure. */
    @Test
    public void errorStatusesShowTheFailureOnLoginsRegistrationAndEachScreen() {
        MainActivity guest = AppRun.start();
        String failure = guest.getString(R.string.failure);
        // Requests are set to fail before the forms are used. Both logins and the registration
        // must show the generic failure toast and keep the activity open.
        AppRun.backend().failFrom("");
        AppRun.open(guest, R.id.nav_trainer_login);
        submitLogin(guest, R.id.etUsername, R.id.etPassword, R.id.btnTrainerLogin, "admin", "admin123");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        AppRun.open(guest, R.id.nav_user_login);
        ShadowToast.reset();
        submitLogin(guest, R.id.et_username, R.id.et_password, R.id.btn_login, "student", "123456");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        guest.findViewById(R.id.btn_register).performClick();
        AppRun.settle();
        ShadowToast.reset();
        register(guest, "newmember", "abcd1234", "abcd1234", "新會員", "98765432");
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertFalse(guest.isFinishing());

        // The login itself still succeeds while only the centre list fails on the restart.
        AppRun.backend().failFrom("centre/"); // the centre list fails as the app starts again
        MainActivity student = AppRun.login(guest, false, "student", "123456");
        // With requests failing again, each screen that loads data on open must show the failure
        // toast.
        AppRun.backend().failFrom("");
        for (int id : new int[] {R.id.nav_my_info, R.id.nav_reload_history, R.id.nav_expense_history,
                R.id.nav_company_info, R.id.nav_others}) {
            ShadowToast.reset();
            AppRun.open(student, id);
            assertEquals(failure, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Replies that arrive after the user has left a login, the registration or a screen are dropped. */
    @Test
    public void repliesAfterTheUserHasLeftAreDropped() {
        MainActivity guest = AppRun.start();
        AppRun.open(guest, R.id.nav_trainer_login);
        ((TextView) guest.findViewById(R.id.etUsername)).setText("admin");
        ((TextView) guest.findViewById(R.id.etPassword)).setText("admin123");
        // Each form is submitted and left before any reply comes back. The dropped replies must
        // not finish the activity or show the registration dialog.
        AppRun.beforeAnyReply(guest, guest.findViewById(R.id.btnTrainerLogin)::performClick, guest::onBackPressed);
        AppRun.open(guest, R.id.nav_user_login);
        ((TextView) guest.findViewById(R.id.et_username)).setText("student");
        ((TextView) guest.findViewById(R.id.et_password)).setText("123456");
        AppRun.beforeAnyReply(guest, guest.findViewById(R.id.btn_login)::performClick, guest::onBackPressed);
        assertFalse(guest.isFinishing());
        AppRun.open(guest, R.id.nav_user_login);
        guest.findViewById(R.id.btn_register).performClick();
        AppRun.settle();
        ((TextView) guest.findViewById(R.id.et_userid)).setText("newmember");
        ((TextView) guest.findViewById(R.id.et_password)).setText("abcd1234");
        ((TextView) guest.findViewById(R.id.et_reenter_password)).setText("abcd1234");
        ((TextView) guest.findViewById(R.id.et_name)).setText("新會員");
        ((TextView) guest.findViewById(R.id.et_phone)).setText("98765432");
        AppRun.beforeAnyReply(guest, guest.findViewById(R.id.register_button)::performClick, guest::onBackPressed);
        assertNull(ShadowDialog.getLatestDialog());

        // Each screen is opened and left at once while its request fails. The late failures must
        // leave the user on Home.
        MainActivity student = AppRun.login(guest, false, "student", "123456");
        AppRun.backend().failFrom("");
        AppRun.openAndLeaveAtOnce(student, R.id.nav_my_info, R.id.nav_reload_history, R.id.nav_expense_history,
                R.id.nav_company_info, R.id.nav_others);
        assertTrue(AppRun.top(student, R.id.content_main) instanceof HomeFragment);
    }

    // ---------------------------------------------------------------- helpers

    private static android.view.MenuItem item(MainActivity activity, int id) {
        // Looks the item up in the live drawer menu, so its visibility reflects the login state
        // the activity was created with.
        return activity.navigationView.getMenu().findItem(id);
    }

    private static String headerName(MainActivity activity) {
        return ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.tvNavHeaderName)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The activity is returned so a call can feed restarted directly.
     */
    private static MainActivity submitLogin(MainActivity activity, int userField, int passwordField, int button,
                                            String username, String password) {
        ((TextView) activity.findViewById(userField)).setText(username);
        ((TextView) activity.findViewById(passwordField)).setText(password);
        activity.findViewById(button).performClick();
        AppRun.settle();
        return activity;
    }

    /** The MainActivity a successful login starts, as Android would start it. */
    private static MainActivity restarted(MainActivity activity) {
        // A successful login must finish the old activity. The new one is built from the intent it
        // started, and setup runs it through create, start and resume.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity started = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppRun.settle();
        return started;
    }

    private static void register(MainActivity activity, String userid, String password, String again, String name,
                                 String phone) {
        ((TextView) activity.findViewById(R.id.et_userid)).setText(userid);
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
        ((TextView) activity.findViewById(R.id.et_reenter_password)).setText(again);
        ((TextView) activity.findViewById(R.id.et_name)).setText(name);
        ((TextView) activity.findViewById(R.id.et_phone)).setText(phone);
        activity.findViewById(R.id.register_button).performClick();
        AppRun.settle();
    }

    /**
     * This searches only the rows the RecyclerView has attached, unlike rows, because a click
     * needs a real child view.
     */
    private static View rowView(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + AppRun.texts(list));
    }

    /** The texts of each row of the list, bound as the list binds them when they are scrolled to. */
    @SuppressWarnings("unchecked")
    private static List<List<String>> rows(RecyclerView list) {
        // The cast is unchecked because getAdapter returns a wildcard type. A holder is created
        // and bound for every position, so off-screen rows are read too.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(AppRun.texts(holder.itemView));
        }
        return rows;
    }

    private static List<String> row(RecyclerView list, String text) {
        for (List<String> row : rows(list)) {
            if (row.contains(text)) {
                return row;
            }
        }
        // The error lists every row's texts so a failing test shows what was on screen.
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** The texts of the history row that shows the given text. */
    private static List<String> row(MainActivity activity, String text) {
        // All three history screens use the same list id.
        return row((RecyclerView) activity.findViewById(R.id.rvPaymentHistory), text);
    }

    /** The next started activity with the action, skipping others (e.g. the permission dialog). */
    private static Intent startedWith(MainActivity activity, String action) {
        // Each intent that does not match is consumed from the queue, so a later call only sees
        // intents started after the match.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }
}
