/*
 * Walks the System and System advanced screens of a stored device through RunningApp: opening them
 * from the drawer of the mode screen, refreshing, confirming the dialog, and playing radio results
 * and replies. The helpers are shared so that each test opens a screen and sends as a user would.
 * The tests check the texts handed to SmsManager, the spinner flag, the fields stored on the
 * device row and the validation errors on the service centre field. One test runs on real time and
 * waits more than a minute.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.idle;
import static com.selvitra.wecontrol110.RunningApp.press;
import static com.selvitra.wecontrol110.RunningApp.refresh;
import static com.selvitra.wecontrol110.RunningApp.stored;
import static com.selvitra.wecontrol110.RunningApp.text;
import static com.selvitra.wecontrol110.RunningApp.update;
import static com.selvitra.wecontrol110.UsersTest.PHONE;
import static com.selvitra.wecontrol110.UsersTest.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* System and system advanced, reached from the drawer of a device's screen. */

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * Mode 3 devices are opened from the gate opener screen, whose drawer entry depends on the
     * admin flag; every other mode goes through the heating screen's drawer.
     */
    static SystemActivity openSystem(RunningApp app, Device_we110 device) {
        if (device.mode == 3) {
            return app.openFromDrawer(ModeGateOpenerActivity.class, device.admin == 1 ? 3 : 1, SystemActivity.class);
        }
        return app.openFromDrawer(ModeHeatingActivity.class, 3, SystemActivity.class);
    }

    /**
     * Tapping advanced on System starts the next activity, which app.next returns as the advanced
     * screen.
     */
    static SystemAdvancedActivity openAdvanced(RunningApp app, Device_we110 device) {
        SystemActivity system = openSystem(app, device);
        system.findViewById(R.id.advanced).performClick();
        return app.next(SystemAdvancedActivity.class);
    }

    /** Types the service centre, sets the switch and taps the send button. */
    static void send(SystemAdvancedActivity advanced, boolean enableAll, String serviceCentre) {
        ((SwitchCompat) advanced.findViewById(R.id.enable_all)).setChecked(enableAll);
        ((MaterialEditText) advanced.findViewById(R.id.service_center)).setText(serviceCentre);
        // Idles after the tap so the dialog or the field error is in place when the test goes on.
        advanced.findViewById(R.id.send).performClick();
        idle();
    }

    static void sleepUntil(long time) throws InterruptedException {
        // Clamped at zero because Thread.sleep rejects a negative time once the target has already
        // passed.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    @Test
    public void refreshSendsVersioneAndSegnaleAndShowsTheReplies() {
        Device_we110 device = storeDevice(0, 0, 0);
        device.sw_version = "1.0";
        device.hw_version = "2.0";
        device.signal = 9;
        // Values are stored before start so System shows them on opening; the refresh later
        // replaces them.
        update(device);
        RunningApp app = RunningApp.start();
        SystemActivity system = openSystem(app, device);
        assertEquals("1.0", text(system, R.id.fwVersionValue));
        assertEquals("2.0", text(system, R.id.hwVersionValue));
        assertEquals("9", text(system, R.id.signalValue));

        // One refresh sends VERSIONE, then SEGNALE once the first is sent; each reply reopens
        // System, so the newest activity is read for the new values.
        refresh(system);
        app.confirm();
        assertEquals("VERSIONE", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals("SEGNALE", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        app.reply(PHONE, "Versioni Fw:1.05 Hw:3.1");
        system = app.next(SystemActivity.class);
        app.reply(PHONE, "Segnale GSM: 18");
        system = app.next(SystemActivity.class);
        assertEquals("1.05", text(system, R.id.fwVersionValue));
        assertEquals("3.1", text(system, R.id.hwVersionValue));
        assertEquals("18", text(system, R.id.signalValue));
    }

    @Test
    public void refreshNotSentInTheBackgroundClosesTheSpinner() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        SystemActivity system = openSystem(app, device);

        refresh(system);
        app.confirm();
        // The failure arrives after leaving with home, and the spinner of the paused screen must
        // still close.
        app.home();
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(system.spinnerSMSisShow);
    }

    @Test
    public void gateOpenerWithoutAdminHasNoAdvancedLink() {
        Device_we110 device = storeDevice(3, 0, 0);
        RunningApp app = RunningApp.start();
        SystemActivity system = openSystem(app, device);
        // A mode 3 device without admin opens System through the other drawer entry, and the
        // advanced group is hidden.
        assertEquals(View.GONE, system.findViewById(R.id.group_advanced).getVisibility());
    }

    @Test
    public void advancedSendsTuttiAndCentroStoresThemOnSentAndUpReturns() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        SystemAdvancedActivity advanced = openAdvanced(app, device);

        send(advanced, true, "+393350000001");
        app.confirm();
        // Without a password each command ends in a space, and the fields are stored only once
        // their messages are reported sent.
        assertEquals("TUTTI ON ", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals("CENTRO +393350000001 ", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals(1, stored(device.id).all_enabled);
        assertEquals("+393350000001", stored(device.id).service_center);

        // Up from advanced must return to System for the same device id.
        shadowOf(advanced).clickMenuItem(android.R.id.home);
        SystemActivity system = app.next(SystemActivity.class);
        assertEquals(device.id, system.getIntent().getIntExtra("device_id", 0));
    }

    @Test
    public void advancedStoresTheSettingsWhenSentArrivesInTheBackground() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        SystemAdvancedActivity advanced = openAdvanced(app, device);

        send(advanced, true, "");
        app.confirm();
        // A sent result that arrives after home still stores the settings.
        app.home();
        app.radio(Activity.RESULT_OK);
        assertEquals(1, stored(device.id).all_enabled);
    }

    @Test
    public void advancedRefreshAfterANotSentOneWaitsItsOwnFullTime() throws InterruptedException {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        SystemAdvancedActivity advanced = openAdvanced(app, device);

        // Timeline: the first refresh fails right after sending, a second starts fifteen seconds
        // later, and sixty-eight seconds after the first the spinner must still show, so the
        // second waits its own full time; the config reply then moves on to System.
        refresh(advanced);
        app.confirm();
        long first = System.currentTimeMillis();
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        sleepUntil(first + 15000);
        refresh(advanced);
        app.confirm();
        sleepUntil(first + 68000);
        idle();
        assertTrue(advanced.spinnerSMSisShow);
        app.reply(PHONE, "CONFIG\nModo: 0\nOffs.: 0\nRit.: 0\nIst.: 0.5");
        app.next(SystemActivity.class);
    }

    @Test
    public void gateOpenerAdvancedCommandsCarryThePassword() {
        // On this mode 3 device every command ends in the password 1234 instead of a space;
        // all_enabled starts at 1 so that ALL OFF storing 0 is visible.
        Device_we110 device = storeDevice(3, 1, 1);
        device.all_enabled = 1;
        update(device);
        RunningApp app = RunningApp.start();
        SystemAdvancedActivity advanced = openAdvanced(app, device);

        send(advanced, false, "+393350000001");
        app.confirm();
        assertEquals("ALL OFF 1234", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals("CENTER +393350000001 1234", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals(0, stored(device.id).all_enabled);

        // Factory reset asks in its own dialog and then in the send confirmation before DEFAULT
        // goes out with the password.
        advanced.findViewById(R.id.factory_reset).performClick();
        press(DialogAction.POSITIVE);
        app.confirm();
        assertEquals("DEFAULT 1234", app.lastSms().getText());
    }

    @Test
    public void serviceCentreMustBePlusAndDigitsAndCannotBeEmptiedOnceSet() {
        Device_we110 device = storeDevice(0, 0, 0);
        device.service_center = "+393350000001";
        update(device);
        RunningApp app = RunningApp.start();
        SystemAdvancedActivity advanced = openAdvanced(app, device);
        MaterialEditText centre = (MaterialEditText) advanced.findViewById(R.id.service_center);

        // Emptying an already set centre gives the empty error; a lone plus, no plus, an inner
        // space and a letter each give the format error.
        send(advanced, false, "");
        assertEquals(advanced.getString(R.string.emptyStringError), centre.getError());
        for (String wrong : new String[]{"+", "393350000002", "+39335 0000", "+39a"}) {
            send(advanced, false, wrong);
            assertEquals(wrong, advanced.getString(R.string.serviceCenterError), centre.getError());
        }
        // None of the rejected attempts started the sender service, so nothing was sent.
        assertNull(shadowOf(app.application).peekNextStartedService());
    }
}
