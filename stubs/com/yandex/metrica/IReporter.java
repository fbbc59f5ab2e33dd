// Stand-in for YandexMetrica's session reporter: it logs the session's pauses and resumes.
package com.yandex.metrica;

import android.util.Log;

/**
 * An interface in the real library, a class here.
 */
public class IReporter {
    public void onPauseSession() {
        Log.i(YandexMetrica.TAG, "session paused");
    }

    public void onResumeSession() {
        Log.i(YandexMetrica.TAG, "session resumed");
    }
}
