/*
 * Drives the camera flash as a torch, a strobe or a one-shot Morse pattern, and keeps the
 * home-screen widget's on/off image in step with the stored power state. onStartCommand picks an
 * action from the intent or, when there is none and power is on, from the saved flash mode. It
 * opens the camera on a background task and waits for it, cancels any running strobe or Morse
 * schedule, then starts the new mode and stores the power flag. When camera hardware is disabled
 * or the light is not on the flash side, the action goes to ScreenFlashActivity instead. Camera
 * errors release the camera and post a notification.
 */
package com.quarato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.quarato.app.R;
import com.quarato.app.activity.ScreenFlashActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.morse.MorseCodes;
import com.quarato.app.morse.MorseElement;
import com.quarato.app.widget.WidgetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BeaconService extends Service implements Camera.ErrorCallback {

    private Camera camera;

    private Handler handler = new Handler();

    /**
     * Strobe phase flag that toggleRunnable reads and flips on each tick; it starts false, so the
     * first toggle switches the flash off and the second switches it on.
     */
    private boolean torchOn = false;

    /**
     * Parameters shared with toggleRunnable and set by startStrobe before the first post; the
     * runnable edits and reapplies this same object on every tick.
     */
    private Camera.Parameters cameraParameters;
    private int widgetVisibility = View.VISIBLE;

    private SurfaceTexture previewTexture;

    private ScheduledExecutorService scheduler;

    /**
     * Delay between toggles in milliseconds; it is read on every repost, so a new value takes
     * effect from the next tick.
     */
    private long strobeInterval;

    Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (torchOn) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                torchOn = !torchOn;

                if (camera != null) {
                    camera.setParameters(cameraParameters);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reposting in finally keeps the cycle running even when setParameters throws. It
                // stops only through removeCallbacks, with the strobe's interval between toggles.
                handler.postDelayed(this, strobeInterval);
            }
        }
    };

    private class OpenCameraTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... devoid) {
            return openCameraInBackground();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleOpenResult(success);
        }

        protected Boolean openCameraInBackground() {
            return openCamera();
        }

        protected void handleOpenResult(Boolean success) {
            super.onPostExecute(success);
        }
    }

    private class ReleaseCameraTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return releaseCameraInBackground();
        }

        protected Void releaseCameraInBackground(Void... devoid) {
            releaseCamera();
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
        // Check if intent is null
        String action = "";
        boolean fromWidget = false;

        if (intent != null) {
            // toggleLight sets this flag to true; it lets a request go ahead even when the stored
            // power flag is off (see the forced off below).
            fromWidget = intent.getBooleanExtra("com.quarato.app.FROM_WIDGET", false);

            // getInt returns 0 when the key is absent, which is View.VISIBLE, so an intent with
            // other extras but no visibility shows the widget light.
            if (intent.getExtras() != null)
                widgetVisibility = intent.getExtras().getInt("com.quarato.app.WIDGET_VISIBILITY");
        }

        if (intent != null && intent.getAction() != null)
            action = intent.getAction();
        else {
            // A null intent or one without an action, as on a sticky restart, resumes the saved
            // flash mode only if power was on; otherwise action stays empty.
            if (appPreferences.isPowerOn())
                action = appPreferences.getSelectedFlashMode();
        }

        if (appPreferences.isCameraHardwareEnabled() && appPreferences.isFlashLightSide()) {
            try {

                if (action.equals("updateWidget")) {
                    setWidgetState(AppPreferences.getInstance(getApplicationContext()).isPowerOn(), widgetVisibility);
                } else {
                    // get() blocks this thread until the background open returns, so camera is set
                    // or null before its parameters are read below.
                    boolean cameraOpenSuccess = new OpenCameraTask().execute().get();
                    if (cameraOpenSuccess) {
                        Camera.Parameters parameters = camera.getParameters();
                        // Remove any previous scheduled events (if any)
                        handler.removeCallbacks(toggleRunnable);
                        // A Morse pattern runs on this executor; shutdownNow drops its remaining
                        // scheduled steps so they do not overlap the new mode.
                        if (scheduler != null && !scheduler.isShutdown())
                            scheduler.shutdownNow();
                        // Without the widget flag, a stored power-off turns any request into off;
                        // for example, an intent with action strobe while power is off releases
                        // the camera instead.
                        if (!appPreferences.isPowerOn() && !fromWidget)
                            action = "off";

                        switch (action) {
                            case "off":
                                // The widget's visibility here follows the floating-widget setting
                                // rather than the intent's extra.
                                setWidgetState(false, appPreferences.isFloatingWidgetEnabled() ? View.VISIBLE : View.GONE);
                                new ReleaseCameraTask().execute();
                                appPreferences.setPowerOn(false);
                                break;
                            case "continuous":
                                turnTorchOn(parameters);
                                appPreferences.setPowerOn(true);
                                break;
                            case "morse":
                                playPattern(AppPreferences.getInstance(getApplicationContext()).getMorseMessage());
                                appPreferences.setPowerOn(true);
                                break;
                            case "strobe":
                                startStrobe(parameters, false);
                                appPreferences.setPowerOn(true);
                                break;
                            case "super_strobe":
                                startStrobe(parameters, true);
                                appPreferences.setPowerOn(true);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without the flash path, updateWidget only refreshes the widget and returns before
            // any activity is started.
            if (action.equals("updateWidget")) {
                setWidgetState(appPreferences.isPowerOn(), widgetVisibility);
                return START_STICKY;
            } else {
                try {
                    new ReleaseCameraTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // An empty action, such as a sticky restart with power off, starts no activity.
            if (!action.isEmpty()) {
                Intent fullScreenFlashIntent = new Intent(this, ScreenFlashActivity.class);
                fullScreenFlashIntent.setAction(action);
                // NEW_TASK is needed to start an activity from a service; NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep the flash screen out of the back stack and the recents
                // list.
                fullScreenFlashIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                startActivity(fullScreenFlashIntent);
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(toggleRunnable);
        if (scheduler != null)
            scheduler.shutdownNow();

        // Both calls release through the synchronized releaseCamera, so whichever runs second
        // finds the camera already null.
        new ReleaseCameraTask().execute();
        releaseCamera();
    }

    /**
     * Schedules each encoded element once on a fresh single-thread executor at its running offset,
     * starting 500 ms from now. For example, an active 200 ms element followed by an inactive one
     * turns the torch on at 500 ms and off at 700 ms. An empty encoding schedules nothing, and
     * each step reads camera only when it runs.
     */
    private void playPattern(String message) {
        final ArrayList<MorseElement> morseElements = MorseCodes.encode(message);
        long delay = 500;

        if (morseElements.size() == 0)
            return;

        scheduler = Executors.newSingleThreadScheduledExecutor();

        for (int i = 0; i < morseElements.size(); i++) {
            final MorseElement element = morseElements.get(i);

            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (element.isActive())
                        turnTorchOn(camera.getParameters());
                    else
                        turnTorchOff(camera.getParameters());
                }

            }, delay, TimeUnit.MILLISECONDS);

            delay += element.getDuration();
        }
    }

    /**
     * Stores the parameters and the interval for toggleRunnable. Each toggle waits 500 ms (super
     * strobe) or 100 ms.
     */
    private void startStrobe(Camera.Parameters parameters, boolean superStrobe) {
        cameraParameters = parameters;

        strobeInterval = superStrobe ? 500 : 100;

        handler.postDelayed(toggleRunnable, strobeInterval);
    }

    /**
     * Runs on whichever thread calls it: the main thread for continuous mode and the scheduler
     * thread for Morse steps. Unlike turnTorchOff, it lets exceptions reach the caller.
     */
    private void turnTorchOn(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    private void turnTorchOff(Camera.Parameters parameters) {
        try {

            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one RemoteViews to every WidgetProvider instance at once, with the light image chosen
     * from powerOn and the given visibility.
     */
    private void setWidgetState(boolean powerOn, int visibility) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
        ComponentName component = new ComponentName(getApplication(), WidgetProvider.class);

        int image;

        if (powerOn)
            image = R.drawable.widget_on;
        else
            image = R.drawable.widget_off;

        remoteViews.setImageViewResource(R.id.widget_enabled_light, image);
        remoteViews.setViewVisibility(R.id.widget_enabled_light, visibility);
        // A full update replaces the widget's tap as well, so it is set again.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
        remoteViews.setOnClickPendingIntent(R.id.widget_enabled_light, WidgetProvider.createTapIntent(this, appWidgetIds));
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized so the background release task, openCamera and onDestroy do not release the
     * same camera together; camera is set to null so a later call skips it.
     */
    private synchronized void releaseCamera() {
        if (previewTexture != null)
            previewTexture.release();

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Any earlier camera is released first, so a repeated start finds the device free.
     * Camera.open() returns null when there is no back camera; setupPreview then returns false,
     * the next call throws, and the catch reports failure.
     */
    private boolean openCamera() {
        try {
            releaseCamera();

            camera = Camera.open();
            setupPreview();

            camera.setErrorCallback(this);
            // The preview runs on an off-screen texture, so no view is needed while the flash mode
            // is changed.
            camera.startPreview();

            return camera != null;
        } catch (Exception ex) {
            camera = null;
            ex.printStackTrace();
            return false;
        }
    }

    private boolean setupPreview() {
        if (camera == null)
            return false;

        try {
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Called by the camera when it fails; the camera is released before the notification so a
     * later start can open it again.
     */
    @Override
    public void onError(int errorCode, Camera camera) {
        releaseCamera();
        handleCameraError();
    }

    private void handleCameraError() {
        showErrorNotification();
    }

    private void showErrorNotification() {
        // The id is fixed, so a repeated error replaces the shown notification instead of adding
        // another.
        int notificationId = 0x22C;
        NotificationManager notificationManager;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setSound(null)
                        .setContentText(getString(R.string.camera_error_dialog_message))
                        .setTicker(getString(R.string.camera_error_dialog_message))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.camera_error_dialog_message)))
                        .setPriority(NotificationCompat.PRIORITY_MAX);


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }
}
