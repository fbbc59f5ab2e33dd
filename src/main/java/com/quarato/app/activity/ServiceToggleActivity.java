/*
 * Stops FlashService while a screen of this type is in the foreground and starts it again when
 * that screen leaves. Both steps happen only while the floating widget is enabled in
 * AppPreferences. The flag is read on each call, so a change made while the screen is open takes
 * effect on the next pause.
 */
package com.quarato.app.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.FlashService;

public class ServiceToggleActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        stopFlashService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        startFlashService();
    }

    private void startFlashService() {
        if (AppPreferences.getInstance(this).isFloatingWidgetEnabled()) {
            startService(new Intent(this, FlashService.class));
        }
    }

    private void stopFlashService() {
        if (AppPreferences.getInstance(this).isFloatingWidgetEnabled()) {
            stopService(new Intent(this, FlashService.class));
        }
    }
}
