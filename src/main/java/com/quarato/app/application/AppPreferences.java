/*
 * Wraps one private SharedPreferences file with typed getters and setters for app settings and
 * flags. Every key is APP_NAME plus a suffix, and each getter supplies its own default when the
 * key is absent. Writes use apply, so the new value is visible to readers at once while the disk
 * write happens in the background. One shared instance serves all callers through getInstance.
 */
package com.quarato.app.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarato.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences {
    private static final String APP_NAME = "app.mobile.anotheroneflashlight";

    private static final String FIRST_TIME = APP_NAME + ".FIRST_TIME";
    private static final String SELECTED_FLASH_MODE = APP_NAME + ".SELECTED_FLASH_MODE";
    private static final String FLOATING_WIDGET_ENABLED = APP_NAME + ".FLOATING_WIDGET_ENABLED";
    private static final String CAMPAIGN_RECEIVER_LIST_ARRAY = APP_NAME + ".CAMPAIGN_RECEIVER_LIST_ARRAY";

    private static final String FLASH_LIGHT_MODE = APP_NAME + ".FLASH_LIGHT_MODE";
    private static final String POWER_ON = APP_NAME + ".POWER_ON";
    private static final String FLASH_LIGHT_SIDE = APP_NAME + ".FLASH_LIGHT_SIDE";
    private static final String MORSE_MODE_MESSAGE = APP_NAME + ".MORSE_MODE_MESSAGE";
    private static final String CAMERA_HARDWARE_ENABLE = APP_NAME + ".CAMERA_HARDWARE_ENABLE";
    private static final String FIRST_WIDGET_CALL = APP_NAME + ".FIRST_WIDGET_CALL";
    private static final String CPA_SENT = APP_NAME + ".CPA_SENT";

    private static final String CPA_REFERRER = APP_NAME + ".CPA_REFERRER";

    private static final String PUBLISHER_ID = APP_NAME + ".PUBLISHER_ID";
    private static final String CONSENT_STRING = APP_NAME + ".CONSENT_STRING";

    private static final String AOL_GDPR_SHOWN = APP_NAME + ".AOL_GDPR_SHOWN";

    /**
     * Created by the first getInstance call; the Context passed then is the one whose
     * SharedPreferences are used.
     */
    private static AppPreferences instance;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences(APP_NAME + ".SHARED_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * synchronized prevents two first calls from creating separate instances.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) instance = new AppPreferences(context);
        return instance;
    }

    public void setFirstTime(boolean flag) {
        prefs.edit().putBoolean(FIRST_TIME, flag).apply();
    }

    public boolean isFirstTime() {
        return prefs.getBoolean(FIRST_TIME, true);
    }

    public String getSelectedFlashMode() {
        // "continuous" matches one of the action names ScreenFlashActivity handles.
        return prefs.getString(SELECTED_FLASH_MODE, "continuous");
    }

    public void setSelectedFlashMode(String mode) {
        prefs.edit().putString(SELECTED_FLASH_MODE, mode).apply();
    }

    public boolean isFloatingWidgetEnabled() {
        // Defaults to true, so the floating widget is on before the user has ever opened the
        // settings.
        return prefs.getBoolean(FLOATING_WIDGET_ENABLED, true);
    }

    public void setFloatingWidgetEnabled(boolean enabled) {
        prefs.edit().putBoolean(FLOATING_WIDGET_ENABLED, enabled).apply();
    }

    /**
     * Reads the whole list, appends one name and writes it back as a single JSON string.
     * Duplicates are kept, and order is insertion order.
     */
    public void addCampaignReceiver(String receiverName) {
        ArrayList<String> list = getCampaignReceivers();
        list.add(receiverName);

        JSONArray jsonArray = new JSONArray(list);

        prefs.edit().putString(CAMPAIGN_RECEIVER_LIST_ARRAY, jsonArray.toString()).apply();
    }

    public ArrayList<String> getCampaignReceivers() {
        ArrayList<String> list = new ArrayList<>();
        JSONArray jsonArray;
        try {
            // Before anything is stored the default is an empty string, which org.json rejects
            // with a JSONException, so the first read returns an empty list. Corrupt stored text
            // also yields an empty list.
            jsonArray = new JSONArray(prefs.getString(CAMPAIGN_RECEIVER_LIST_ARRAY, ""));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry is stored through toString, so non-string JSON values come back
                    // as their text form.
                    list.add(jsonArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void setFlashLightMode(int id) {
        prefs.edit().putInt(FLASH_LIGHT_MODE, id).apply();
    }

    public int getFlashLightMode() {
        // Stores a view id; the default is the flashlight radio button's id.
        return prefs.getInt(FLASH_LIGHT_MODE, R.id.activity_main_radio_flashlight_btn);
    }

    public void setPowerOn(boolean on) {
        prefs.edit().putBoolean(POWER_ON, on).apply();
    }

    public boolean isPowerOn() {
        return prefs.getBoolean(POWER_ON, false);
    }

    public void setFlashLightSide(boolean backSide) {
        prefs.edit().putBoolean(FLASH_LIGHT_SIDE, backSide).apply();
    }

    public boolean isFlashLightSide() {
        // Defaults to true until setCameraHardwareEnabled(false) clears it.
        return prefs.getBoolean(FLASH_LIGHT_SIDE, true);
    }

    public String getMorseMessage() {
        // The default message used when the user has not set one.
        return prefs.getString(MORSE_MODE_MESSAGE, "SOS");
    }

    public void setCameraHardwareEnabled(boolean enabled) {
        // Disabling camera hardware also clears the side flag. The two values are written by
        // separate apply calls.
        if (!enabled) setFlashLightSide(false);
        prefs.edit().putBoolean(CAMERA_HARDWARE_ENABLE, enabled).apply();
    }

    public boolean isCameraHardwareEnabled() {
        return prefs.getBoolean(CAMERA_HARDWARE_ENABLE, false);
    }

    public boolean isFirstWidgetCall() {
        return prefs.getBoolean(FIRST_WIDGET_CALL, true);
    }

    public void setFirstWidgetCall(boolean firstWidgetCall) {
        prefs.edit().putBoolean(FIRST_WIDGET_CALL, firstWidgetCall).apply();
    }

    public boolean isCpaSent() {
        return prefs.getBoolean(CPA_SENT, false);
    }

    public void setCpaSent(boolean sent) {
        prefs.edit().putBoolean(CPA_SENT, sent).apply();
    }

    public void setCpaReferrer(String referrer) {
        prefs.edit().putString(CPA_REFERRER, referrer).apply();
    }

    public String getCpaReferrer() {
        // The empty-string defaults here and in the next two getters stand for a value that has
        // not been set.
        return prefs.getString(CPA_REFERRER, "");
    }

    public void setPublisherId(String publisherId) {
        prefs.edit().putString(PUBLISHER_ID, publisherId).apply();
    }

    public String getPublisherId() {
        return prefs.getString(PUBLISHER_ID, "");
    }

    public void setConsentString(String consentString) {
        prefs.edit().putString(CONSENT_STRING, consentString).apply();
    }

    public String getConsentString() {
        return prefs.getString(CONSENT_STRING, "");
    }

    public void setAolGdprShown(boolean on) {
        prefs.edit().putBoolean(AOL_GDPR_SHOWN, on).apply();
    }

    public boolean isAolGdprShown() {
        return prefs.getBoolean(AOL_GDPR_SHOWN, false);
    }
}
