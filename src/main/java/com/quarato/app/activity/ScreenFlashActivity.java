/*
 * Shows a full-screen light that stays white, strobes or flashes the stored Morse message,
 * depending on the action in the launching intent. onCreate picks the mode, records the system
 * brightness and keeps the window attributes. onResume raises the window to full brightness and
 * marks the light as on, and onPause reverses both. The strobe runs on the main-thread handler and
 * the Morse sequence on its own scheduled executor. A tap, or destroying the screen, cancels both.
 */
package com.quarato.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quarato.app.R;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.morse.MorseCodes;
import com.quarato.app.morse.MorseElement;
import com.quarato.app.service.BeaconService;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScreenFlashActivity extends AppCompatActivity {

    /**
     * Main-thread handler that runs blinkRunnable, so its colour changes happen on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Created only when a non-empty Morse message starts; it stays null in every other mode, hence
     * the null checks before shutting it down.
     */
    private ScheduledExecutorService executor;
    /**
     * Strobe phase: false means the next tick paints white, true means it paints black.
     */
    private boolean flashOn = false;
    /**
     * System brightness in the 0..255 scale, restored in onPause; it stays 0 if the setting cannot
     * be read.
     */
    private int originalBrightness = 0;
    private Window window;
    private WindowManager.LayoutParams windowParams;

    LinearLayout containerLayout;
    private AppPreferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_flash);

        preferences = AppPreferences.getInstance(this);

        containerLayout = findViewById(R.id.activity_screen_flash_container);
        containerLayout.setOnClickListener(createClickListener());

        Intent intent = getIntent();
        final String action = intent.getAction();
        // An intent without an action leaves the layout's own background and starts no effect.
        if (action != null && !action.isEmpty()) {
            handleAction(action);
        }

        window = getWindow();

        try {
            // Read before any change, so onPause can restore the user's value.
            originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }

        windowParams = window.getAttributes();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 255 maps to 1.0f, the window's full brightness.
        setBrightness(255);
        setPowerOn(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // For example, 128 becomes 128/255, about 0.50f.
        setBrightness(originalBrightness);
        setPowerOn(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The strobe and the Morse timer stop with the screen.
        handler.removeCallbacks(blinkRunnable);
        if (executor != null)
            executor.shutdownNow();
    }

    private void setBrightness(int brightness){
        // Window brightness is a fraction of the 0..255 system scale
        windowParams.screenBrightness = (float)brightness/255;
        window.setAttributes(windowParams);
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both effects are stopped before finish, so no colour change lands on a closing
                // screen.
                handler.removeCallbacks(blinkRunnable);

                // shutdownNow interrupts the pending Morse tasks; the isShutdown check skips an
                // executor that has already been stopped.
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdownNow();
                }

                setPowerOn(false);
                finish();
            }
        };
    }

    private void setPowerOn(boolean value) {
        // The flag is stored first, then BeaconService is started with the updateWidget action.
        preferences.setPowerOn(value);

        Intent intent = new Intent(this, BeaconService.class);
        intent.setAction("updateWidget");

        startService(intent);
    }

    private void handleAction(String action) {
        // Actions other than the four cases are ignored.
        switch (action) {
            case "off":
                finish();
                break;
            case "continuous":
                // Continuous mode sets white once; nothing else is scheduled.
                containerLayout.setBackgroundColor(
                        ContextCompat.getColor(this, android.R.color.white)
                );
                break;
            case "strobe":
                startBlinking();
                break;
            case "morse":
                startMorse();
                break;
        }
    }

    private void startBlinking() {
        // The first tick comes after 200 ms and paints white, since flashOn starts false; each
        // colour then holds 200 ms, a full white-black cycle of 400 ms.
        handler.postDelayed(blinkRunnable, 200);
    }

    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (flashOn) {
                    containerLayout.setBackgroundColor(
                            ContextCompat.getColor(ScreenFlashActivity.this, android.R.color.black)
                    );
                } else {
                    containerLayout.setBackgroundColor(
                            ContextCompat.getColor(ScreenFlashActivity.this, android.R.color.white)
                    );
                }
                flashOn = !flashOn;
            } finally {
                // Reposting in finally keeps the strobe going even if a colour change throws. It
                // stops only through removeCallbacks, on a tap or when the screen is destroyed.
                handler.postDelayed(this, 200);
            }
        }
    };

    private void startMorse() {
        ArrayList<MorseElement> morseMessage = MorseCodes.encode(preferences.getMorseMessage());
        // An empty encoding returns before the executor is created, so it stays null.
        if (morseMessage.size() == 0) return;

        // A single thread runs the tasks one at a time, in schedule order.
        executor = Executors.newSingleThreadScheduledExecutor();

        // Each element starts when the previous one's duration has passed
        long currentTimeFromStart = 500;
        for (int i = 0; i < morseMessage.size(); i++) {
            final MorseElement element = morseMessage.get(i);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Executor threads may not touch views, so each colour change is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Active elements show white, and gaps show black. The sequence plays
                            // once, so the last element's colour stays on screen.
                            if (element.isActive()) {
                                containerLayout.setBackgroundColor(
                                        ContextCompat.getColor(ScreenFlashActivity.this,
                                                android.R.color.white)
                                );
                            } else {
                                containerLayout.setBackgroundColor(
                                        ContextCompat.getColor(ScreenFlashActivity.this,
                                                android.R.color.black)
                                );
                            }
                        }
                    });
                }
            }, currentTimeFromStart, TimeUnit.MILLISECONDS);
            currentTimeFromStart += element.getDuration();
        }
    }
}
