/*
 * Tests the floating light icon drawn over other apps and the settings screen that enables it.
 * Overlay icons are found as ImageViews among the window manager's views. Touches are dispatched
 * straight to the icon to tell a tap from a drag. The tests check icon visibility across pause and
 * resume, toggling and moving the icon, and the overlay-permission request from settings.
 */
package com.quarato.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quarato.app.activity.SettingsActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.FlashService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the floating icon and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {

    /** The icons over other apps: the windows that are not an activity's. */
    private static List<View> overlays(Application app) {
        // Activity windows are added as decor views, not ImageViews, so this filter leaves only
        // overlay icons.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().filter(view -> view instanceof ImageView).collect(Collectors.toList());
    }

    private static void touch(ImageView icon, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment. Meta state 0 means no modifier keys are
        // held.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void leavingTheMainScreenShowsTheIconAndReturningRemovesIt() throws Exception {
        Application app = Host.newProcess(true, true);
        ActivityController<?> main = Host.startMain();
        Host.runServices();
        // Pausing the main screen is what starts the service that shows the icon. runServices
        // delivers that start before counting windows.
        main.pause();
        Host.runServices();
        assertEquals(1, overlays(app).size());

        main.resume();
        Host.runServices();
        assertTrue(overlays(app).isEmpty());
    }

    @Test
    public void aTapTogglesTheLightAndADragMovesTheIcon() throws Exception {
        Application app = Host.newProcess(true, true);
        Host.startMain();
        Host.runServices();
        app.startService(new Intent(app, FlashService.class));
        Host.runServices();
        // Earlier actions are dropped, so index 0 below is the one caused by the tap.
        Host.beaconActions.clear();
        ImageView icon = (ImageView) overlays(app).get(0);
        assertEquals(R.drawable.widget_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        // A 2-pixel move between down and up still counts as a tap. The icon image changes at
        // once, before any service has run.
        touch(icon, MotionEvent.ACTION_UP, 12, 12);
        assertEquals(R.drawable.widget_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Host.runServices();
        assertEquals("continuous", Host.beaconActions.get(0));
        assertTrue(AppPreferences.getInstance(app).isPowerOn());

        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        // A 30-by-40-pixel move makes this a drag. The asserted window position shows the layout
        // parameters were updated from it.
        touch(icon, MotionEvent.ACTION_MOVE, 40, 50);
        touch(icon, MotionEvent.ACTION_UP, 40, 50);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(-30, params.x);
        assertEquals(140, params.y);
        Host.runServices();
        assertEquals(2, Host.beaconActions.size());
    }

    @Test
    public void settingsOpenFromTheSystemAndAskForTheOverlayPermission() throws Exception {
        Application app = Host.newProcess(true, true);
        // Starting from disabled makes the single click at 413 turn the floating icon on.
        AppPreferences.getInstance(app).setFloatingWidgetEnabled(false);
        Intent preferences = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // This resolves only if the manifest gives SettingsActivity an APPLICATION_PREFERENCES
        // filter, which is how the system settings open it.
        ResolveInfo info = app.getPackageManager().resolveActivity(preferences, 0);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, preferences).setup().get();
        settings.findViewById(R.id.settings_floating_bnt_enabled_switch).performClick();
        assertTrue(AppPreferences.getInstance(app).isFloatingWidgetEnabled());
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The app asks for the overlay permission by action string, with its own package as the
        // data URI.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
    }
}
