package com.norberel.soulspaceyoga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the backend stand-in and MainActivity under Robolectric. Prints the texts
 * the Home screen shows and writes its picture to target/home.png. Surefire's default includes
 * don't pick it up; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppRun.start();
        // Picasso delivers its images after a short delay on the main looper's clock, then fades
        // them in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppRun.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("backend: " + AppRun.backend().baseUrl());
        View screen = activity.getWindow().getDecorView();
        for (String text : AppRun.texts(screen)) {
            System.out.println(text);
        }
        File png = new File("target/home.png");
        AppRun.writePng(screen, png);
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
