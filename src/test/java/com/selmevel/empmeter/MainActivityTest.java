/*
 * Checks MainActivity by feeding it magnetometer readings through Launch and reading back its
 * views. readPairs alternates magnitudes 1 and b uT, so 25 pairs fill one batch of fifty and each
 * reading lies (b-1)/2 uT from the batch mean; at 10 mG per uT, b=1.3 shows 1.5 mG and b=1.6 shows
 * 3.0 mG. setUp builds a fresh activity for each test.
 */
package com.selmevel.empmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Launch.start();
    }

    // Sends pairs of readings whose magnitudes are 1 and b uT
    private static void readPairs(int pairs, float b) {
        // Each pair is two readings, so pairs=25 is exactly one batch of fifty.
        for (int i = 0; i < pairs; i++) {
            Launch.read(1, 0, 0);
            Launch.read(0, b, 0);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CompoundButton tap(int id) {
        // Returns the button so a test can check its state after later steps.
        CompoundButton button = activity.findViewById(id);
        button.performClick();
        return button;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mainScreenShowsTheDeviationOfEachBatchOfFifty() {
        ProgressBar bar = activity.findViewById(R.id.currentReadingBar);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // At xhdpi the density is 2, so the bar must sit 16 px above a quarter of the screen
        // height, within one pixel.
        assertEquals(metrics.heightPixels / 4 - 8 * metrics.density, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).topMargin, 1);
        // 48 readings are one short of a batch, so the display still reads 0.0.
        readPairs(24, 1.3f);
        assertEquals("0.0 mG", text(R.id.currentReadingTextView));
        readPairs(1, 1.3f);
        assertEquals("1.5 mG", text(R.id.currentReadingTextView));
        // The bar animates toward its value; after 600 ms it holds 15, ten steps per mG for 1.5
        // mG.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(15, bar.getProgress());
    }

    @Test
    public void adBannerIsLoaded() {
        // A background appears only once loadAd has run on the banner.
        assertNotNull(activity.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void sensorSwitchStopsReadingAndRestartsFromZero() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        CompoundButton stat = tap(R.id.statCheckBox);
        // While paused the listener is gone, so the following batch is lost and the display stays
        // at 0.0.
        instrumentation.callActivityOnPause(activity);
        readPairs(25, 1.6f);
        assertEquals("0.0 mG", text(R.id.currentReadingTextView));
        instrumentation.callActivityOnResume(activity);
        readPairs(25, 1.3f);
        // Turning the sensor off unchecks and disables statistics, and later readings stay ignored
        // even across a pause and resume.
        tap(R.id.sensorSwitch);
        assertFalse(stat.isEnabled() || stat.isChecked());
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        readPairs(25, 1.6f);
        assertEquals("1.5 mG", text(R.id.currentReadingTextView));

        // Turning the sensor back on clears current and max to 0.0 and enables statistics again.
        tap(R.id.sensorSwitch);
        assertEquals("0.0 mG", text(R.id.currentReadingTextView));
        assertEquals("0.0 mG", text(R.id.maxReadingTextView));
        assertTrue(stat.isEnabled());
        tap(R.id.statCheckBox);
        readPairs(25, 1.6f);
        // After a single refresh, current, min and average all equal that one batch's 3.0 mG.
        assertEquals("3.0 mG", text(R.id.currentReadingTextView));
        assertEquals("3.0 mG", text(R.id.minReadingTextView));
        assertEquals("3.0 mG", text(R.id.avgReadingTextView));
    }

    @Test
    public void statisticsKeepMaxMinAverageForThirtyRefreshesThenAskToBuyPro() {
        int[] statViews = {R.id.marTextView, R.id.mirTextView, R.id.avrTextView, R.id.maxReadingTextView, R.id.minReadingTextView, R.id.avgReadingTextView};
        CompoundButton stat = tap(R.id.statCheckBox);
        for (int id : statViews)
            assertTrue(activity.findViewById(id).isEnabled());
        readPairs(25, 1.3f);
        readPairs(25, 1.6f);
        assertEquals("3.0 mG", text(R.id.maxReadingTextView));
        assertEquals("1.5 mG", text(R.id.minReadingTextView));
        // The average of 1.5 and 3.0 is 2.25, displayed rounded as 2.3.
        assertEquals("2.3 mG", text(R.id.avgReadingTextView));

        // Brings the refresh count to 29 while statistics stay checked and no dialog has appeared.
        readPairs(25 * 27, 1.3f);
        assertTrue(stat.isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The thirtieth refresh opens the Buy Pro dialog and unchecks and disables every
        // statistics view.
        readPairs(25, 1.3f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Buy Pro", shadowOf(dialog).getTitle());
        assertFalse(stat.isEnabled() || stat.isChecked());
        for (int id : statViews)
            assertFalse(activity.findViewById(id).isEnabled());

        // Cycling the sensor switch neither re-enables statistics nor clears the kept maximum once
        // the limit is reached.
        tap(R.id.sensorSwitch);
        tap(R.id.sensorSwitch);
        assertFalse(stat.isEnabled());
        assertEquals("3.0 mG", text(R.id.maxReadingTextView));
    }

    @Test
    public void steadyModeTurnsTheSensorOffThenRefreshesEveryHundredReadings() {
        // Checking steady mode turns the sensor switch off, so the test switches it on again by
        // hand.
        tap(R.id.steadyModeCheckBox);
        CompoundButton sensorSwitch = activity.findViewById(R.id.sensorSwitch);
        assertFalse(sensorSwitch.isChecked());
        sensorSwitch.performClick();
        // One batch of fifty is not enough in steady mode; only the second batch, 100 readings in
        // total, updates the display.
        readPairs(25, 1.3f);
        assertEquals("0.0 mG", text(R.id.currentReadingTextView));
        readPairs(25, 1.3f);
        assertEquals("1.5 mG", text(R.id.currentReadingTextView));
    }

    @Test
    public void aboutMenuItemOpensAboutActivityWithItsText() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The layout's root is the first child of the content frame and shows the about text.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }
}
