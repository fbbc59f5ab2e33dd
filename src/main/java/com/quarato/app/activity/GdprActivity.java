/*
 * Shows the consent screen and records that it has been answered. Accepting builds an IAB TCF v2
 * consent string and returns it as the activity result before closing. Declining only records the
 * answer and closes. Both buttons go through answered(), so the shown flag is set before the
 * screen finishes.
 */
package com.quarato.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.iabtcf.encoder.TCStringEncoder;
import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;

import java.time.Instant;

/**
 * The app's own GDPR consent screen, opened by MainActivity for result 660. Either choice marks
 * it shown, so it opens once. Accepting returns the IAB TCF consent string in the "consent"
 * extra; declining (or going back) returns none.
 */
public class GdprActivity extends AppCompatActivity {

    // IAB TCF v2 purposes 1 to 10, all consented on accept.
    private static final int PURPOSE_COUNT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        findViewById(R.id.activity_gdpr_accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must come before finish() in answered(), or the caller gets no result.
                // The string is built at click time, so its created and last-updated times are the
                // moment of acceptance.
                setResult(RESULT_OK, new Intent().putExtra("consent", encodeConsent()));
                answered();
            }
        });
        findViewById(R.id.activity_gdpr_decline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives RESULT_CANCELED with no intent and no
                // "consent" extra.
                answered();
            }
        });
    }

    /**
     * Setting the shown flag here is what stops the app from opening the screen again on a later
     * start. ConsentTest checks this for both buttons.
     */
    private void answered() {
        AppPreferences.getInstance(this).setAolGdprShown(true);
        finish();
    }

    /**
     * Both timestamps share one Instant, so created and last-updated are always equal. Only
     * purpose consents are added; every other section keeps the builder's defaults.
     */
    private String encodeConsent() {
        Instant now = Instant.now();
        TCStringEncoder.Builder builder = TCStringEncoder.newBuilder()
                .version(2)
                .created(now)
                .lastUpdated(now)
                .cmpVersion(1)
                .consentScreen(1)
                .consentLanguage("EN")
                .tcfPolicyVersion(2);
        // Purposes are numbered from 1, so the loop adds exactly 1 to 10 inclusive, ten bits in
        // all. ConsentTest decodes the string and checks each one.
        for (int purpose = 1; purpose <= PURPOSE_COUNT; purpose++) {
            builder.addPurposesConsent(purpose);
        }
        return builder.encode();
    }
}
