/*
 * Drives the gate opener settings form end to end: openSettings stores an admin device with
 * password 1234 and pulse 2, launches the app and walks through grid and drawer to the form. Each
 * test edits fields, taps send through SettingsTest.send, and lets SettingsTest.confirmAndSend
 * confirm and answer each SMS, collecting the texts in the order they reach the radio. The
 * assertions cover which commands a change produces, which password each quotes, the checks that
 * block sending, and when values are stored.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.content;
import static com.selvitra.wecontrol110.RunningApp.dialog;
import static com.selvitra.wecontrol110.SettingsTest.confirmAndSend;
import static com.selvitra.wecontrol110.SettingsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;

import com.afollestad.materialdialogs.DialogAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/* The settings of a gate opener whose admin this phone is, reached from its screen's drawer. */

@RunWith(RobolectricTestRunner.class)
public class SettingsGateOpenerTest {

    /**
     * Assigned by openSettings, which every test calls before using it.
     */
    RunningApp app;

    @Test
    public void changedSettingsAreSentAndStoredOnSent() {
        SettingsGateOpenerFragment form = openSettings(0);
        // Fields start from the stored device: pulse_duration 2 shows as "2".
        assertEquals("2", form.pulseDuration.getText().toString());
        assertFalse(form.enableAlarms.isChecked());

        form.newPassword.setText("5678");
        form.newAdminPhoneNumber.setText("+39777");
        form.enableAlarms.setChecked(true);
        form.pulseDuration.setText("5");
        MaterialDialog confirm = send(form.send);
        assertEquals("Send 4 SMS?", content(confirm));
        // PASS quotes the new password, then the old 1234; every later command quotes the new
        // 5678. Language 0 gives the Italian word ALLARME.
        assertEquals(Arrays.asList("PASS 5678 1234", "ADMIN +39777 5678", "ALLARME ON 5678", "PULSE 5 5678"),
                confirmAndSend(app, confirm));
        assertEquals(form.getString(R.string.SMSsent), content(dialog()));

        Device_we110 stored = RunningApp.stored(SettingsTest.PHONE);
        assertEquals("5678", stored.password);
        assertEquals(1, stored.enable_alarms);
        assertEquals(5, stored.pulse_duration);
    }

    @Test
    public void adminNumberAndPulseAreCheckedAndCommandsFollowTheLanguage() {
        SettingsGateOpenerFragment form = openSettings(1);
        // With nothing changed, send brings up no confirmation.
        assertNull(send(form.send));

        // A number without a leading + and one with a space are both refused, and no dialog
        // appears.
        for (String wrong : new String[]{"39777", "+39 777"}) {
            form.newAdminPhoneNumber.setText(wrong);
            assertNull(send(form.send));
            assertEquals(form.getString(R.string.phoneNumberError), form.newAdminPhoneNumber.getError());
        }
        form.newAdminPhoneNumber.setText("+39777");
        form.pulseDuration.setText("");
        assertNull(send(form.send));
        assertEquals(form.getString(R.string.emptyStringError), form.pulseDuration.getError());

        form.pulseDuration.setText("2");
        form.enableAlarms.setChecked(true);
        // Language 1 gives ALARM; pulse is back at its stored 2, so no PULSE command goes out, and
        // with no new password each command quotes 1234.
        assertEquals(Arrays.asList("ADMIN +39777 1234", "ALARM ON 1234"), confirmAndSend(app, send(form.send)));
    }

    @Test
    public void aCancelledNewPasswordLeavesTheOldOneToQuote() {
        SettingsGateOpenerFragment form = openSettings(0);

        form.newPassword.setText("5678");
        send(form.send);
        // Cancelling the confirmation does not make 5678 the password to quote: the next send
        // still quotes 1234 as the old one.
        RunningApp.press(DialogAction.NEGATIVE);
        assertEquals(Arrays.asList("PASS 5678 1234"), confirmAndSend(app, send(form.send)));
    }

    @Test
    public void resultsOfALeftScreenAreKeptUntilTheLastMessage() {
        SettingsGateOpenerFragment form = openSettings(0);

        form.enableAlarms.setChecked(true);
        form.pulseDuration.setText("5");
        send(form.send);
        app.confirm();
        app.home();
        app.radio(Activity.RESULT_OK);
        // After the first of two results the spinner stays up and enable_alarms is still 0:
        // nothing is stored until the last message is reported sent.
        assertTrue(form.spinnerSms.isShowing());
        assertEquals(0, RunningApp.stored(SettingsTest.PHONE).enable_alarms);
        app.radio(Activity.RESULT_OK);
        // The second result closes the spinner and stores the batch, pulse 5 included.
        assertFalse(form.spinnerSms.isShowing());
        assertEquals(5, RunningApp.stored(SettingsTest.PHONE).pulse_duration);
    }

    @Test
    public void refreshNotSentWhileLeftClosesTheSpinner() {
        SettingsGateOpenerActivity settings = (SettingsGateOpenerActivity) openSettings(0).getActivity();

        RunningApp.refresh(settings);
        app.confirm();
        app.home();
        // A failure reported after Home still closes the activity's spinner.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(settings.spinnerSms.isShowing());
    }

    /** Stores an admin gate opener, starts the app, taps the device, then Settings in the drawer. */
    SettingsGateOpenerFragment openSettings(int language) {
        // Mode 3 with admin 1 opens through ModeGateOpenerActivity; the stored password is the one
        // commands quote as the old one.
        Device_we110 device = RunningApp.device("Cancello", SettingsTest.PHONE, 3, language);
        device.admin = 1;
        device.password = "1234";
        device.pulse_duration = 2;
        RunningApp.store(device);

        app = RunningApp.start();
        // Grid position 0 opens the device's screen, drawer row 1 opens its settings, and the form
        // is the fragment in settings_fragment.
        return (SettingsGateOpenerFragment) app.openFromDrawer(ModeGateOpenerActivity.class, 1, SettingsGateOpenerActivity.class).getFragmentManager().findFragmentById(R.id.settings_fragment);
    }
}
