/*
 * Opens each of the four mode screens on a device stored by store and checks what the screen
 * shows, which SMS texts it sends and what it writes back to the database. Each send follows one
 * order: a tap on send, refresh or the device image, then app.confirm for the SMS-count dialog,
 * then one app.radio per SMS with RESULT_OK for sent or an SmsManager error for not sent. Status
 * replies come through app.reply from PHONE and start the screen again with the parsed values,
 * which app.next then returns. DrawerMenuTest reuses store and this number.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.content;
import static com.selvitra.wecontrol110.RunningApp.dialog;
import static com.selvitra.wecontrol110.RunningApp.icon;
import static com.selvitra.wecontrol110.RunningApp.refresh;
import static com.selvitra.wecontrol110.RunningApp.stored;
import static com.selvitra.wecontrol110.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.widget.SeekBar;

import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/* The heating, air-conditioning, telecontrol and gate-opener screens, reached by tapping a stored device. */

@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {

    /**
     * Replies must come from this number for the screen to react; the same text from another
     * number is ignored.
     */
    static final String PHONE = "+393331234567";

    /** Stores a device of the given mode: 18.5 °C, output on, thermostat on at 20.5 °C, antifreeze off. */
    static Device_we110 store(int mode, String lastUpdate) {
        Device_we110 device = RunningApp.device("Casa", PHONE, mode, 0);
        device.analog_input = 18.5f;
        device.digital_output = 1;
        device.thermostat = 1;
        device.threshold = 20.5f;
        device.last_update = lastUpdate;
        return RunningApp.store(device);
    }

    /** The title or subtitle that the screen's action bar shows. */
    static String bar(Activity screen, boolean subtitle) {
        Toolbar toolbar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // String.valueOf turns a missing title or subtitle into "null" instead of throwing.
        return String.valueOf(subtitle ? toolbar.getSubtitle() : toolbar.getTitle());
    }

    static boolean checked(Activity screen, int id) {
        return ((SwitchCompat) screen.findViewById(id)).isChecked();
    }

    @Test
    public void heatingShowsTheDeviceAndStoresWhatChangedWhenSent() {
        Device_we110 device = store(0, null);
        RunningApp app = RunningApp.start();
        ModeHeatingActivity heating = app.open(0, ModeHeatingActivity.class);
        assertEquals("Casa", bar(heating, false));
        assertEquals("Last update: never", bar(heating, true));
        assertEquals("18.5\u00b0C", text(heating, R.id.temperature));
        assertEquals(R.drawable.ic_flame_on, icon(heating, R.id.heating));
        assertTrue(checked(heating, R.id.thermostat));
        assertFalse(checked(heating, R.id.antifreeze));
        // The threshold bar counts tenths of a degree: 20.5 °C gives progress 205, and progress
        // 220 below means 22.0 °C.
        assertEquals(205, ((SeekBar) heating.findViewById(R.id.threshold)).getProgress());

        ((SwitchCompat) heating.findViewById(R.id.antifreeze)).setChecked(true);
        ((SeekBar) heating.findViewById(R.id.threshold)).setProgress(220);
        // Two settings changed, antifreeze and threshold, so the confirmation counts two SMS; only
        // its digits are compared.
        heating.findViewById(R.id.send).performClick();
        assertEquals("2", content(dialog()).replaceAll("\\D", ""));
        app.confirm();
        // The antifreeze goes first as GELO ON, and the thermostat and threshold go second as " ON
        // 22.0", with its leading space.
        assertEquals("GELO ON", app.lastSms().getText());
        assertEquals(PHONE, app.lastSms().getDestinationAddress());
        app.radio(Activity.RESULT_OK);
        assertEquals(" ON 22.0", app.lastSms().getText());
        // After the first RESULT_OK only the antifreeze is stored; the threshold keeps 20.5 until
        // the second SMS is reported sent.
        assertEquals(1, stored(device.id).antifreeze_enable);
        assertEquals(20.5f, stored(device.id).threshold, 0f);
        app.radio(Activity.RESULT_OK);

        assertEquals(heating.getString(R.string.SMSsent), content(dialog()));
        Device_we110 now = stored(device.id);
        assertEquals(1, now.antifreeze_enable);
        assertEquals(22.0f, now.threshold, 0f);
        assertEquals(1, now.thermostat);
    }

    @Test
    public void heatingRefreshSendsConfigAndTheStatusReplyReloadsTheScreen() {
        // A stored last update appears in the subtitle as given, while null gives "Last update:
        // never".
        store(0, "01/03/2024 10:00:00");
        RunningApp app = RunningApp.start();
        ModeHeatingActivity heating = app.open(0, ModeHeatingActivity.class);
        assertEquals("Last update: 01/03/2024 10:00:00", bar(heating, true));
        refresh(heating);
        app.confirm();
        assertEquals("CONFIG", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        // A sent CONFIG starts no screen; only the reply does.
        assertNull(shadowOf(app.application).peekNextStartedActivity());

        // The reply uses decimal commas, so 19,5 is shown as 19.5 °C; the screen is finished and
        // started again to show the new values.
        app.reply(PHONE, "Temperatura: 19,5\nSistema: DISATTIVO\nCaldaia: Off\nTermostato: 22,0");
        assertTrue(heating.isFinishing());
        heating = app.next(ModeHeatingActivity.class);
        assertEquals("19.5\u00b0C", text(heating, R.id.temperature));
        // After this reply the output icon is off, the thermostat switch is unchecked and the
        // threshold is 22.0 °C, that is progress 220.
        assertEquals(R.drawable.ic_flame_off, icon(heating, R.id.heating));
        assertFalse(checked(heating, R.id.thermostat));
        assertEquals("22.0\u00b0C", text(heating, R.id.thresholdValue));
        assertEquals(220, ((SeekBar) heating.findViewById(R.id.threshold)).getProgress());
    }

    @Test
    public void heatingSendsNothingWhenNothingChanged() {
        store(0, null);
        RunningApp app = RunningApp.start();
        ModeHeatingActivity heating = app.open(0, ModeHeatingActivity.class);
        // With nothing changed, send asks nothing and queues no SMS, even after pending services
        // have run.
        heating.findViewById(R.id.send).performClick();
        assertNull(dialog());
        app.runServices();
        assertNull(app.lastSms());
    }

    @Test
    public void heatingNotSentShowsTheErrorAndStoresNothing() {
        Device_we110 device = store(0, null);
        RunningApp app = RunningApp.start();
        ModeHeatingActivity heating = app.open(0, ModeHeatingActivity.class);
        ((SwitchCompat) heating.findViewById(R.id.thermostat)).setChecked(false);
        heating.findViewById(R.id.send).performClick();
        app.confirm();
        assertEquals(" OFF 20.5", app.lastSms().getText());
        // A failed SMS shows SMSnotSent and leaves the stored thermostat at 1.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(heating.getString(R.string.SMSnotSent), content(dialog()));
        assertEquals(1, stored(device.id).thermostat);
    }

    @Test
    public void parameterErrorFromThisDeviceShowsItsDialog() {
        store(0, null);
        RunningApp app = RunningApp.start();
        ModeHeatingActivity heating = app.open(0, ModeHeatingActivity.class);
        // The same error text from another number shows no dialog.
        app.reply("+393339999999", "ERRORE PARAMETRI COMANDO");
        assertNull(dialog());
        app.reply(PHONE, "ERRORE PARAMETRI COMANDO");
        assertEquals(heating.getString(R.string.error_parameters), content(dialog()));
    }

    @Test
    public void airConditioningShowsTheDeviceAndStoresWhatChangedWhenSent() {
        Device_we110 device = store(1, null);
        RunningApp app = RunningApp.start();
        ModeAirConditioningActivity ac = app.open(0, ModeAirConditioningActivity.class);
        assertEquals("Casa", bar(ac, false));
        assertEquals("Last update: never", bar(ac, true));
        assertEquals("18.5\u00b0C", text(ac, R.id.temperature));
        // Air conditioning shows the snow icon where heating shows the flame, here lit because the
        // output is on.
        assertEquals(R.drawable.ic_snow_on_24dp, icon(ac, R.id.heating));
        assertTrue(checked(ac, R.id.thermostat));
        assertFalse(checked(ac, R.id.antifreeze));
        assertEquals(205, ((SeekBar) ac.findViewById(R.id.threshold)).getProgress());

        ((SwitchCompat) ac.findViewById(R.id.thermostat)).setChecked(false);
        ac.findViewById(R.id.send).performClick();
        app.confirm();
        // Only the thermostat changed, so a single SMS is sent.
        assertEquals(" OFF 20.5", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals(ac.getString(R.string.SMSsent), content(dialog()));
        assertEquals(0, stored(device.id).thermostat);
        assertEquals(0, stored(device.id).antifreeze_enable);
    }

    @Test
    public void airConditioningThermostatNotSentKeepsTheAntifreezeSentBeforeIt() {
        Device_we110 device = store(1, null);
        RunningApp app = RunningApp.start();
        ModeAirConditioningActivity ac = app.open(0, ModeAirConditioningActivity.class);
        ((SwitchCompat) ac.findViewById(R.id.antifreeze)).setChecked(true);
        ((SwitchCompat) ac.findViewById(R.id.thermostat)).setChecked(false);
        ac.findViewById(R.id.send).performClick();
        app.confirm();
        app.radio(Activity.RESULT_OK);
        assertEquals(" OFF 20.5", app.lastSms().getText());
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(ac.getString(R.string.SMSnotSent), content(dialog()));
        assertEquals(1, stored(device.id).antifreeze_enable);
        assertEquals(1, stored(device.id).thermostat);
    }

    @Test
    public void airConditioningRefreshReloadsTheScreenFromTheStatusReply() {
        store(1, null);
        RunningApp app = RunningApp.start();
        ModeAirConditioningActivity ac = app.open(0, ModeAirConditioningActivity.class);
        refresh(ac);
        app.confirm();
        assertEquals("CONFIG", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        // "Condiz.: Off" leaves the plain snow icon, and 24,0 becomes progress 240.
        app.reply(PHONE, "Temperatura: 26,5\nSistema: DISATTIVO\nCondiz.: Off\nTermostato: 24,0");
        ac = app.next(ModeAirConditioningActivity.class);
        assertEquals("26.5\u00b0C", text(ac, R.id.temperature));
        assertFalse(checked(ac, R.id.thermostat));
        assertEquals(240, ((SeekBar) ac.findViewById(R.id.threshold)).getProgress());
        assertEquals(R.drawable.ic_snow, icon(ac, R.id.heating));
    }

    @Test
    public void airConditioningStatusReplyStoresAndShowsTheConditionerOn() {
        // Built with last argument 1 instead of through store, this device starts with the plain
        // snow icon.
        Device_we110 device = RunningApp.store(RunningApp.device("Casa", PHONE, 1, 1));
        RunningApp app = RunningApp.start();
        ModeAirConditioningActivity ac = app.open(0, ModeAirConditioningActivity.class);
        assertEquals(R.drawable.ic_snow, icon(ac, R.id.heating));
        refresh(ac);
        app.confirm();
        app.radio(Activity.RESULT_OK);
        // English keywords are parsed too; "Chiller: On" stores digital_output 1 and lights the
        // icon.
        app.reply(PHONE, "Temperature: 29,5\nSystem: ON\nChiller: On\nThermostat: 23,0");
        ac = app.next(ModeAirConditioningActivity.class);
        assertEquals(1, stored(device.id).digital_output);
        assertEquals(R.drawable.ic_snow_on_24dp, icon(ac, R.id.heating));
    }

    @Test
    public void telecontrolTapSwitchesTheRelayAndStoresItWhenSent() {
        Device_we110 device = store(2, null);
        RunningApp app = RunningApp.start();
        ModeTelecontrolActivity telecontrol = app.open(0, ModeTelecontrolActivity.class);
        assertEquals(R.drawable.ic_power_on_50dp, icon(telecontrol, R.id.deviceImage));
        // A tap flips the relay: with the relay on, OFF is sent after the confirmation, and
        // RESULT_OK stores 0 and switches the icon.
        telecontrol.findViewById(R.id.deviceImage).performClick();
        app.confirm();
        assertEquals("OFF", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        assertEquals(R.drawable.ic_power_off_50dp, icon(telecontrol, R.id.deviceImage));
        assertEquals(0, stored(device.id).digital_output);
    }

    @Test
    public void telecontrolNotSentTurnsTheRelayBack() {
        Device_we110 device = store(2, null);
        RunningApp app = RunningApp.start();
        ModeTelecontrolActivity telecontrol = app.open(0, ModeTelecontrolActivity.class);
        telecontrol.findViewById(R.id.deviceImage).performClick();
        app.confirm();
        // On failure the icon and the stored output go back to on, so the next tap sends OFF
        // again.
        app.radio(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(telecontrol.getString(R.string.SMSnotSent), content(dialog()));
        assertEquals(R.drawable.ic_power_on_50dp, icon(telecontrol, R.id.deviceImage));
        assertEquals(1, stored(device.id).digital_output);

        telecontrol.findViewById(R.id.deviceImage).performClick();
        app.confirm();
        assertEquals("OFF", app.lastSms().getText());
    }

    @Test
    public void telecontrolRefreshNotSentWhileLeftWithHomeShowsTheError() {
        store(2, null);
        RunningApp app = RunningApp.start();
        ModeTelecontrolActivity telecontrol = app.open(0, ModeTelecontrolActivity.class);
        refresh(telecontrol);
        app.confirm();
        // Going home before the result arrives still shows SMSnotSent.
        app.home();
        app.radio(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(telecontrol.getString(R.string.SMSnotSent), content(dialog()));
    }

    @Test
    public void gateOpenerRefreshNotSentEndsItsTimeout() throws InterruptedException {
        store(3, null);
        RunningApp app = RunningApp.start();
        ModeGateOpenerActivity gate = app.open(0, ModeGateOpenerActivity.class);
        // Threads alive before the refresh, so that only timers started by it are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        refresh(gate);
        app.confirm();
        app.radio(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(gate.getString(R.string.SMSnotSent), content(dialog()));
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number; each new one must end
            // within five seconds once the SMS has failed.
            if (timer.getName().startsWith("Timer-") && !before.contains(timer)) {
                timer.join(5000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void gateOpenerTapCallsTheDevice() {
        store(3, null);
        RunningApp app = RunningApp.start();
        ModeGateOpenerActivity gate = app.open(0, ModeGateOpenerActivity.class);
        assertEquals("Casa", bar(gate, false));
        gate.findViewById(R.id.deviceImage).performClick();
        // A tap calls the device's number through ACTION_CALL instead of sending an SMS.
        Intent call = shadowOf(app.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PHONE, call.getDataString());
    }
}
