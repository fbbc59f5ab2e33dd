/*
 * Draws a one-light home-screen widget and toggles the light when it is tapped. A tap arrives as
 * an ordinary widget update, so a stored first-call flag decides whether an update is a redraw or
 * a tap. The flag is cleared on the first update, and every later update toggles the light through
 * FlashService. Every update then redraws the light from the stored power state and re-attaches
 * the tap intent.
 */
package com.quarato.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.FlashService;

/**
 * Home-screen widget with one light. An update that is a first call (after placing, or after a
 * configuration change in BeaconApplication) only draws it. Any other update comes from a tap on
 * the light, so it toggles the light as the floating icon does, then draws again.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppPreferences appPreferences = AppPreferences.getInstance(context.getApplicationContext());

        // This check assumes whoever triggers a redraw-only update sets the flag back to true
        // first. Otherwise that update would toggle the light as if it were a tap.
        if (appPreferences.isFirstWidgetCall()) {
            appPreferences.setFirstWidgetCall(false);
        } else {
            FlashService.toggleLight(context.getApplicationContext());
        }

        // BeaconService's "updateWidget" redraws the light once the toggle has been handled.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The image is read from the stored power state right after the toggle call. If the toggle
        // has not yet changed that state, the old image is drawn until the later redraw.
        remoteViews.setImageViewResource(R.id.widget_enabled_light,
                appPreferences.isPowerOn() ? R.drawable.widget_on : R.drawable.widget_off);
        // The tap intent is re-attached on every update. Each RemoteViews replaces the last, and
        // without it the light would stop responding to taps.
        remoteViews.setOnClickPendingIntent(R.id.widget_enabled_light, createTapIntent(context, appWidgetIds));
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * A tap on the light sends an update for the widgets back to this provider.
     */
    public static PendingIntent createTapIntent(Context context, int[] appWidgetIds) {
        // The explicit component sends the broadcast only to this provider. The update action
        // makes AppWidgetProvider route it to onUpdate with the ids extra.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, WidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent. Each call
        // replaces its ids extra rather than creating a new intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
