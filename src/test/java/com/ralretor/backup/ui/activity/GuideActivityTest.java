package com.ralretor.backup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralretor.ui.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cache.AppCachePrefs;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void startClearsTheFirstLaunchFlagAndReturnsOk() {
        assertTrue(AppCachePrefs.isFirstLaunchV3());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertFalse(AppCachePrefs.isFirstLaunchV3());
    }
}
