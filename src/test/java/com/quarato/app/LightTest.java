/*
 * Tests the main light path: the power button, the mode buttons and switching to the screen light.
 * Actions go from the main screen to BeaconService through Host.runServices. BeaconService's
 * private camera fields are read by reflection to check the flash mode and release. Sounds are
 * checked through Host.playingSound and analytics through the YandexMetrica log tag.
 */
package com.quarato.app;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.quarato.app.activity.MainActivity;
import com.quarato.app.activity.ScreenFlashActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.BeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 5: power, modes and the light side. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {

    private static Camera camera() {
        // Reads BeaconService's private camera field, which is null once the light is off or the
        // screen side is chosen.
        return ReflectionHelpers.getField(Host.service(BeaconService.class), "camera");
    }

    @Test
    public void powerLightsTheTorchAndOffReleasesTheCamera() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        ToggleButton power = main.findViewById(R.id.activity_main_screen_power_frame);

        power.performClick();
        Host.runServices();
        assertEquals("continuous", Host.lastBeaconAction());
        Camera camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.raw.light_on, Host.playingSound());
        // The power-on analytics event is checked through its log line under the YandexMetrica
        // tag.
        assertTrue(ShadowLog.getLogsForTag("YandexMetrica").stream()
                .anyMatch(log -> log.msg.contains("Flashlight Power-On")));

        power.performClick();
        Host.runServices();
        assertEquals("off", Host.lastBeaconAction());
        // The Camera is kept from before the off click, so its release can still be checked after
        // the field is cleared.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertFalse(AppPreferences.getInstance(app).isPowerOn());
        assertEquals(R.raw.light_off, Host.playingSound());
    }

    @Test
    public void modeButtonsStoreTheModeAndRestartTheLight() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        main.findViewById(R.id.activity_main_screen_power_frame).performClick();

        // The power click at 611 was not delivered yet, so this runServices delivers both starts.
        // The last of them is strobe.
        main.findViewById(R.id.activity_main_radio_strobe_btn).performClick();
        Host.runServices();
        assertEquals("strobe", Host.lastBeaconAction());
        assertEquals("strobe", AppPreferences.getInstance(app).getSelectedFlashMode());
        // The strobe turns the torch off, then on, every 100 ms.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        main.findViewById(R.id.activity_main_radio_sos_btn).performClick();
        Host.runServices();
        assertEquals("morse", Host.lastBeaconAction());
        // Choosing SOS sends the morse action and stores SOS as the message to flash.
        assertEquals("SOS", AppPreferences.getInstance(app).getMorseMessage());

        main.findViewById(R.id.activity_main_radio_flashlight_btn).performClick();
        Host.runServices();
        assertEquals("continuous", Host.lastBeaconAction());
        assertEquals(R.id.activity_main_radio_flashlight_btn, AppPreferences.getInstance(app).getFlashLightMode());
    }

    @Test
    public void stoppingTheServiceStopsTheStrobe() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        main.findViewById(R.id.activity_main_screen_power_frame).performClick();
        main.findViewById(R.id.activity_main_radio_strobe_btn).performClick();
        Host.runServices();
        // This Parameters object is kept so the strobe's effect on it can be watched after the
        // service is gone.
        Camera.Parameters strobe = ReflectionHelpers.getField(Host.service(BeaconService.class), "cameraParameters");

        app.stopService(new Intent(app, BeaconService.class));
        Host.runServices();
        String flashMode = strobe.getFlashMode();
        // A full second covers ten 100 ms strobe steps. An unchanged mode shows no step ran after
        // the stop.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(flashMode, strobe.getFlashMode());
    }

    @Test
    public void screenSideHandsTheModeToTheScreenLight() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        main.findViewById(R.id.activity_main_screen_power_frame).performClick();
        Host.runServices();
        // Activities started during set-up are dropped, so the next one read is the screen light.
        shadowOf(app).clearNextStartedActivities();

        ImageView thumb = main.findViewById(R.id.activity_main_screen_mode_thumb_img);
        thumb.performClick();
        assertEquals(R.drawable.img_lightselect_screen, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        Host.runServices();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenFlashActivity.class.getName(), screen.getComponent().getClassName());
        // The screen light receives the current mode as its action, and the torch camera is
        // released.
        assertEquals("continuous", screen.getAction());
        assertNull(camera());
    }
}
