/*
 * Starts MainActivity with no login and checks that it opens on HomeFragment titled 主頁, with the
 * 即日活動時間 class section shown.
 */
package com.norberel.soulspaceyoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norberel.soulspaceyoga.Fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeWithTheStudiosClasses() {
        MainActivity activity = AppRun.start();

        assertTrue(AppRun.top(activity, R.id.content_main) instanceof HomeFragment);
        assertEquals("主頁", activity.getSupportActionBar().getTitle().toString());
        assertTrue(AppRun.texts(activity.findViewById(R.id.content_main)).contains("即日活動時間"));
    }
}
