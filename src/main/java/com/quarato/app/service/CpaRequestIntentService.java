package com.quarato.app.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles intents carrying referrer and publisher extras. The no-argument constructor lets the
 * system create the service.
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
        
        if (!referrer.isEmpty() && !publisher.isEmpty())
            return;
    }


}
