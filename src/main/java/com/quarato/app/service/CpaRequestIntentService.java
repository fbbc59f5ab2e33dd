package com.quarato.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles intents carrying referrer and publisher extras, and reports them to the CPA API. The
 * no-argument constructor lets the system create the service.
 */
public class CpaRequestIntentService extends IntentService {
    public CpaRequestIntentService(String name) {
        super(name);
    }
    
    public CpaRequestIntentService() {
        super("CpaRequestIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String referrer = "";
        String publisher = "";
        
        try {
            referrer = intent.getStringExtra("referrerExtra");
            publisher = intent.getStringExtra("publisherExtra");
        } catch (Exception ex) {
            ex.printStackTrace();
            publisher = "";
        }
        
        if (referrer == null || publisher == null || referrer.isEmpty() || publisher.isEmpty())
            return;

        // Runs on the service's worker thread. A 2xx answer records the report, so the scheduled
        // requests stop; any failure leaves it unrecorded.
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(getString(R.string.cpa_api_url)).buildUpon()
                    .appendQueryParameter("referrer", referrer)
                    .appendQueryParameter("publisher", publisher)
                    .build();
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                AppPreferences.getInstance(getApplicationContext()).setCpaSent(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }


}
