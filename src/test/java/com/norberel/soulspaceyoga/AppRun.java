package com.norberel.soulspaceyoga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.StudioBackend;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Joins the app to the backend stand-in as a run does: one server per test JVM, the app's base
 * URL pointed at it, Retrofit's callbacks delivered on the main looper, and MainActivity started
 * under Robolectric.
 */
public final class AppRun {

    private static StudioBackend backend;
    private static ActivityController<MainActivity> shown;

    private AppRun() {
    }

    public static StudioBackend backend() {
        if (backend == null) {
            // Retrofit posts its callbacks to the main looper only on "Dalvik", as on a device.
            System.setProperty("java.vm.name", "Dalvik");
            backend = StudioBackend.start(0);
            System.setProperty("api.base.url", backend.baseUrl());
        }
        return backend;
    }

    /** Starts MainActivity on a freshly seeded backend and waits until its first loads are shown. */
    public static MainActivity start() {
        backend().reset();
        // A device creates the manifest's providers; Robolectric leaves Picasso's to the host.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.norberel.soulspaceyoga.com.squareup.picasso");
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return shown.get();
    }

    /** A form POST from another phone (a student booking or cancelling) straight to the stand-in. */
    public static void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.backend().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.contains("\"success\":1"));
    }

    /** Opens a drawer item as a user would: the drawer's menu item is performed. */
    public static void open(MainActivity activity, int navItemId) {
        activity.navigationView.getMenu().performIdentifierAction(navItemId, 0);
        settle();
    }

    /**
     * Logs in from the drawer's student or trainer login and returns the MainActivity that the
     * login starts, as Android would start it.
     */
    public static MainActivity login(MainActivity activity, boolean trainer, String username, String password) {
        open(activity, trainer ? R.id.nav_trainer_login : R.id.nav_user_login);
        ((TextView) activity.findViewById(trainer ? R.id.etUsername : R.id.et_username)).setText(username);
        ((TextView) activity.findViewById(trainer ? R.id.etPassword : R.id.et_password)).setText(password);
        activity.findViewById(trainer ? R.id.btnTrainerLogin : R.id.btn_login).performClick();
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !activity.isFinishing()) {
            throw new AssertionError("login did not restart MainActivity");
        }
        shown = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return shown.get();
    }

    /** Starts the app and logs in as the seeded student. */
    public static MainActivity startAsStudent() {
        return login(start(), false, "student", "123456");
    }

    /** Starts the app and logs in as the seeded admin, who trains classes. */
    public static MainActivity startAsTrainer() {
        return login(start(), true, "admin", "admin123");
    }

    /** The user leaves the app for a moment and comes back: the shown MainActivity pauses and resumes. */
    public static void pauseAndResume() {
        shown.pause().resume();
        settle();
    }

    /**
     * Takes the user's steps one after another before the app is given any reply, then lets the
     * replies arrive: each step's screen, with the tabs of a pager, is made and asks the server at
     * once, as on a slow network.
     */
    public static void beforeAnyReply(MainActivity activity, Runnable... steps) {
        for (Runnable step : steps) {
            step.run();
            activity.getSupportFragmentManager().executePendingTransactions();
            // The layout pass of the next frame, which creates a pager's tabs.
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        settle();
    }

    /** Opens each drawer item and goes on to Home before its screen has had any reply. */
    public static void openAndLeaveAtOnce(MainActivity activity, int... navItemIds) {
        for (int id : navItemIds) {
            beforeAnyReply(activity, () -> activity.navigationView.getMenu().performIdentifierAction(id, 0),
                    () -> activity.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0));
        }
    }

    /** Runs the main looper until the backend has had no request for a while. */
    public static void settle() {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int handled = backend().requestsHandled();
            if (handled != seen) {
                seen = handled;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The fragment shown last in the container. */
    public static Fragment top(MainActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The texts of the shown TextViews (buttons included) under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void writePng(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
