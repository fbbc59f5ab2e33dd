// Stand-in for the MoPub ad SDK's consent manager. It has no consent dialog of its own, so the
// app's own consent screen is the one that shows.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoManager {
    private final List<ConsentStatusChangeListener> listeners = new ArrayList<>();

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        listeners.add(listener);
    }

    public boolean shouldShowConsentDialog() {
        // Always false here, where the real manager checks GDPR and stored consent.
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_FILL);
    }

    public void showConsentDialog() {
    }
}
