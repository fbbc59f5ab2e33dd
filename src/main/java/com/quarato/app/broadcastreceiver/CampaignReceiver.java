/*
 * Handles a broadcast carrying a "referrer" extra. It stores the raw string through
 * AppPreferences, strips a "referrer=" wrapper and the "beaconflash_" prefix, and splits what
 * remains at ':' into a referrer and a publisher id. The first handled broadcast, tracked by a
 * "firstTime" boolean in the default SharedPreferences, takes one of three branches chosen by the
 * "in*" or "ac*" markers; these save the CPA referrer and publisher id and, below API 23, start
 * CpaRequestIntentService. Every non-null referrer is then URL-decoded, but only for logging.
 */
package com.quarato.app.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.CpaRequestIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampaignReceiver extends BroadcastReceiver {
    static final String TAG = "CampaignReceiver";
    /**
     * Set at the start of onReceive and read later in the same call, when the service is started.
     */
    private Context context;
    private AppPreferences campaignPrefs;
    /**
     * Removed with replaceAll, which reads it as a regex; it holds no regex metacharacters, so it
     * is matched literally and every occurrence is dropped.
     */
    private String prefix = "beaconflash_";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Campaign Receiver received broadcast");
        String rawReferrerString = intent.getStringExtra("referrer");
        String intentReferrer = "";
        String publisherId = "";

        // store campaign to SharedPreferences
        this.context = context;
        // Assigned before any branch so the store calls and the service start below can use it.
        campaignPrefs = AppPreferences.getInstance(context);

        // A broadcast with no "referrer" extra does nothing after the log line above.
        if (rawReferrerString != null) {
            Log.d(TAG, "raw: " + rawReferrerString);
            // The raw, undecoded string is stored on every broadcast, whether or not the one-time
            // attribution below runs.
            campaignPrefs.addCampaignReceiver(rawReferrerString);
            Log.d(TAG, "Campaign stored to preferences- " + rawReferrerString);

            // process the raw referrer
            String campaign = "";
            if (rawReferrerString.contains("referrer=")) {
                // Takes the text between the first and second '='. For "referrer=abc" this gives
                // "abc", and for "referrer=" it gives "".
                campaign = rawReferrerString.split("=", -1)[1]; // take everything after "referrer="
            } else {
                campaign = rawReferrerString;
            }
            // For "beaconflash_ac*xyz:42" this leaves "ac*xyz:42".
            if (campaign.contains(prefix)) {
                campaign = campaign.replaceAll(prefix, "");
            }
            // The part before the first ':' is the referrer and the part after it is the publisher
            // id. For "ac*xyz:42" this gives "ac*xyz" and "42", and for "ac*xyz:" an empty id.
            if (campaign.contains(":")) {
                // With more than one ':' only the first two pieces are used, so "a:b:c" gives "a"
                // and "b". Without a ':' both values stay "", and that empty referrer later falls
                // through to the last branch, which stores empty strings.
                String[] referrerComponents = campaign.split(":", -1);
                intentReferrer = referrerComponents[0];
                publisherId = referrerComponents[1];
            }

            // only handled the first time a referrer is received
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag defaults to false, so only a broadcast arriving before it is set to true
            // below gets here; later broadcasts go straight to decoding.
            if (!prefs.getBoolean("firstTime", false)) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = "", networkOperator = "", deviceId = "";
                // Any exception, such as a null manager or a denied phone-state permission, is
                // caught and leaves the values not yet read as empty strings.
                try {
                    simCountry = manager.getSimCountryIso().toUpperCase();
                    networkOperator = manager.getNetworkOperator().toUpperCase();
                    deviceId = manager.getDeviceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor;
                // With ".*" on both sides, lookingAt succeeds when "ac*" (or "in*" below) appears
                // anywhere in the referrer, not only at its start. The in* test runs first, so a
                // referrer holding both markers takes the in* branch.
                Matcher acMatcher = Pattern.compile(".*ac\\*.*").matcher(intentReferrer);
                boolean inMatch = Pattern.compile(".*in\\*.*").matcher(intentReferrer).lookingAt();
                // Nothing is stored in this branch, yet the flag is still set afterwards, so such
                // a referrer uses up the one-time handling.
                if (inMatch) {
                    /* referrers containing in* are ignored */
                    intentReferrer.replaceFirst("in\\*", "");
                } else if (acMatcher.lookingAt()) {
                    /* referrers containing ac*: store the referrer without the ac* marker */
                    String base62ForAPI = intentReferrer.replaceFirst("ac\\*", "");
                    // The ac* branch stores the referrer but starts no service, unlike the last
                    // branch.
                    campaignPrefs.setCpaReferrer(base62ForAPI);
                    campaignPrefs.setPublisherId(publisherId);
                } else {
                    campaignPrefs.setCpaReferrer(intentReferrer);
                    campaignPrefs.setPublisherId(publisherId);

                    // before Android 6.0, send the attribution right away through the intent service
                    if (Build.VERSION.SDK_INT < 23) {
                        // On API 23 and above no service is started here; the values are only kept
                        // in AppPreferences.
                        if (this.context != null) {
                            Intent sendCpaInfoIntent = new Intent(this.context, CpaRequestIntentService.class);
                            sendCpaInfoIntent.putExtra("referrerExtra", intentReferrer);
                            sendCpaInfoIntent.putExtra("publisherExtra", publisherId);
                            this.context.startService(sendCpaInfoIntent);
                        }
                    }
                }
                // Reached after all three branches, so any first referrer, even an empty or in*
                // one, sets the flag; apply writes it asynchronously.
                editor = prefs.edit();
                editor.putBoolean("firstTime", true);
                editor.apply();
            }

            String decodedReferrer = "";
            try {
                // Malformed percent escapes such as "%zz" throw IllegalArgumentException, which
                // leaves an empty string in the log.
                decodedReferrer = URLDecoder.decode(rawReferrerString, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "decoded: " + decodedReferrer);
        }
    }
}
