package com.norberel.soulspaceyoga;

import android.view.View;

import java.io.File;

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
