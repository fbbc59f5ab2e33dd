/*
 * Tests the notifications BeaconService posts. One, posted while the torch is on and the main
 * screen is left, turns the light off when tapped and goes away on return. Another reports a
 * camera error. Each is looked up by id in the shadow NotificationManager and its text is checked.
 */
package com.quarato.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;

import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.BeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static ShadowNotificationManager notifications(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void leavingWithTheTorchOnPostsANotificationThatTurnsItOff() throws Exception {
        Application app = Host.newProcess(true, true);
        ActivityController<?> main = Host.startMain();
        main.get().findViewById(R.id.activity_main_screen_power_frame).performClick();
        Host.runServices();

        main.pause();
        // Looked up right after the pause, with no runServices between them, so the notification
        // is posted during the pause itself.
        Notification notification = notifications(app).getNotification(555);
        assertEquals("The flashlight is on. Tap to turn it off.", shadowOf(notification).getContentText());
        // Sending the content intent starts the off action, which runServices then delivers to
        // BeaconService.
        notification.contentIntent.send();
        Host.runServices();
        assertEquals("off", Host.lastBeaconAction());
        assertFalse(AppPreferences.getInstance(app).isPowerOn());

        main.resume();
        assertNull(notifications(app).getNotification(555));
    }

    @Test
    public void aCameraErrorPostsAnErrorNotification() throws Exception {
        Application app = Host.newProcess(true, true);
        Host.startMain();
        Host.runServices();
        BeaconService service = Host.service(BeaconService.class);
        // The camera error callback is called directly on the running service. The null camera
        // argument is what this path receives here.
        service.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
        Notification notification = notifications(app).getNotification(0x22C);
        assertEquals("The camera stopped working. Try the light again.", shadowOf(notification).getContentText());
    }
}
