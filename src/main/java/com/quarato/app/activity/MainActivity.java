/*
 * Drives the flashlight screen. It turns toggle, radio and image clicks into stored preferences
 * and into intents that start BeaconService with an action such as "off", "morse", "strobe",
 * "continuous" or "super_strobe". onCreate wires the views, checks flash hardware and camera
 * permission, starts the ad SDK three seconds later and schedules up to five referral reports.
 * onResume restores the controls from AppPreferences; onPause shows the floating widget and a
 * notification whose tap sends "off". Two premium toggles stay locked until an ad finishes: a
 * permission dialog picks the network, showAdForNetwork loads a rewarded video or an interstitial,
 * and the completion callbacks set unlock flags on beaconApp. Consent runs through the MoPub
 * consent manager and GdprActivity, whose result under request code 660 passes the stored consent
 * string on to initAdNetwork.
 */
package com.quarato.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.application.BeaconApplication;
import com.quarato.app.dialog.AdPermissionDialogFragment;
import com.quarato.app.service.BeaconService;
import com.quarato.app.service.CpaRequestIntentService;
import com.crashlytics.android.Crashlytics;
import com.millennialmedia.a_2;
import com.millennialmedia.d;
import com.millennialmedia.e;
import com.millennialmedia.h;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Main application screen. Hosts most of the user interaction, as well as advertising.
 */
