// Stand-in for the MoPub ad SDK's consent change callback.
package com.mopub.common.privacy;

import android.support.annotation.NonNull;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus,
            @NonNull ConsentStatus newConsentStatus, boolean canCollectPersonalInfo);
}
