/*
 * Shows a draggable on/off icon in a system overlay window that toggles the light when tapped.
 * onStartCommand either refreshes the icon for a toggle action, rebuilds the overlay when the
 * floating widget is enabled, or stops the service. The touch listener moves the window on drag
 * and, on a release that barely moved it, calls toggleLight and flips the image. toggleLight is
 * shared with the home-screen widget and sends BeaconService two starts: the toggle itself, then a
 * widget refresh.
 */
package com.quarato.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;

public class FlashService extends Service {
    private WindowManager windowManager;
    private ImageView icon;
    private WindowManager.LayoutParams layoutParams;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The refresh path needs an existing icon; without one, a toggle action falls through and
        // builds the overlay if it is enabled.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("app.mobile.anotheroneflashlight.service.TOGGLE_VIEW")
                && icon != null) {
            updateIcon();
        } else if (AppPreferences.getInstance(getApplicationContext()).isFloatingWidgetEnabled()) {
            showOverlay();
        } else {
            stopSelf();
        }

        return START_STICKY;
    }

    private void showOverlay() {
        // Removing the old view first keeps repeated starts from stacking icons on top of each
        // other.
        if (icon != null) {
            windowManager.removeView(icon);
            icon = null;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the window behind the overlay.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // With RIGHT gravity, x counts leftward from the right edge, which is why ACTION_MOVE
        // subtracts the finger's rightward motion.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

        icon = new ImageView(this);
        updateIcon();

        layoutParams.x = 0;
        layoutParams.y = 100;
        windowManager.addView(icon, layoutParams);
        attachDragListener();
    }

    private void attachDragListener() {
        icon.setOnTouchListener(new View.OnTouchListener() {

            private int startX;
            private int startY;
            private float touchStartX;
            private float touchStartY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // This compares window positions, not the finger: if the window moved at
                        // most 5 pixels each way, the release counts as a tap.
                        int movedX = Math.abs(startX - layoutParams.x);
                        int movedY = Math.abs(startY - layoutParams.y);

                        if (movedX <= 5 && movedY <= 5) {
                            toggleLight(getApplicationContext());

                            flipIcon();
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // For example, a finger that moves 30 px right and 10 px down from the
                        // touch start lowers x by 30 and raises y by 10, so the icon follows it.
                        layoutParams.x = startX + (int) (touchStartX - event.getRawX());
                        layoutParams.y = startY + (int) (event.getRawY() - touchStartY);

                        windowManager.updateViewLayout(icon, layoutParams);

                        return true;
                }

                return false;
            }

        });
    }

    /**
     * The tap of the floating icon and of the home-screen widget.
     */
    public static void toggleLight(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        boolean powerOn = appPreferences.isPowerOn();

        Intent intent = new Intent(context, BeaconService.class);

        // When the light is on, the active mode is turned off; otherwise the saved mode starts.
        // The widget flag lets BeaconService go ahead even though power is stored as off.
        if (powerOn)
            intent.setAction("off");
        else
            intent.setAction(appPreferences.getSelectedFlashMode());

        intent.putExtra("com.quarato.app.FROM_WIDGET", true);
        context.startService(intent);

        // Queued after the toggle so it is handled afterwards and repaints the widget from the
        // updated power flag.
        Intent updateIntent = new Intent(context, BeaconService.class);
        updateIntent.setAction("updateWidget");
        context.startService(updateIntent);
    }

    private void updateIcon() {
        AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
        if (appPreferences.isPowerOn())
            icon.setImageResource(R.drawable.widget_on);
        else
            icon.setImageResource(R.drawable.widget_off);
    }

    /**
     * Shows the state after the tap. The toggle start sent just before runs later on the main
     * thread, so the stored flag still holds the value from before the tap, and the opposite image
     * is used.
     */
    private void flipIcon() {
        AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
        if (appPreferences.isPowerOn())
            icon.setImageResource(R.drawable.widget_off);
        else
            icon.setImageResource(R.drawable.widget_on);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (icon != null) {
            windowManager.removeView(icon);
            icon = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
