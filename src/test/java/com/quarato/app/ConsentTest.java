/*
 * Tests the app's own consent flow from start-up to the ad network. The main screen requests
 * GdprActivity for result 660 once the ad SDK has had time to set up. The test drives that screen
 * and hands its result back by hand. It then checks the stored consent string, the MillennialMedia
 * log lines and that later starts do not ask again. Host.newProcess resets statics but keeps this
 * test's shared preferences, so stored answers survive a simulated restart.
 */
package com.quarato.app;

import android.app.Application;

import com.iabtcf.decoder.TCString;
import com.quarato.app.activity.GdprActivity;
import com.quarato.app.activity.MainActivity;
import com.quarato.app.application.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: ad consent through the app's own consent screen. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /** Starts the app and waits for the ad SDK's set-up; returns the consent request, if any. */
    private static ShadowActivity.IntentForResult startAndWait(MainActivity main) {
        // Three seconds of looper time cover the delayed set-up, and the extra idle runs whatever
        // that set-up posts. The result is null when no activity was started for a result.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(main.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Answers the consent screen and hands its result back to the main screen. */
    private static void answer(MainActivity main, ShadowActivity.IntentForResult request, int button) {
        assertEquals(GdprActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(660, request.requestCode);
        // Robolectric does not run the requested activity on its own, so it is built from the same
        // intent. Its result is then passed back through receiveResult.
        GdprActivity gdpr = Robolectric.buildActivity(GdprActivity.class, request.intent).setup().get();
        gdpr.findViewById(button).performClick();
        assertTrue(gdpr.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(gdpr).getResultCode(), shadowOf(gdpr).getResultIntent());
    }

    private static boolean mmLogged(String text) {
        // Matches substrings of messages logged under that tag. mmLogged("consent") in the decline
        // test therefore rules out every consent line.
        return ShadowLog.getLogsForTag("MillennialMedia").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void acceptedConsentIsStoredAndGivenToTheAdNetworkOnce() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        answer(main, startAndWait(main), R.id.activity_gdpr_accept_btn);

        String consent = AppPreferences.getInstance(app).getConsentString();
        // Decoding the stored string checks it is a valid TCF string, not just that something was
        // saved.
        TCString decoded = TCString.decode(consent);
        for (int purpose = 1; purpose <= 10; purpose++) {
            assertTrue(decoded.getPurposesConsent().contains(purpose));
        }
        assertTrue(mmLogged("consent iab: " + consent));
        assertTrue(mmLogged("consent required: true"));

        // A later start does not ask again; the ad network starts with the stored consent.
        Host.newProcess(true, true);
        // The log is cleared after the restart, so the checks below see only the second start's
        // lines.
        ShadowLog.clear();
        MainActivity again = Host.startMain().get();
        assertNull(startAndWait(again));
        assertTrue(mmLogged("consent required: false"));
        assertTrue(mmLogged("consent iab: " + consent));
    }

    @Test
    public void declinedConsentStoresNothing() throws Exception {
        Application app = Host.newProcess(true, true);
        MainActivity main = Host.startMain().get();
        ShadowActivity.IntentForResult request = startAndWait(main);
        answer(main, request, R.id.activity_gdpr_decline_btn);
        // Declining stores an empty string, yet the screen is still marked shown, so it will not
        // open again.
        assertEquals("", AppPreferences.getInstance(app).getConsentString());
        assertFalse(mmLogged("consent"));
        assertTrue(AppPreferences.getInstance(app).isAolGdprShown());
    }
}
