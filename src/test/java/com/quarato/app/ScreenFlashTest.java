/*
 * Drives ScreenFlashActivity under Robolectric with one test for each intent action it is opened
 * with: continuous, strobe, morse and off. Each test starts a fresh process through Host and opens
 * the activity with its action through open. It then reads the screen's state through color, which
 * is the background colour of the activity's container view. The strobe test moves time forward by
 * idling the main looper's clock, while the Morse test sleeps in real time between idles.
 */
package com.quarato.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.quarato.app.activity.ScreenFlashActivity;
import com.quarato.app.application.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the screen light. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFlashTest {

    /**
     * setup() takes the activity through create, start and resume, so the caller gets a visible
     * activity. A test that needs later lifecycle steps, such as destroy, keeps the controller.
     */
    private static ActivityController<ScreenFlashActivity> open(Application app, String action) {
        return Robolectric.buildActivity(ScreenFlashActivity.class,
                new Intent(app, ScreenFlashActivity.class).setAction(action)).setup();
    }

    /**
     * Assumes the container's background is a ColorDrawable. Any other drawable makes the cast
     * throw ClassCastException and fails the test.
     */
    private static int color(ScreenFlashActivity activity) {
        View container = activity.findViewById(R.id.activity_screen_flash_container);
        return ((ColorDrawable) container.getBackground()).getColor();
    }

    @Test
    public void continuousPaintsWhiteAtFullBrightnessAndATapPowersOff() throws Exception {
        // As StartTest's test names read the two flags, (true, false) is a device with camera
        // permission but no flash.
        Application app = Host.newProcess(true, false);
        ScreenFlashActivity activity = open(app, "continuous").get();
        assertEquals(Color.WHITE, color(activity));
        // A screenBrightness of 1.0 is the window's full brightness; the 0.001 delta only absorbs
        // float rounding.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Just opening in continuous mode must already have stored the power as on.
        assertTrue(AppPreferences.getInstance(app).isPowerOn());
        // Runs the services that the start caused, so the recorded beacon actions can be read; the
        // first must be updateWidget.
        Host.runServices();
        assertEquals("updateWidget", Host.beaconActions.get(0));

        // One click on the container must both finish the activity and clear the stored power
        // flag.
        activity.findViewById(R.id.activity_screen_flash_container).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(AppPreferences.getInstance(app).isPowerOn());
    }

    @Test
    public void strobeBlinksUntilTheScreenCloses() throws Exception {
        Application app = Host.newProcess(true, false);
        ActivityController<ScreenFlashActivity> controller = open(app, "strobe");
        ScreenFlashActivity activity = controller.get();
        // Each 200 ms idle moves the looper clock forward and runs the messages that are due. The
        // screen is white at 200 ms and black at 400 ms, so the strobe changes within each step.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.WHITE, color(activity));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.BLACK, color(activity));

        // Leaving the screen stops the blinking.
        controller.pause().stop().destroy();
        // A further 200 ms after destroy leaves the colour black, which shows the blinking has
        // stopped with the activity.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.BLACK, color(activity));
    }

    @Test
    public void morsePlaysTheMessage() throws Exception {
        Application app = Host.newProcess(true, false);
        ScreenFlashActivity activity = open(app, "morse").get();
        // "SOS" starts with dots of 500 ms and gaps of 500 ms: within 1.6 s the screen lights at
        // least twice.
        int flashes = 0;
        // Counts rising edges only: a flash counts when a white sample follows a non-white one, so
        // a dot seen white over several samples counts once.
        int last = color(activity);
        // 32 samples, each after a sleep of at least 50 ms, span about 32 × 50 = 1600 ms of real
        // time.
        for (int i = 0; i < 32; i++) {
            Thread.sleep(50);
            // idle() runs the messages already due on the main looper at this point.
            shadowOf(activity.getMainLooper()).idle();
            if (color(activity) == Color.WHITE && last != Color.WHITE) flashes++;
            last = color(activity);
        }
        assertTrue(flashes >= 2);
    }

    @Test
    public void offCloses() throws Exception {
        Application app = Host.newProcess(true, false);
        // The off action must finish the activity during setup itself, with no click or idle
        // needed.
        assertTrue(open(app, "off").get().isFinishing());
    }
}
