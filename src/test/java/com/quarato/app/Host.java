/*
 * Simulates the process, device and system around the app for Robolectric tests. newProcess resets
 * statics the app and ad libraries keep between tests. It also sets up camera and flash features,
 * runs background tasks inline and records every MediaPlayer created. runServices takes the place
 * of the system's service delivery: it creates each service once, feeds it every started intent in
 * order and destroys stopped ones. While doing so it records BeaconService actions for tests to
 * check.
 */
package com.quarato.app;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.millennialmedia.d;
import com.quarato.app.activity.MainActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.service.BeaconService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: a fresh process for each test, a device with or without camera
 * flash and permission, and the system's delivery of started services.
 */
public final class Host {
    /** The actions delivered to BeaconService, in order. */
    public static final List<String> beaconActions = new ArrayList<>();
    /** The last action delivered to BeaconService. */
    public static String lastBeaconAction() {
        // Throws IndexOutOfBoundsException when no BeaconService action has been delivered since
        // the last newProcess.
        return beaconActions.get(beaconActions.size() - 1);
    }

    /**
     * Every MediaPlayer created since newProcess, in creation order. playingSound only looks at
     * the last one.
     */
    private static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * One controller per service class. runServices fills it and removes entries on stop;
     * service() reads it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /** A new process: statics that Robolectric keeps from the last test are cleared. */
    public static Application newProcess(boolean cameraGranted, boolean flash) throws Exception {
        // Clearing the singleton makes the next getInstance build a new AppPreferences. The
        // shared-preferences file itself is untouched, so saved values carry over within a test.
        setStatic(AppPreferences.class, "instance", null);
        setStatic(MoPub.class, "initialized", false);
        setStatic(MoPub.class, "personalInfoManager", null);
        MoPubRewardedVideos.setAdAvailable(false);
        d.setAdAvailable(false);
        services.clear();
        beaconActions.clear();
        players.clear();
        ShadowLog.clear();
        // The camera opens and closes at once, so each step can be checked as soon as it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 150 ms duration and no preparation delay, so sounds can be
        // prepared and started without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, flash);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // Permission is only ever granted, never revoked, so passing false relies on the fresh
        // application from Robolectric not having it.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return app;
    }

    public static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Delivers every started service's intent to its service, created once, and destroys the
     * stopped ones, as the system does.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs posted work that may start or stop services, so those requests are in
        // the queues below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent;
        // The queue is polled again after each delivery, so services started during onStartCommand
        // are delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            if (type == BeaconService.class) beaconActions.add(intent.getAction());
            // Flags 0 and start id 1 are passed for every delivery, so start ids never increase.
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(serviceClass(intent));
            // A stop for a service that never ran has no controller and is ignored.
            if (controller != null) controller.destroy();
        }
        // Runs whatever the services posted while starting or stopping, such as notifications or
        // activity starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Throws AssertionError, failing the test, if the intent names a class that does not
            // exist.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The raw resource of the sound that is playing now, or 0. */
    public static int playingSound() {
        if (players.isEmpty()) return 0;
        // Only the last created player is checked, so an earlier sound that is still playing is
        // ignored.
        ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
        return player.getState() == ShadowMediaPlayer.State.STARTED ? player.getSourceResId() : 0;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException if that service has not been started since newProcess or has
        // since been destroyed.
        return (T) services.get(type).get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the reset fields are private. A renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        field.setAccessible(true);
        field.set(null, value);
    }
}
