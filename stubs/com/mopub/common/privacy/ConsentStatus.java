// Stand-in for the MoPub ad SDK's consent states.
package com.mopub.common.privacy;

/**
 * The real enum also has POTENTIAL_WHITELIST and DNT.
 */
public enum ConsentStatus {
    UNKNOWN, EXPLICIT_YES, EXPLICIT_NO
}
