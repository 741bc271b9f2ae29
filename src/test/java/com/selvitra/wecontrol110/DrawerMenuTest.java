/*
 * Opens each mode screen for a stored device and taps through its navigation drawer, checking
 * which screen each row starts and that the device id goes along. start stores a first device and
 * then the device under test, so open taps position 1 of the list. walk then replays pairs of
 * drawer row and expected screen, reopening the device whenever the list is reached. Header text,
 * icon and row count are read through the drawer adapter, and one test checks them again after
 * scrolling in landscape.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/* The drawer of every device screen, and back to the device list. */

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    /**
     * Row value in walk's steps that presses back instead of tapping a row.
     */
    static final int BACK = -1;

    private RunningApp app;
    private Device_we110 device;
    private Class<? extends Activity> mode;

    private static Device_we110 store(int mode, int admin) {
        // Stored like ModeScreensTest's devices, with no last update, then given the admin value
        // and written back.
        Device_we110 device = ModeScreensTest.store(mode, null);
        device.admin = admin;
        RunningApp.update(device);
        return device;
    }

    private Activity open() {
        // Position 1 is the device under test, because start stores another device before it.
        return app.open(1, mode);
    }

    /**
     * Taps each drawer row (or back) in turn: each must open the given screen, for the same device;
     * the device list is left again by tapping the device.
     */
    private Activity walk(Activity screen, Object... steps) {
        for (int i = 0; i < steps.length; i += 2) {
            int row = (Integer) steps[i];
            Class<?> next = (Class<?>) steps[i + 1];
            // In these walks back follows reaching the list, so it is pressed on the reopened mode
            // screen and must lead to the list again.
            if (row == BACK) {
                screen.onBackPressed();
            } else {
                ((ListView) screen.findViewById(R.id.left_drawer)).performItemClick(row(screen, row), row, row);
            }
            idle();
            String at = screen.getClass().getSimpleName() + " row " + row;
            // peekNextStartedActivity does not consume the intent; the screen it names is then
            // taken with app.next, or the device is reopened when it is the list.
            Intent intent = shadowOf(app.application).peekNextStartedActivity();
            assertEquals(at, next.getName(), intent.getComponent().getClassName());
            if (next == DevicesActivity.class) {
                screen = open();
            } else {
                // Every screen other than the list must receive the same device_id.
                assertEquals(at, device.id, intent.getIntExtra("device_id", -1));
                screen = app.next(next.asSubclass(Activity.class));
            }
        }
        return screen;
    }

    private static View row(Activity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.left_drawer);
        // getView with a null convertView builds a fresh row, so rows can be read whether or not
        // they are on screen.
        return list.getAdapter().getView(row, null, list);
    }

    private static String label(Activity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.text_view_menu)).getText().toString();
    }

    /** Stores another device first, so that the device under test is the second in the grid. */
    private void start(int mode, int admin, Class<? extends Activity> screen) {
        store(0, 0);
        device = store(mode, admin);
        this.mode = screen;
        app = RunningApp.start();
    }

    @Test
    public void heatingDrawerOpensSettingsUsersSystemAndTheList() {
        start(0, 0, ModeHeatingActivity.class);
        Activity heating = open();
        View header = row(heating, 0);
        // Row 0 is the header with the device name and state icon; rows 1 to 4 are Settings,
        // Users, System and Devices.
        assertEquals("Casa", ((TextView) header.findViewById(R.id.device_name)).getText().toString());
        ImageView circle = (ImageView) header.findViewById(R.id.deviceCircle);
        assertEquals(R.drawable.ic_flame_off, shadowOf(circle.getDrawable()).getCreatedFromResId());
        assertEquals(5, ((ListView) heating.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals("Settings", label(heating, 1));
        assertEquals("Devices", label(heating, 4));

        // Settings, Users and System reach each other in both directions, row 0 returns to the
        // heating screen, and the list can be reached from each of them.
        walk(heating,
                1, SettingsActivity.class, 2, UsersActivity.class, 3, SystemActivity.class,
                1, SettingsActivity.class, 3, SystemActivity.class, 2, UsersActivity.class,
                1, SettingsActivity.class, 0, ModeHeatingActivity.class, 2, UsersActivity.class,
                0, ModeHeatingActivity.class, 3, SystemActivity.class, 0, ModeHeatingActivity.class,
                4, DevicesActivity.class, BACK, DevicesActivity.class, 1, SettingsActivity.class,
                4, DevicesActivity.class, 2, UsersActivity.class, 4, DevicesActivity.class,
                3, SystemActivity.class, 4, DevicesActivity.class);
    }

    @Test
    public void airConditioningDrawerOpensTheScreensOfItsDevice() {
        start(1, 0, ModeAirConditioningActivity.class);
        walk(open(),
                1, SettingsActivity.class, 0, ModeAirConditioningActivity.class,
                2, UsersActivity.class, 0, ModeAirConditioningActivity.class,
                3, SystemActivity.class, 0, ModeAirConditioningActivity.class,
                4, DevicesActivity.class, BACK, DevicesActivity.class);
    }

    @Test
    public void telecontrolDrawerOpensTheScreensOfItsDevice() {
        start(2, 0, ModeTelecontrolActivity.class);
        walk(open(),
                1, SettingsActivity.class, 0, ModeTelecontrolActivity.class,
                2, UsersActivity.class, 0, ModeTelecontrolActivity.class,
                3, SystemActivity.class, 0, ModeTelecontrolActivity.class,
                4, DevicesActivity.class, BACK, DevicesActivity.class);
    }

    @Test
    public void gateOpenerAdminDrawerOpensItsOwnSettings() {
        start(3, 1, ModeGateOpenerActivity.class);
        // For a gate opener whose user is admin, row 1 opens SettingsGateOpenerActivity instead of
        // SettingsActivity.
        walk(open(),
                1, SettingsGateOpenerActivity.class, 2, UsersActivity.class, 1, SettingsGateOpenerActivity.class,
                3, SystemActivity.class, 1, SettingsGateOpenerActivity.class, 0, ModeGateOpenerActivity.class,
                2, UsersActivity.class, 0, ModeGateOpenerActivity.class, 3, SystemActivity.class,
                0, ModeGateOpenerActivity.class, 4, DevicesActivity.class, BACK, DevicesActivity.class,
                1, SettingsGateOpenerActivity.class, 4, DevicesActivity.class);
    }

    @Test
    public void gateOpenerWithoutAdminShowsOnlySystemAndTheList() {
        start(3, 0, ModeGateOpenerActivity.class);
        Activity gate = open();
        // Without admin the drawer keeps only the header, System and Devices, so the rows shift:
        // System is 1 and Devices is 2.
        assertEquals(3, ((ListView) gate.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals("System", label(gate, 1));
        assertEquals("Devices", label(gate, 2));
        walk(gate,
                1, SystemActivity.class, 0, ModeGateOpenerActivity.class, 1, SystemActivity.class,
                2, DevicesActivity.class, 2, DevicesActivity.class);
    }

    /** On a phone held sideways the drawer scrolls, and its rows are recycled. */
    @Test
    @Config(qualifiers = "land")
    public void drawerScrolledOnALowScreenShowsTheHeaderAndTheRows() {
        start(0, 0, ModeHeatingActivity.class);
        ListView list = (ListView) open().findViewById(R.id.left_drawer);
        // Scrolling down and back moves the header and first row off screen and then rebinds them
        // to reused views.
        list.scrollListBy(list.getHeight());
        list.scrollListBy(-list.getHeight());
        // After the round trip, child 0 must again be the header and child 1 the Settings row.
        assertEquals("Casa", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals("Settings", ((TextView) list.getChildAt(1).findViewById(R.id.text_view_menu)).getText().toString());
    }
}