public class MainActivity extends ServiceToggleActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
    RadioGroup.OnCheckedChangeListener, AdPermissionDialogFragment.PermissionListener, MoPubRewardedVideoListener,
    MoPubView.BannerAdListener {
    private static final String TAG = "MainActivity";

    // Default camera permission request/result code
    private static final int CAMERA_PERMISSION_REQ = 130;

    // Constants used to send values to the Ad Permission dialog fragment.
    private static final String AD_NETWORK_MOPUB = "mopub";
    /**
     * Both network values are also the case labels in showAdForNetwork and onPermissionResult, so
     * a string that matches neither selects no ad at all.
     */
    private static final String AD_NETWORK_AOL = "aol";

    // Service keys and ad unit ids.
    private static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";
    /**
     * Used only to build the SdkConfiguration; the rewarded video is loaded, checked and shown
     * under MOPUB_REWARDED_AD_ID instead.
     */
    private static final String MOPUB_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
    private static final String MOPUB_REWARDED_AD_ID = "YOUR_MOPUB_REWARDED_AD_UNIT_ID";
    private static final String AOL_ADVERT_ID = "YOUR_AOL_SITE_ID";

    /**
     * Holds the two unlock flags: the toggle listeners read them, and the ad completion callbacks
     * set them.
     */
    private BeaconApplication beaconApp;
    /**
     * Persists power, mode, side, widget, consent and referral state; restoreUiState rebuilds the
     * visible controls from it on every resume.
     */
    private AppPreferences prefs;

    private RadioGroup modeGroup;
    private NotificationManager notificationManager;

    private ToggleButton screenPowerToggle;
    private ToggleButton widgetToggle;

    private ToggleButton superStrobeToggle;
    private ToggleButton extraBrightToggle;

    private ImageView screenModeThumb;
    private ViewGroup contentView;

    /**
     * Set once in onCreate. When false, a granted permission shows the unsupported dialog instead
     * of starting the service, and restoreUiState removes the screen-mode click handler.
     */
    private boolean hasFlash = false;
    private int lastState = 0;
    private int lastMode = 0;
    private int[] scratchPair = new int[2];
    /**
     * onCreate sets it once on the main thread, and each scheduled referral task rewrites it on
     * the executor thread.
     */
    private boolean cpaRequested = false;
    /**
     * Stays null unless both a referrer and a publisher id are stored, which is why onDestroy
     * checks it before shutdownNow cancels any tasks not yet run.
     */
    private ScheduledExecutorService executor;
    /**
     * Starts as the MoPub value, so if the SDK is already initialized when initMoPubSdk runs, a
     * rewarded video loads; onPermissionResult reassigns it before each later ad load.
     */
    private String adNetwork = AD_NETWORK_MOPUB;

    /**
     * Null until initMoPubSdk takes its not-initialized branch; every later use checks for null
     * first.
     */
    private PersonalInfoManager consentManager;
    /**
     * At most one player is alive at a time: playSound releases the previous one before creating
     * the next, and onDestroy releases the last.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created on the first loadInterstitial call and reused afterwards; each call attaches a fresh
     * listener to it.
     */
    private d interstitialAd;

    /**
     * Called during creation of the Activity.
     *
     * @param savedInstanceState Bundle of saved objects to restore.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before any view or preference work, so failures later in
        // onCreate are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        beaconApp = BeaconApplication.getInstance();
        prefs = AppPreferences.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        contentView = findViewById(android.R.id.content);
        superStrobeToggle = findViewById(R.id.activity_main_super_strobe_btn);
        superStrobeToggle.setOnCheckedChangeListener(createSuperStrobeListener());
        extraBrightToggle = findViewById(R.id.activity_main_extra_bright_btn);
        extraBrightToggle.setOnCheckedChangeListener(createExtraBrightListener());
        screenModeThumb = findViewById(R.id.activity_main_screen_mode_thumb_img);
        screenModeThumb.setOnClickListener(createScreenModeListener());

        widgetToggle = findViewById(R.id.activity_main_widget_imgview);
        widgetToggle.setOnCheckedChangeListener(createWidgetToggleListener());
        screenPowerToggle = findViewById(R.id.activity_main_screen_power_frame);
        screenPowerToggle.setOnCheckedChangeListener(createPowerToggleListener());
        modeGroup = findViewById(R.id.activity_main_radio_group);

        // Needs both the camera and the camera-flash features. The result is also stored so that
        // showFlashNotification can check it without this activity's field.
        hasFlash = hasFlashHardware(MainActivity.this);
        prefs.setCameraHardwareEnabled(hasFlash);
        // Read here, and again by each scheduled CPA task before it asks.
        cpaRequested = prefs.isCpaSent();

        // The Handler is created on the main thread, so initMoPubSdk runs there 3000 ms later,
        // after onCreate and the first layout have finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initMoPubSdk();
            }
        }, 3000);

        // From API 23 the camera permission is granted at run time, so it is checked or requested
        // first. Below that it comes with installation, and the service starts, or the warning
        // shows, straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissions(CAMERA_PERMISSION_REQ);
        } else {
            startFlashOrWarn();
        }
        // The stored referral is reported on every API level until a report has gone.
        scheduleCpaRequests();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 30 is the return from openAppSettings. The result code is ignored and the
        // permission is simply checked again, so a grant made in settings starts the service,
        // while a refusal prompts once more.
        if (requestCode == 30) {
            checkPermissions(CAMERA_PERMISSION_REQ);
        } else if (requestCode == 660) {
            if ((data != null) && (data.hasExtra("consent"))) {
                String consent = data.getStringExtra("consent");
                Log.d(TAG, "consent string from oath is " + consent);
                prefs.setConsentString(consent);
                initAdNetwork(true);
            }
        }
    }

    @Override protected void onPause() {
        YandexMetrica.getReporter(this, YANDEX_API_KEY).onPauseSession();
        super.onPause();

        // Leaving the screen brings up the floating widget if it is enabled; the toggle listener
        // hides it again with View.GONE.
        if (prefs.isFloatingWidgetEnabled()) {
            updateWidget(View.VISIBLE);
        }

        // showFlashNotification adds its own checks for flashlight side and camera hardware, so
        // power-on alone may still post nothing.
        if (prefs.isPowerOn()) {
            showFlashNotification();
        }
    }


    @Override protected void onResume() {
        super.onResume();

        // 555 is the id that showFlashNotification posts under, so coming back to the screen
        // removes the notification left by onPause.
        notificationManager.cancel(555);
        restoreUiState();
        YandexMetrica.getReporter(this, YANDEX_API_KEY).onResumeSession();
    }


    @Override protected void onDestroy() {
        super.onDestroy();
        if (executor != null)
            executor.shutdownNow();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }


    @Override public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first (camera) result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The Activity result constants are reused as a simple granted or denied flag for
            // handlePermissionResult.
            handlePermissionResult(requestCode, Activity.RESULT_OK);
        } else {
            for (String perm : permissions) {
                ContextCompat.checkSelfPermission(this, perm);
            }
            handlePermissionResult(requestCode, Activity.RESULT_CANCELED);
        }
    }

    /**
     * Checks if the MoPub SDK is initialized. If it is, then it loads the appropriate ad provider
     * ad. If not, it forces initialization and asks if the user wants to consent to ad tracking,
     * then the appropriate ad is shown as needed.
     */
    private void initMoPubSdk() {
        // When the SDK is already up, an ad for the current adNetwork, initially MoPub's rewarded
        // video, is loaded right away; otherwise consent handling starts once initialization
        // finishes.
        if (MoPub.isSdkInitialized()) {
            showAdForNetwork();
        } else {
            SdkConfiguration config = new SdkConfiguration.Builder(MOPUB_AD_UNIT_ID).build();
            MoPub.initializeSdk(this, config, createSdkInitListener());

            // Fetched right after initializeSdk is called and checked for null before the status
            // listener is subscribed.
            consentManager = MoPub.getPersonalInformationManager();

            if (consentManager != null) {
                consentManager.subscribeConsentStatusChangeListener(createConsentChangeListener());
            }
        }
    }

    /**
     * Handler for the flashlight initialization. Starts the flashlight service when the
     * device has a camera flash, otherwise shows a warning dialog.
     */
    private void startFlashOrWarn() {
        if (hasFlash) {
            startBeaconService();
        } else {
            showUnsupportedDialog();
        }
    }

    /**
     * Initializes the ad network that uses it. In this case, AOL/Oath / Millenial Media.
     *
     * @param forceRemove True when returning from the GDPR consent screen.
     */
    private void initAdNetwork(boolean forceRemove) {
        // The whole setup sits in one try block, so any exception is printed and the rest of the
        // setup is skipped without ending the activity.
        try {
            h.a(beaconApp);
            a_2 config = new a_2();
            config.a(AOL_ADVERT_ID);	// App ID
            config.a(true);
            config.b(true);
            h.a(config);
            h.a(forceRemove);
            String consent = prefs.getConsentString();
            // The stored consent string is passed on only when it is non-empty.
            if (!consent.isEmpty()) {
                h.a("iab", consent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a MoPub rewarded video ad.
     */
    private void loadRewardedVideo() {
        // Results arrive at this activity's rewarded video callbacks: a load success shows the
        // video, a load failure unchecks superStrobeToggle, and a completion unlocks super strobe.
        MoPubRewardedVideos.loadRewardedVideo(MOPUB_REWARDED_AD_ID);
        MoPubRewardedVideos.setRewardedVideoListener(this);
    }

    /**
     * Loads an interstitial AOL/Millenial Media ad, which is a screen that shows until the user taps the "X".
     */
    private void loadInterstitial() {
        // If creation throws, the method returns and no ad is requested; the field stays null, so
        // the next call tries again.
        if (interstitialAd == null) {
            try {
                interstitialAd = d.a("interstitial");
            } catch (e e) {
                e.printStackTrace();
                return;
            }
        }

        // Of these overrides, only c(d) changes app state, through the unlock flag, and only the
        // first a(d) passes this activity on to the ad; the rest only log. No override here
        // unchecks extraBrightToggle, unlike the rewarded path.
        interstitialAd.a(new d.d_2() {
            @Override
            public void a(d ad) {
                Log.i(TAG, "Interstitial Ad loaded.");
                if (interstitialAd.a()){
                    try {
                        interstitialAd.a(MainActivity.this);
                    } catch (e e) {
                        Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG,"Unable to show interstitial. Ad not loaded.");
                }
            }

            @Override
            public void a(d ad, d.c errorStatus) {
                Log.i(TAG,"Interstitial Ad load failed.");
            }

            @Override
            public void b(d ad) {
                Log.i(TAG,"Interstitial Ad shown.");
            }

            @Override
            public void b(d ad, d.c errorStatus) {
                Log.i(TAG,"Interstitial Ad show failed.");
            }

            @Override
            public void c(d ad) {
                Log.i(TAG,"Interstitial Ad closed.");
                // Watched: extra bright is unlocked.
                beaconApp.setExtraBrightUnlocked(true);
            }

            @Override
            public void d(d ad) {
                Log.i(TAG,"Interstitial Ad clicked.");
            }

            @Override
            public void e(d ad) {
                Log.i(TAG,"Interstitial Ad left application.");
            }

            @Override
            public void f(d ad) {
                Log.i(TAG,"Interstitial Ad expired.");
            }
        });

        interstitialAd.a((Context) this, (d.b) null);
    }


    private void handlePermissionResult(int requestCode, int result) {
        // Only the camera request code is handled. A denial sends the user to the app settings
        // screen, and its return under code 30 checks the permission again.
        if (requestCode == CAMERA_PERMISSION_REQ) {
            if (result == Activity.RESULT_OK) {
                startFlashOrWarn();
            } else if (result == Activity.RESULT_CANCELED) {
                openAppSettings();
            }
        }
    }


    private SdkInitializationListener createSdkInitListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d(TAG, "SDK initialized.");

                // A required MoPub consent dialog takes precedence. Otherwise GdprActivity opens
                // once, gated by isAolGdprShown, and after that initAdNetwork(false) runs
                // directly; the GDPR return path calls it with true instead. No ad is loaded here.
                if ((consentManager != null) && (consentManager.shouldShowConsentDialog())) {
                    consentManager.loadConsentDialog(createConsentDialogListener());
                } else {
                    if (!prefs.isAolGdprShown()) {
                        openGdprConsent();
                    } else {
                        initAdNetwork(false);
                    }
                }
            }
        };
    }


    private boolean hasFlashHardware(Context context) {
        // Both features must be present. A device with a camera but no flash counts as
        // unsupported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }


    private void checkPermissions(int requestCode) {
        // Any other request code does nothing.
        if (requestCode == CAMERA_PERMISSION_REQ) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The user's answer comes back in onRequestPermissionsResult under the same
                // CAMERA_PERMISSION_REQ code.
                ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    startFlashOrWarn();
                }
            }
        }
    }


    /**
     * Based on the network type String stored in adNetwork, show the ad for the proper network.
     */
    private void showAdForNetwork() {
        // adNetwork is only ever assigned one of the two constants, so it is never null here. Any
        // other value would fall through and load nothing.
        switch (adNetwork) {
            case AD_NETWORK_MOPUB:
                loadRewardedVideo();
                break;

            case AD_NETWORK_AOL:
                loadInterstitial();
                break;
        }
    }


    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI opens the details page for this app. The code-30 result brings control
        // back to onActivityResult.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 30);
    }


    private void showUnsupportedDialog() {
        // setFirstTime(false) runs right after show(), so later calls skip the dialog. The
        // positive button has an empty handler and only dismisses it.
        if (prefs.isFirstTime()) {
            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.unsupported_hardware_dialog_title))
                .setMessage(getResources().getString(R.string.unsupported_hardware_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            prefs.setFirstTime(false);
        }
    }


    private void updateWidget(int visibility) {
        // The service receives the visibility as an int extra, View.VISIBLE or View.GONE, under
        // the "updateWidget" action.
        Intent intent = new Intent(MainActivity.this, BeaconService.class);
        intent.setAction("updateWidget");
        intent.putExtra("com.quarato.app.WIDGET_VISIBILITY", visibility);
        startService(intent);
    }


    private void syncPowerToggle() {
        screenPowerToggle.setChecked(prefs.isPowerOn());
    }


    private void syncWidgetToggle() {
        widgetToggle.setChecked(prefs.isFloatingWidgetEnabled());
    }


    private void startBeaconService() {
        Intent srvcIntent = new Intent(this, BeaconService.class);
        startService(srvcIntent);
    }


    private void restoreUiState() {
        // On the first resume the listener is not yet attached, so selecting the stored mode runs
        // no onCheckedChanged. On later resumes it is already attached.
        modeGroup.check(prefs.getFlashLightMode());
        modeGroup.setOnCheckedChangeListener(this);

        // Without flash hardware the screen-mode image stops responding to clicks.
        if (!hasFlash) {
            screenModeThumb.setOnClickListener(null);
        }

        // setChecked calls a toggle's listener whenever its state changes, so restoring power-on
        // here runs the power listener's on branch, which plays the sound and sends the selected
        // mode to the service.
        syncPowerToggle();
        syncWidgetToggle();
    }


    private void showFlashNotification() {
        // The notification is posted only when flashlight side and camera hardware are both set in
        // prefs. 555 serves as both the PendingIntent request code and the notification id that
        // onResume cancels.
        if (prefs.isFlashLightSide() && prefs.isCameraHardwareEnabled()) {
            Intent offIntent = new Intent(this, BeaconService.class);
            offIntent.setAction("off");

            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same intent and
            // request code. Tapping sends "off" straight to the service, and setAutoCancel removes
            // the notification.
            PendingIntent contentIntent = PendingIntent.getService(this,
                555, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(null)
                .setContentText(getString(R.string.flashlight_notification_text))
                .setTicker(getString(R.string.flashlight_notification_text))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                    getString(R.string.flashlight_notification_text)))
                .setPriority(NotificationCompat.PRIORITY_MAX);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            notificationManager.notify(555, builder.build());
        }
    }


    private void startFlashAction(String mode) {
        // The sound always plays, but the service gets the mode only while power is on, so
        // changing mode with power off just stores the choice. mode can be "" when
        // onCheckedChanged matched no button.
        playSound(R.raw.light_on);

        if (AppPreferences.getInstance(this).isPowerOn()) {
            YandexMetrica.reportEvent("Flashlight Power-On", "");
            Intent serviceIntent = new Intent(this, BeaconService.class);
            serviceIntent.setAction(mode);
            startService(serviceIntent);
        }
    }


    private void stopFlash() {
        playSound(R.raw.light_off);

        // The "off" intent goes out only if power was on, and the flag is cleared first, so a
        // repeated stop sends nothing.
        if (prefs.isPowerOn()) {
            prefs.setPowerOn(false);
            Intent offIntent = new Intent(this, BeaconService.class);
            offIntent.setAction("off");
            startService(offIntent);
        }
    }


    /**
     * Schedules CPA referral api calls, at a timed interval.
     */
    private void scheduleCpaRequests() {
        final String referrer = prefs.getCpaReferrer();
        final String publisherId = prefs.getPublisherId();

        // Both values must be non-empty. Otherwise no executor is created and nothing is reported.
        if (!(referrer.isEmpty()) && !(publisherId.isEmpty())) {
            executor = Executors.newSingleThreadScheduledExecutor();

            // Five one-shot tasks on one background thread, at 0, 6000, 12000, 18000 and 24000 ms.
            // Each reads the stored flag into cpaRequested when it runs, so none asks again once
            // a report has gone.
            for (int i = 0; i < 5; i++) {
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing in this activity sets the sent flag; a task skips the request
                        // only once prefs.isCpaSent() reads true.
                        cpaRequested = prefs.isCpaSent();
                        if (!cpaRequested) {
                            Intent callReferrer = new Intent(MainActivity.this, CpaRequestIntentService.class);
                            callReferrer.putExtra("referrerExtra", referrer);
                            callReferrer.putExtra("publisherExtra", publisherId);
                            startService(callReferrer);
                        }
                    }
                }, i * 6000, TimeUnit.MILLISECONDS);
            }
        }
    }


    /**
     * Shows the custom "AdPermissionDialogFragment" for the specified network type.
     *
     * @param tag The tag used to retrieve the fragment, in the form of a String. Used to keep track
     *            of which dialog has been shown, for backstack manipulation.
     * @param adNetwork The network type of the ad being viewed, in the form of a String.
     */
    private void showAdChoiceDialog(String tag, String adNetwork) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (existingFragment != null) {
            ft.remove(existingFragment);
            ft.addToBackStack(null);
        } else {
            DialogFragment fragment = new AdPermissionDialogFragment();
            Bundle args = new Bundle();
            args.putString(AdPermissionDialogFragment.ARG_AD_TYPE, adNetwork);
            fragment.setArguments(args);
            // show(ft, tag) adds and commits the dialog under the given tag. ARG_AD_TYPE tells it
            // which network it is asking about, and this activity implements its
            // PermissionListener, whose onPermissionResult loads the ad.
            fragment.show(ft, tag);
        }
    }


    private void playSound(final int resourceId) {
        try {
            // The old player is stopped, reset, released and nulled before a new one is made, so
            // rapid clicks never leave two players playing.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // MediaPlayer.create returns null on failure. The resulting exception on start() is
            // caught, mediaPlayer stays null, and the next call skips the release step.
            mediaPlayer = MediaPlayer.create(MainActivity.this, resourceId);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void openGdprConsent() {
        Intent gdprIntent = new Intent(MainActivity.this, GdprActivity.class);
        // Request code 660 matches the branch in onActivityResult that stores the returned consent
        // string.
        startActivityForResult(gdprIntent, 660);
    }


    /**
     * Provides changes in state for the app's Radio Group model (the flash mode defaults).
     *
     * @param group The RadioGroup holding the modes.
     * @param  checkedId The unique ID of the button which was checked.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The raw view id is stored as the mode; restoreUiState passes it back to modeGroup.check
        // on the next resume.
        prefs.setFlashLightMode(checkedId);
        playSound(R.raw.light_strobe_sos);

        String mode = "";

        // Check which radio button was clicked
        switch(checkedId) {
            case R.id.activity_main_radio_sos_btn:
                group.check(R.id.activity_main_radio_sos_btn);
                prefs.setSelectedFlashMode("morse");
                mode = "morse";
                break;

            case R.id.activity_main_radio_strobe_btn:
                group.check(R.id.activity_main_radio_strobe_btn);
                prefs.setSelectedFlashMode("strobe");
                mode = "strobe";
                break;

            case R.id.activity_main_radio_flashlight_btn:
                group.check(R.id.activity_main_radio_flashlight_btn);
                prefs.setSelectedFlashMode("continuous");
                mode = "continuous";
                break;
        }
        // With power off this only plays the sound. With power on, for example after choosing
        // strobe, the service receives "strobe".
        startFlashAction(mode);
    }


    private CompoundButton.OnCheckedChangeListener createPowerToggleListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean checked) {
                if (checked) {
                    // The power flag has to be set before startFlashAction, which sends the mode
                    // only while the flag is true.
                    prefs.setPowerOn(true);
                    startFlashAction(prefs.getSelectedFlashMode());
                } else {
                    stopFlash();
                }

                // Every power change unchecks both premium toggles and enables them only while
                // power is on. Their listeners then run with checked false and start nothing.
                extraBrightToggle.setChecked(false);
                superStrobeToggle.setChecked(false);
                extraBrightToggle.setEnabled(checked);
                superStrobeToggle.setEnabled(checked);
            }
        };
    }


    private CompoundButton.OnCheckedChangeListener createWidgetToggleListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean checked) {
                if (checked) {
                    playSound(R.raw.light_on);
                    updateWidget(View.VISIBLE);
                } else {
                    playSound(R.raw.light_off);
                    updateWidget(View.GONE);
                }
                // Stored after the widget intent, so onPause reads the new value the next time the
                // screen is left.
                prefs.setFloatingWidgetEnabled(checked);
            }
        };
    }


    private CompoundButton.OnCheckedChangeListener createSuperStrobeListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean checked) {
                if (extraBrightToggle.isChecked()) {
                    extraBrightToggle.setChecked(false);
                }

                // Until the reward has been earned, ask to watch an ad first. Unchecking does
                // nothing more.
                if (checked && !beaconApp.isSuperStrobeUnlocked()) {
                    showAdChoiceDialog(AdPermissionDialogFragment.TAG, AD_NETWORK_MOPUB);
                } else if (checked) {
                    // The unlocked path matches onRewardedVideoCompleted. If the strobe radio was
                    // not already checked, onCheckedChanged runs first and sends "strobe" when
                    // power is already on, then "super_strobe" follows.
                    modeGroup.check(R.id.activity_main_radio_strobe_btn);
                    prefs.setPowerOn(true);
                    startFlashAction("super_strobe");
                }
            }
        };
    }


    private CompoundButton.OnCheckedChangeListener createExtraBrightListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean checked) {
                if (superStrobeToggle.isChecked()) {
                    superStrobeToggle.setChecked(false);
                }

                // Until unlocked, ask to watch an ad first. Unchecking does nothing more.
                if (checked && !beaconApp.isExtraBrightUnlocked()) {
                    showAdChoiceDialog(AdPermissionDialogFragment.TAG, AD_NETWORK_AOL);
                }
                else if (checked) {
                    // The unlocked path only selects the continuous radio. Any intent comes from
                    // onCheckedChanged, and only if the selection changes and power is on.
                    modeGroup.check(R.id.activity_main_radio_flashlight_btn);
                }
            }
        };
    }


    private View.OnClickListener createScreenModeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.led_screen);
                // Each click flips the stored side. True shows the LED image and false the screen
                // image, and the current mode is sent again so the service applies the new side
                // when power is on.
                boolean backSide = !prefs.isFlashLightSide();

                if (backSide) {
                    screenModeThumb.setImageResource(R.drawable.img_lightselect_led);
                } else {
                    screenModeThumb.setImageResource(R.drawable.img_lightselect_screen);
                }

                prefs.setFlashLightSide(backSide);
                startFlashAction(prefs.getSelectedFlashMode());
            }
        };
    }

    @Override public void onBannerLoaded(MoPubView banner) {
        Log.d(TAG, "onBannerLoaded");
    }

    @Override public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.d(TAG, "onBannerFailed");
    }

    @Override public void onBannerClicked(MoPubView banner) {
        Log.d(TAG, "onBannerClicked");
    }

    @Override public void onBannerExpanded(MoPubView banner) {
        Log.d(TAG, "onBannerExpanded");
    }

    @Override public void onBannerCollapsed(MoPubView banner) {
        Log.d(TAG, "onBannerCollapsed");
    }

    @Override public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        // The video is shown as soon as it loads; accepting the permission dialog earlier is the
        // user's go-ahead.
        if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_REWARDED_AD_ID)) {
            MoPubRewardedVideos.showRewardedVideo(MOPUB_REWARDED_AD_ID);
        }
    }

    @Override public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        // Turn off toggle.
        superStrobeToggle.setChecked(false);
    }

    @Override public void onRewardedVideoStarted(@NonNull String adUnitId) { }

    @Override public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) { }

    @Override public void onRewardedVideoClicked(@NonNull String adUnitId) { }

    @Override public void onRewardedVideoClosed(@NonNull String adUnitId) { }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // The unlock flag is set first, so the next check of the toggle goes straight to the super
        // strobe path without a dialog.
        beaconApp.setSuperStrobeUnlocked(true);
        modeGroup.check(R.id.activity_main_radio_strobe_btn);
        prefs.setPowerOn(true);
        startFlashAction("super_strobe");
    }


    @Override
    public void onPermissionResult(boolean accepted, String network) {
        // A declined dialog loads no ad and turns the toggle that asked back off.
        if (!accepted) {
            (AD_NETWORK_MOPUB.equals(network) ? superStrobeToggle : extraBrightToggle).setChecked(false);
            return;
        }
        // An unknown network string keeps the previous selection.
        switch (network) {
            case AD_NETWORK_MOPUB:
                adNetwork = AD_NETWORK_MOPUB;
                break;

            case AD_NETWORK_AOL:
                adNetwork = AD_NETWORK_AOL;
                break;

        }
        // After acceptance only, the ad loads: MoPub results reach the rewarded video callbacks
        // here, and the other network's reach the listener attached in loadInterstitial.
        showAdForNetwork();
    }

    private ConsentStatusChangeListener createConsentChangeListener() {
        return new ConsentStatusChangeListener() {
            @Override
            public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus, @NonNull ConsentStatus newConsentStatus, boolean canCollectPersonalInfo) {
                Log.d(TAG, "Consent: " + newConsentStatus.name());
                // Every status change checks again whether MoPub's own dialog is needed.
                if ((consentManager != null) && (consentManager.shouldShowConsentDialog())) {
                    consentManager.loadConsentDialog(createConsentDialogListener());
                }

                // An explicit yes also opens GdprActivity, whose code-660 result calls
                // initAdNetwork(true), so both dialogs can appear for one change.
                if (newConsentStatus.equals(ConsentStatus.EXPLICIT_YES)) {
                    openGdprConsent();
                }
            }
        };
    }

    private ConsentDialogListener createConsentDialogListener() {
        return new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {
                // The dialog is shown only once it has loaded. A load failure just logs, and
                // nothing else is started from this path.
                if (consentManager != null) {
                    consentManager.showConsentDialog();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode errorCode) {
                Log.d(TAG, "Consent dialog failed to load.");
            }
        };
    }
}
