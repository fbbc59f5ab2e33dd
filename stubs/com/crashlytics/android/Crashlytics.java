// Stand-in for Crashlytics (crash reporting; no reporting server is reached): it logs an
// uncaught crash and hands it on to the handler that was there before.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    @Override
    protected void onStart(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only logs here; the real Crashlytics records the crash for upload.
        Log.e("Crashlytics", "crash in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
