/*
 * Checks how MainActivity starts under the three device set-ups that Host.newProcess builds:
 * permission and flash, permission without flash, and flash without permission. Each test opens
 * the main screen with Host.startMain and runs the started services with Host.runServices. It then
 * checks Host.beaconActions, where a plain start is recorded as a null action, and
 * ShadowAlertDialog for the warning.
 */
package com.quarato.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.quarato.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withPermissionAndFlashStartsBeaconService() throws Exception {
        Host.newProcess(true, true);
        Host.startMain();
        Host.runServices();
        // The plain start has no action.
        assertTrue(Host.beaconActions.contains(null));
        // getLatestAlertDialog is null when no dialog was created, so with permission and a flash
        // no warning appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutFlashWarnsOnce() throws Exception {
        Host.newProcess(true, false);
        Host.startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No camera flash", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // Clears the shadow's record of dialogs, so the null below means the second start showed
        // no dialog, rather than hiding the first one.
        ShadowAlertDialog.reset();
        Host.startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPermissionAsksAndGrantingStarts() throws Exception {
        Host.newProcess(false, true);
        ActivityController<MainActivity> main = Host.startMain();
        // Exactly the CAMERA permission must be requested, and before any answer no service run
        // records a plain start.
        String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        Host.runServices();
        assertFalse(Host.beaconActions.contains(null));

        // Delivers the system's answer by hand, with request code 130 and the permission granted;
        // only after this may a service run record the plain start.
        main.get().onRequestPermissionsResult(130, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.runServices();
        assertTrue(Host.beaconActions.contains(null));
    }
}
