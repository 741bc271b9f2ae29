/*
 * Drives the settings form of a device stored in heating mode end to end, and supplies the helpers
 * the gate opener tests share. storeAndStart stores the device and launches the app, openSettings
 * walks grid and drawer to the form, send taps send and reports any confirmation, and
 * confirmAndSend confirms and answers each SMS until no new one reaches the radio. Tests compare
 * SMS texts and their order with the edits, check the field errors that block sending, and check
 * what the database holds after all, some or none of a batch is reported sent. One test feeds a
 * CONFIG reply in as an incoming SMS and reads the reloaded form.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.content;
import static com.selvitra.wecontrol110.RunningApp.dialog;
import static com.selvitra.wecontrol110.RunningApp.idle;
import static com.selvitra.wecontrol110.RunningApp.refresh;
import static com.selvitra.wecontrol110.RunningApp.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* The settings of a heating, air-conditioning or telecontrol device, reached from its screen's drawer. */

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts with + because RunningApp.pdu drops the first character and encodes the rest as an
     * international number.
     */
    static final String PHONE = "+391234567";

    @Test
    public void changedSettingsAreSentInOrderAndStoredOnSent() {
        RunningApp app = storeAndStart(0);
        SettingsFragment form = openSettings(app);
        // Fields start from storeAndStart's values; alarm l shows the stored open alarm and alarm
        // h the close one.
        assertEquals("2", form.hysteresis.getText().toString());
        assertEquals("1", form.offset.getText().toString());
        assertEquals("5", form.delay.getText().toString());
        assertTrue(form.enable_l.isChecked());
        assertEquals("30", form.delayAlarm_l.getText().toString());
        assertEquals("Aperto", form.message_l.getText().toString());
        assertFalse(form.enable_h.isChecked());
        assertEquals("10", form.delayAlarm_h.getText().toString());
        assertEquals("Chiuso", form.message_h.getText().toString());
        // The threshold bar works in tenths: antifreeze_value 5 shows as progress 50.
        assertEquals(50, form.threshold.getProgress());
        assertEquals("Gelo", form.messageAntifreeze.getText().toString());

        pickMode(form, R.id.modeAirConditioning);
        assertEquals(form.getString(R.string.overtemp), form.separator_antifreeze.getText().toString());
        form.offset.setText("3");
        form.enable_h.setChecked(true);
        form.delayAlarm_l.setText("45");
        // Progress 300 becomes 30.0 in the command and 30 in antifreeze_value.
        form.threshold.setProgress(300);
        MaterialDialog confirm = send(form.send);
        assertEquals("Send 4 SMS?", content(confirm));
        // IMPOSTA carries mode number, offset, delay and hysteresis, so the unchanged hysteresis 2
        // still goes out; air conditioning is number 2 here and stored as mode 1. The close alarm
        // (index 1) goes before the open alarm (index 0), each with enable, delay and message.
        assertEquals(Arrays.asList("IMPOSTA 2 3 5 2", "ALLARME 1 ON 10 Chiuso", "ALLARME 0 ON 45 Aperto", "OVERTEMP 30.0 Gelo"),
                confirmAndSend(app, confirm));
        assertEquals(form.getString(R.string.SMSsent), content(dialog()));

        Device_we110 stored = stored(PHONE);
        assertEquals(1, stored.mode);
        assertEquals(3, stored.offset);
        assertEquals(1, stored.alarm_close_enable);
        assertEquals(45, stored.alarm_open_delay);
        assertEquals(30f, stored.antifreeze_value, 0f);
    }

    @Test
    public void nothingChangedSendsNothingAndEmptyFieldsAreRefused() {
        RunningApp app = storeAndStart(0);
        SettingsFragment form = openSettings(app);
        String empty = form.getString(R.string.emptyStringError);

        assertNull(send(form.send));

        form.hysteresis.setText("");
        assertNull(send(form.send));
        assertEquals(empty, form.hysteresis.getError());

        form.hysteresis.setText("2");
        form.enable_h.setChecked(true);
        // A message may not be empty while its alarm is enabled.
        form.message_h.setText("");
        assertNull(send(form.send));
        assertEquals(empty, form.message_h.getError());

        form.enable_h.setChecked(false);
        form.message_h.setText("Chiuso");
        // Changing the threshold makes the antifreeze command due, so its message is checked and
        // may not be empty.
        form.threshold.setProgress(70);
        form.messageAntifreeze.setText("");
        assertNull(send(form.send));
        assertEquals(empty, form.messageAntifreeze.getError());
    }

    @Test
    public void telecontrolModeLeavesHysteresisAndDelayOut() {
        RunningApp app = storeAndStart(0);
        SettingsFragment form = openSettings(app);

        pickMode(form, R.id.modeTelecontrol);
        assertEquals(View.GONE, form.hysteresis.getVisibility());
        assertEquals(View.GONE, form.delay.getVisibility());
        assertEquals(View.GONE, form.threshold.getVisibility());
        assertEquals(View.GONE, form.messageAntifreeze.getVisibility());
        // Emptying the hidden fields and moving the hidden bar neither blocks sending nor adds
        // commands.
        form.hysteresis.setText("");
        form.delay.setText("");
        form.threshold.setProgress(100);
        // In telecontrol IMPOSTA carries only mode number 3 and offset 1.
        assertEquals(Arrays.asList("IMPOSTA 3 1"), confirmAndSend(app, send(form.send)));

        // Only the mode is stored (2); the hidden values keep their stored numbers.
        Device_we110 stored = stored(PHONE);
        assertEquals(2, stored.mode);
        assertEquals(2f, stored.hysteresis, 0f);
        assertEquals(5, stored.delay);
        assertEquals(5f, stored.antifreeze_value, 0f);
    }

    @Test
    public void englishDeviceGetsEnglishCommandWords() {
        RunningApp app = storeAndStart(1);
        SettingsFragment form = openSettings(app);

        form.hysteresis.setText("3");
        form.enable_l.setChecked(false);
        // Language 1 switches to SET, ALARM and NOFREEZE, heating is mode number 1, and progress
        // 60 goes out as 6.0.
        form.threshold.setProgress(60);
        // Turning alarm l off sends ALARM 0 OFF with its unchanged delay and message.
        assertEquals(Arrays.asList("SET 1 1 5 3", "ALARM 0 OFF 30 Aperto", "NOFREEZE 6.0 Gelo"),
                confirmAndSend(app, send(form.send)));
    }

    @Test
    public void refreshSendsConfigAndReloadsOnTheReply() {
        RunningApp app = storeAndStart(0);
        SettingsActivity settings = (SettingsActivity) openSettings(app).getActivity();

        refresh(settings);
        assertEquals(Arrays.asList("CONFIG"), confirmAndSend(app, dialog()));
        // The reply arrives as an incoming SMS: Modo 2 is air conditioning, Offs., Rit. and Ist.
        // give offset, delay and hysteresis, All. 2 leaves alarm l off and alarm h on, and
        // Antigelo 8,5 with a decimal comma becomes progress 85.
        app.reply(PHONE, "CONFIG\nModo: 2\nOffs.: 4\nRit.: 15\nIst.: 3\nAll.: 2\nAntigelo: 8,5");

        // The reply makes the app start a new SettingsActivity; next checks that and brings it up,
        // and the form is read from it.
        SettingsFragment form = (SettingsFragment) app.next(SettingsActivity.class).getFragmentManager().findFragmentById(R.id.settings_fragment);
        assertEquals(form.getString(R.string.overtemp), form.separator_antifreeze.getText().toString());
        assertEquals("4", form.offset.getText().toString());
        assertEquals("15", form.delay.getText().toString());
        assertEquals("3", form.hysteresis.getText().toString());
        assertFalse(form.enable_l.isChecked());
        assertTrue(form.enable_h.isChecked());
        assertEquals(85, form.threshold.getProgress());
    }

    @Test
    public void aLaterMessageNotSentLeavesTheStoredSettings() {
        RunningApp app = storeAndStart(0);
        SettingsFragment form = openSettings(app);

        form.offset.setText("3");
        form.delayAlarm_l.setText("45");
        send(form.send);
        app.confirm();
        // Two SMS are queued; the first is reported sent, so the spinner stays up.
        app.radio(Activity.RESULT_OK);
        assertTrue(form.spinnerSms.isShowing());
        // The second fails: the spinner closes, SMSnotSent shows, and neither change is stored
        // even though one SMS went out.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(form.spinnerSms.isShowing());
        assertEquals(form.getString(R.string.SMSnotSent), content(dialog()));
        assertEquals(1, stored(PHONE).offset);
        assertEquals(30, stored(PHONE).alarm_open_delay);
    }

    @Test
    public void resultsReachingALeftScreenCloseTheSpinnerAndStore() {
        RunningApp app = storeAndStart(0);
        SettingsFragment form = openSettings(app);

        form.offset.setText("3");
        send(form.send);
        app.confirm();
        app.home();
        // With a single SMS, its OK result after Home both closes the spinner and stores offset 3.
        app.radio(Activity.RESULT_OK);
        assertFalse(form.spinnerSms.isShowing());
        assertEquals(3, stored(PHONE).offset);
    }

    @Test
    public void refreshNotSentWhileLeftClosesTheSpinner() {
        RunningApp app = storeAndStart(0);
        SettingsActivity settings = (SettingsActivity) openSettings(app).getActivity();

        refresh(settings);
        app.confirm();
        app.home();
        // A failed CONFIG request while away closes the activity's own spinner.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(settings.spinnerSms.isShowing());
    }

    /** Stores a heating device set up earlier, then taps the launcher. */
    static RunningApp storeAndStart(int language) {
        // Mode 0 opens through ModeHeatingActivity; alarm_close_enable is left unset, so alarm h
        // starts unchecked.
        Device_we110 device = RunningApp.device("Casa", PHONE, 0, language);
        device.offset = 1;
        device.delay = 5;
        device.hysteresis = 2;
        device.threshold = 20;
        device.antifreeze_value = 5;
        device.antifreeze_message = "Gelo";
        device.alarm_open_enable = 1;
        device.alarm_open_delay = 30;
        device.alarm_open_message = "Aperto";
        device.alarm_close_delay = 10;
        device.alarm_close_message = "Chiuso";
        RunningApp.store(device);
        return RunningApp.start();
    }

    /** Taps the device in the list, then Settings in its screen's drawer. */
    static SettingsFragment openSettings(RunningApp app) {
        // Grid position 0 opens the device's screen and drawer row 1 opens Settings.
        return (SettingsFragment) app.openFromDrawer(ModeHeatingActivity.class, 1, SettingsActivity.class).getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    static void pickMode(SettingsFragment form, int modeId) {
        // Tapping the mode circle opens a dialog whose custom view holds one view per mode; the
        // chosen one is clicked.
        form.modeCircle.performClick();
        dialog().getCustomView().findViewById(modeId).performClick();
        idle();
    }

    /** Taps send; returns the confirmation it brought up, or null if none. */
    static MaterialDialog send(View sendButton) {
        // A new confirmation is detected by identity: if the latest dialog is the same object
        // after the tap, none was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        sendButton.performClick();
        idle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : (MaterialDialog) after;
    }

    /** Confirms, then lets the radio send each queued SMS in turn; returns their texts. */
    static List<String> confirmAndSend(RunningApp app, MaterialDialog confirm) {
        // Positive queues the SMS; runServices then hands the recorded start to the sender
        // service, which passes the first text to SmsManager.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        app.runServices();
        List<String> texts = new ArrayList<>();
        ShadowSmsManager.TextSmsParams sms, last = null;
        // Each OK result lets the sender hand over the next text; the loop stops when the last
        // sent params are null or still the object just answered, so no new SMS followed.
        while ((sms = app.lastSms()) != null && sms != last) {
            texts.add(sms.getText());
            app.radio(Activity.RESULT_OK);
            last = sms;
        }
        return texts;
    }
}
