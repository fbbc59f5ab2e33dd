/*
 * Application-level setup. It registers crash reporting and AppMetrica, keeps a static reference
 * to itself, and holds two unlock flags in memory. On a configuration change it refreshes every
 * placed home-screen widget of WidgetProvider. Those flags are plain fields, so they start false
 * in each new process and are never persisted.
 */
package com.quarato.app.application;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

import com.quarato.app.widget.WidgetProvider;
import com.crashlytics.android.Crashlytics;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

public class BeaconApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until the Application has been created.
     */
    private static BeaconApplication instance;

    private boolean extraBrightUnlocked = false;
    private boolean superStrobeUnlocked = false;

    public static BeaconApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        instance = this;

        YandexMetrica.activate(getApplicationContext(), "YOUR_APPMETRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetProvider.class);
        // All widget ids of this provider; the broadcast targets every placed instance.
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // The flag is set before the broadcast is sent, so it is already stored when the update is
        // delivered.
        AppPreferences.getInstance(getApplicationContext()).setFirstWidgetCall(true);

        sendBroadcast(intent);
    }

    public boolean isExtraBrightUnlocked() {
        return extraBrightUnlocked;
    }

    public void setExtraBrightUnlocked(boolean extraBrightUnlocked) {
        this.extraBrightUnlocked = extraBrightUnlocked;
    }

    public boolean isSuperStrobeUnlocked() {
        return superStrobeUnlocked;
    }

    public void setSuperStrobeUnlocked(boolean superStrobeUnlocked) {
        this.superStrobeUnlocked = superStrobeUnlocked;
    }
}
