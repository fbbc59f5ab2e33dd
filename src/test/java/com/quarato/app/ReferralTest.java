/*
 * Tests how install referrers are parsed and stored, and the one-time CPA report built from them.
 * CampaignReceiver is called directly with referrer strings, and AppPreferences is checked for the
 * referrer and publisher it keeps. The report test runs a local HTTP server at the configured CPA
 * URL. It takes the report request the main screen schedules and runs CpaRequestIntentService on
 * it synchronously.
 */
package com.quarato.app;

import android.app.Application;
import android.content.Intent;

import com.quarato.app.activity.MainActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.broadcastreceiver.CampaignReceiver;
import com.quarato.app.service.CpaRequestIntentService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: install referral and the CPA report. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private static void refer(Application app, String referrer) {
        new CampaignReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    private static void handle(Intent request) {
        // Runs onHandleIntent on the calling thread, so the request has finished when this
        // returns.
        Robolectric.buildIntentService(CpaRequestIntentService.class, request).create().handleIntent();
    }

    private static void report(String referrer, String publisher) {
        handle(new Intent(RuntimeEnvironment.getApplication(), CpaRequestIntentService.class)
                .putExtra("referrerExtra", referrer).putExtra("publisherExtra", publisher));
    }

    @Test
    public void acReferrerIsStoredWithoutItsMarkerAndOnlyTheFirstCounts() throws Exception {
        Application app = Host.newProcess(true, true);
        refer(app, "ac*xyz:42");
        refer(app, "other:7");
        AppPreferences prefs = AppPreferences.getInstance(app);
        // Every referrer is appended to the list, but only the first sets the CPA referrer and
        // publisher. Example: "ac*xyz:42" gives xyz and 42, and "other:7" changes neither.
        assertEquals(Arrays.asList("ac*xyz:42", "other:7"), prefs.getCampaignReceivers());
        assertEquals("xyz", prefs.getCpaReferrer());
        assertEquals("42", prefs.getPublisherId());
    }

    @Test
    public void inReferrerIsIgnoredAndUnmarkedOneIsStoredAsItIs() throws Exception {
        Application app = Host.newProcess(true, true);
        refer(app, "in*xyz:42");
        assertEquals("", AppPreferences.getInstance(app).getCpaReferrer());

        // Clears the default preferences file, which holds the referrer values, so the next
        // referrer is treated as the first.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        refer(app, "plain:7");
        assertEquals("plain", AppPreferences.getInstance(app).getCpaReferrer());
        assertEquals("7", AppPreferences.getInstance(app).getPublisherId());
    }

    @Test
    public void theReferrerKeyAndTheAppPrefixAreStripped() throws Exception {
        Application app = Host.newProcess(true, true);
        // Both prefixes are removed before parsing, leaving "ac*xyz:42", which gives xyz and 42.
        refer(app, "referrer=beaconflash_ac*xyz:42");
        assertEquals("xyz", AppPreferences.getInstance(app).getCpaReferrer());
        assertEquals("42", AppPreferences.getInstance(app).getPublisherId());
    }

    @Test
    public void incompleteReferrersAreStoredWithoutACrash() throws Exception {
        Application app = Host.newProcess(true, true);
        refer(app, "abc:");
        refer(app, "referrer=");
        refer(app, "100%");
        AppPreferences prefs = AppPreferences.getInstance(app);
        // Malformed values are still recorded in the list. Only "abc:" sets a referrer, and its
        // empty part after the colon gives an empty publisher.
        assertEquals(Arrays.asList("abc:", "referrer=", "100%"), prefs.getCampaignReceivers());
        assertEquals("abc", prefs.getCpaReferrer());
        assertEquals("", prefs.getPublisherId());
    }

    /** Starts the app and returns the first CPA request it schedules, or null. */
    private static Intent startAndTakeCpaRequest(Application app) throws InterruptedException {
        MainActivity main = Host.startMain().get();
        Intent request = null;
        // The request is scheduled on a background executor in real time, so this polls for up to
        // about one second, 20 times 50 ms.
        for (int i = 0; i < 20 && request == null; i++) {
            Thread.sleep(50);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(CpaRequestIntentService.class.getName())) request = started;
            }
        }
        // The later scheduled requests are not waited for.
        ReflectionHelpers.<ScheduledExecutorService>getField(main, "executor").shutdownNow();
        return request;
    }

    @Test
    public void aStartReportsTheReferralOnceAndLaterStartsStopAsking() throws Exception {
        Application app = Host.newProcess(true, true);
        refer(app, "ac*xyz:42");
        URI api = URI.create(app.getString(R.string.cpa_api_url));
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext(api.getPath(), exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            handle(startAndTakeCpaRequest(app));
            assertEquals(Collections.singletonList("referrer=xyz&publisher=42"), queries);
            assertTrue(AppPreferences.getInstance(app).isCpaSent());

            Host.newProcess(true, true);
            // After restart the sent flag survives in preferences, so the main screen schedules no
            // request.
            assertNull(startAndTakeCpaRequest(app));

            report("xyz", "");
            assertEquals(1, queries.size());
        } finally {
            // The server is stopped even when an assertion fails, so the port is free for later
            // tests.
            server.stop(0);
        }
    }

    @Test
    public void aFailedCpaReportIsNotRecorded() throws Exception {
        Application app = Host.newProcess(true, true);
        report("xyz", "42");
        // A request with no extras is also handled without marking the report as sent.
        handle(new Intent(app, CpaRequestIntentService.class));
        assertFalse(AppPreferences.getInstance(app).isCpaSent());
    }
}
