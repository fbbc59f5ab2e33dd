/*
 * Tests the main screen's widget switch and the home-screen widget through Robolectric's
 * ShadowAppWidgetManager. placeWidget opens the main screen, runs its services, forgets their
 * actions and places one widget. It also sets widgets and widgetId, which light, lightImage and
 * tap all read, so every test must call placeWidget first. Each test then checks the recorded
 * beacon actions, the stored preferences and the drawable the widget's light shows.
 */
package com.quarato.app;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.quarato.app.activity.MainActivity;
import com.quarato.app.application.AppPreferences;
import com.quarato.app.application.BeaconApplication;
import com.quarato.app.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the widget switch and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set by placeWidget. Until then widgets is null, so the helpers below would throw
     * NullPointerException.
     */
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    /** Places a widget on the home screen of a device where the app has been opened once. */
    private MainActivity placeWidget(Application app) {
        MainActivity main = Host.startMain().get();
        Host.runServices();
        // Drops the actions of the app's first start, so each test sees only the actions its own
        // steps cause.
        Host.beaconActions.clear();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget also has the provider update the widget, so its views exist right after
        // this call.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        return main;
    }

    private ImageView light() {
        // Looks the view up afresh on every call, since a redraw may replace the widget's views
        // and an old reference would go stale.
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_enabled_light);
    }

    private int lightImage() {
        // getCreatedFromResId gives the drawable's resource id, so checks compare R.drawable
        // values, not pixels.
        return shadowOf(light().getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        light().performClick();
        // Runs what the click started, so the checks after each tap see the stored state and the
        // redraw.
        Host.runServices();
    }

    @Test
    public void widgetSwitchStoresTheSettingAndHidesTheWidgetLight() throws Exception {
        Application app = Host.newProcess(true, true);
        ToggleButton widgetSwitch = placeWidget(app).findViewById(R.id.activity_main_widget_imgview);
        // The light is visible before the switch is touched.
        assertEquals(View.VISIBLE, light().getVisibility());

        // A click turns the switch off. The setting is stored as false, updateWidget is recorded,
        // and the redraw sets the light to GONE.
        widgetSwitch.performClick();
        Host.runServices();
        assertFalse(AppPreferences.getInstance(app).isFloatingWidgetEnabled());
        assertEquals("updateWidget", Host.lastBeaconAction());
        assertEquals(View.GONE, light().getVisibility());
    }

    @Test
    public void placedWidgetDrawsThenEachTapTogglesTheLight() throws Exception {
        Application app = Host.newProcess(true, true);
        placeWidget(app);
        // A second service run after placing the widget records nothing, and the light starts as
        // widget_off while the power is off.
        Host.runServices();
        assertTrue(Host.beaconActions.isEmpty());
        assertEquals(R.drawable.widget_off, lightImage());

        // BeaconService's redraw replaces the widget's views, as a launcher does.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        tap();
        // The first tap records continuous and then updateWidget, in that order, and turns the
        // power on. The second tap adds off as the third action, at index 2.
        assertEquals(Arrays.asList("continuous", "updateWidget"), Host.beaconActions);
        assertTrue(AppPreferences.getInstance(app).isPowerOn());
        assertEquals(R.drawable.widget_on, lightImage());

        tap();
        assertEquals("off", Host.beaconActions.get(2));
        assertFalse(AppPreferences.getInstance(app).isPowerOn());
        assertEquals(R.drawable.widget_off, lightImage());
    }

    @Test
    public void configurationChangeOnlyRedraws() throws Exception {
        Application app = Host.newProcess(true, true);
        placeWidget(app);
        tap();
        assertTrue(AppPreferences.getInstance(app).isPowerOn());

        // A configuration change must record no new action, so the count stays at the 2 from the
        // tap. Power stays on, the first-widget-call flag stays false, and the light keeps
        // widget_on.
        BeaconApplication.getInstance().onConfigurationChanged(new Configuration());
        Host.runServices();
        assertEquals(2, Host.beaconActions.size());
        assertFalse(AppPreferences.getInstance(app).isFirstWidgetCall());
        assertEquals(R.drawable.widget_on, lightImage());
    }
}
