// Stand-in for the MoPub ad SDK's reward of a completed rewarded video.
package com.mopub.common;

/**
 * The real MoPubReward carries a label and an amount; this one carries nothing.
 */
public class MoPubReward {
}
