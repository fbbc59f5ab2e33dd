// Stand-in for the MoPub ad SDK's consent dialog callback.
package com.mopub.common.privacy;

import android.support.annotation.NonNull;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(@NonNull MoPubErrorCode errorCode);
}
