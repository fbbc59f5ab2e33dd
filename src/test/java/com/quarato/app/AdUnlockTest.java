/*
 * Tests that super strobe and extra bright stay locked until an ad has been watched through the ad
 * dialog. Each test starts a fresh process, powers the light on, taps a locked feature and answers
 * the dialog. It then checks the unlock flags in BeaconApplication, the toggle state and the
 * actions delivered to BeaconService. Ads are unavailable after Host.newProcess, so the tests turn
 * them on explicitly where a successful unlock is expected.
 */
package com.quarato.app;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.millennialmedia.d;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.quarato.app.activity.MainActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.application.BeaconApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: super strobe and extra bright, unlocked by ads. */
@RunWith(RobolectricTestRunner.class)
public class AdUnlockTest {

    /**
     * Set by poweredOn(); toggle() and the dialog helpers read it, so poweredOn() must run first
     * in each test.
     */
    private MainActivity main;

    private MainActivity poweredOn() {
        main = Host.startMain().get();
        main.findViewById(R.id.activity_main_screen_power_frame).performClick();
        // Delivers the start intent from the power click, so the light is already on before a
        // feature is tapped.
        Host.runServices();
        return main;
    }

    private ToggleButton toggle(int id) {
        return main.findViewById(id);
    }

    /** Answers the ad dialog, then lets the ad stand-in report. */
    private void answerAdDialog(int button) {
        // The dialog fragment is committed asynchronously, so the looper must run before it can be
        // found by tag. The second idle and runServices let the answer's effects and any service
        // start take place.
        shadowOf(main.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdDialogFragment");
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(main.getMainLooper()).idle();
        Host.runServices();
    }

    private boolean dialogShown() {
        // Idles first for the same reason as in answerAdDialog: a pending fragment commit would
        // otherwise be missed.
        shadowOf(main.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("AdDialogFragment") != null;
    }

    @Test
    public void superStrobeRunsOnceTheRewardedVideoCompletes() throws Exception {
        Application app = Host.newProcess(true, true);
        MoPubRewardedVideos.setAdAvailable(true);
        poweredOn();
        ToggleButton superStrobe = toggle(R.id.activity_main_super_strobe_btn);
        superStrobe.performClick();
        assertTrue(dialogShown());
        // Tapping only opens the dialog; nothing reaches the beacon until the ad has been accepted
        // and completed.
        assertFalse(Host.beaconActions.contains("super_strobe"));

        answerAdDialog(R.id.dialog_ad_permission_send);
        assertTrue(BeaconApplication.getInstance().isSuperStrobeUnlocked());
        assertTrue(superStrobe.isChecked());
        assertEquals("super_strobe", Host.lastBeaconAction());

        // Power off unchecks super strobe, and the light stays off.
        main.findViewById(R.id.activity_main_screen_power_frame).performClick();
        Host.runServices();
        assertFalse(superStrobe.isChecked());
        assertEquals("off", Host.lastBeaconAction());
        assertFalse(AppPreferences.getInstance(app).isPowerOn());
    }

    @Test
    public void noAdOrADeclinedDialogLeavesSuperStrobeOff() throws Exception {
        Host.newProcess(true, true);
        // No ad is available yet, so the first send below must leave the toggle unchecked.
        poweredOn();
        ToggleButton superStrobe = toggle(R.id.activity_main_super_strobe_btn);
        superStrobe.performClick();
        assertTrue(dialogShown());
        answerAdDialog(R.id.dialog_ad_permission_send);
        assertFalse(superStrobe.isChecked());

        // With an ad available, cancelling must still leave the feature locked and never deliver
        // super_strobe.
        MoPubRewardedVideos.setAdAvailable(true);
        superStrobe.performClick();
        assertTrue(dialogShown());
        answerAdDialog(R.id.dialog_ad_permission_cancel);
        assertFalse(superStrobe.isChecked());
        assertFalse(BeaconApplication.getInstance().isSuperStrobeUnlocked());
        assertFalse(Host.beaconActions.contains("super_strobe"));
    }

    @Test
    public void extraBrightSelectsTheFlashlightOnceTheInterstitialIsWatched() throws Exception {
        Host.newProcess(true, true);
        poweredOn();
        RadioGroup modes = main.findViewById(R.id.activity_main_radio_group);
        ToggleButton extraBright = toggle(R.id.activity_main_extra_bright_btn);

        // No ad: still locked.
        extraBright.performClick();
        assertTrue(dialogShown());
        answerAdDialog(R.id.dialog_ad_permission_send);
        assertFalse(BeaconApplication.getInstance().isExtraBrightUnlocked());

        // The click at 216 may have left the toggle checked. Without this reset, the next click
        // would uncheck it instead of asking again.
        extraBright.setChecked(false);
        d.setAdAvailable(true);
        extraBright.performClick();
        answerAdDialog(R.id.dialog_ad_permission_send);
        assertTrue(BeaconApplication.getInstance().isExtraBrightUnlocked());

        // Once unlocked, a tap switches the mode straight back to flashlight, even from strobe,
        // without showing the dialog again.
        extraBright.setChecked(false);
        main.findViewById(R.id.activity_main_radio_strobe_btn).performClick();
        extraBright.performClick();
        assertFalse(dialogShown());
        assertEquals(R.id.activity_main_radio_flashlight_btn, modes.getCheckedRadioButtonId());
    }
}
