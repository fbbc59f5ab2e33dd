package com.quarato.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;

/**
 * Lets the user switch the floating widget on or off. The screen inherits the FlashService stop
 * and restart around its lifetime, so turning the switch on makes the service start when this
 * screen is paused.
 */
public class SettingsActivity extends ServiceToggleActivity {

    private SwitchCompat enabledSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        enabledSwitch = findViewById(R.id.settings_floating_bnt_enabled_switch);
        boolean enable = AppPreferences.getInstance(this).isFloatingWidgetEnabled();
        // The switch is set before the listener is attached, so the initial value is not written
        // back.
        enabledSwitch.setChecked(enable);

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before any permission check, so it stays enabled even if
                // the user declines the overlay permission.
                AppPreferences.getInstance(SettingsActivity.this).setFloatingWidgetEnabled(isChecked);
                if (isChecked) {
                    // Overlay permission became a runtime grant on API 23; older versions skip the
                    // request.
                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(SettingsActivity.this)) {
                        requestOverlayPermission();
                    }
                }
            }
        });
    }

    @TargetApi(23)
    public void requestOverlayPermission() {
        // Opens the system overlay-permission screen for this package. The result for request code
        // 1023 is not handled in this class.
        startActivityForResult(
                new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())),
                1023
        );
    }
}
