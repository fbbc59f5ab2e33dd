// Stand-in for YandexMetrica (analytics; no analytics server is reached): it logs what it is
// given.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    static final String TAG = "YandexMetrica";

    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activated for " + context.getPackageName());
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking on");
    }

    public static void reportEvent(String eventName, String jsonValue) {
        // Only logs here; the real library sends events to its servers.
        Log.i(TAG, "event: " + eventName + " " + jsonValue);
    }

    public static IReporter getReporter(Context context, String apiKey) {
        return new IReporter();
    }
}
