// Stand-in for the Millennial Media ad SDK's interstitial ad, under the obfuscated names the app
// calls. No ad server is reached: by default no ad fills; only a test's own call to
// setAdAvailable makes one available. Loading reports on the main looper.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class d {
    private static boolean adAvailable = false;

    private final String placementId;
    private d_2 listener;
    private boolean loaded = false;

    /** The listener of an interstitial's load, show and close. */
    public interface d_2 {
        void a(d ad);

        void a(d ad, c errorStatus);

        void b(d ad);

        void b(d ad, c errorStatus);

        void c(d ad);

        void d(d ad);

        void e(d ad);

        void f(d ad);
    }

    /** An error status. */
    public static class c {
        private final String description;

        public c(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /** Load options. */
    public static class b {
    }

    private d(String placementId) {
        this.placementId = placementId;
    }

    public static void setAdAvailable(boolean available) {
        adAvailable = available;
    }

    /** Creates an interstitial for a placement. */
    public static d a(String placementId) throws e {
        return new d(placementId);
    }

    /** Sets the listener. */
    public void a(d_2 adListener) {
        listener = adListener;
    }

    /** Loads an ad; the listener hears of it on the main looper. */
    public void a(Context context, b options) {
        post(new Runnable() {
            @Override
            public void run() {
                loaded = adAvailable;
                if (loaded) {
                    listener.a(d.this);
                } else {
                    listener.a(d.this, new c("no ad for " + placementId));
                }
            }
        });
    }

    /** Whether an ad is loaded and ready to show. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad until it is closed: shown, then closed. */
    public void a(Context context) throws e {
        if (!loaded) throw new e("no ad loaded for " + placementId);
        loaded = false;
        Log.i("MillennialMedia", "interstitial shown for " + placementId);
        post(new Runnable() {
            @Override
            public void run() {
                listener.b(d.this);
                listener.c(d.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
