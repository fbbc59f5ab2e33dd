// Stand-in for the MoPub ad SDK (not served by any registry here): initialisation and consent only.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean initialized = false;
    private static PersonalInfoManager personalInfoManager;

    public static boolean isSdkInitialized() {
        return initialized;
    }

    /**
     * Like the real SDK, reports the end of initialisation later, on the main looper.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
            final SdkInitializationListener listener) {
        // The context and configuration are ignored here, unlike in the real SDK, which uses them
        // to set up its ads.
        personalInfoManager = new PersonalInfoManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /**
     * Null until initializeSdk has been called.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
