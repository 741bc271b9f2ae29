/*
 * Drives smsParser directly against devices stored through RunningApp, one reply text per call,
 * and checks both the broadcast it sends and the fields it writes back to the stored row. Each
 * test stores its devices first, because the parser finds the sender by phone number and uses the
 * stored mode and language to read the reply and choose the outcome. Replies are written in
 * Italian or English to match each device's language. Several tests parse twice to show which
 * fields a later reply overwrites and which it keeps. The last test goes through the started app's
 * receiver instead, to show which replies from an unknown number still get through.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.idle;
import static com.selvitra.wecontrol110.RunningApp.storeUser;
import static com.selvitra.wecontrol110.RunningApp.stored;
import static com.selvitra.wecontrol110.RunningApp.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Users;
import com.selvitra.wecontrol110.smsManager.smsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/* The rules of smsParser, on a stored device, and the receiver's filter of unknown numbers */

@RunWith(RobolectricTestRunner.class)
public class SmsParserTest {

    /**
     * Number of the main test device; other tests store extra devices under short numbers so each
     * language or mode has its own row.
     */
    private static final String PHONE = "+393331234567";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Stores a device named "Casa" with the given number, mode and language and returns what
     * RunningApp.store gives back, whose id later lookups and notifications use.
     */
    private Device_we110 store(String phone, int mode, int language) {
        Device_we110 device = new Device_we110();
        device.name = "Casa";
        device.phone_number = phone;
        device.mode = mode;
        device.language = language;
        return RunningApp.store(device);
    }

    /** Parses an SMS from the phone, as the receiver does, and returns the broadcast it sent. */
    private Intent parse(String phone, String msg) {
        // The same number goes to the constructor and to parseSMS, as for a real sender.
        new smsParser(application, phone).parseSMS(msg, phone);
        // Runs the looper so the broadcast posted by the parser is recorded before it is read.
        idle();
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier parses in the same test do not matter;
        // every call also asserts that the broadcast carries the sender and the full text back.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(phone, last.getStringExtra("phoneNumber"));
        assertEquals(msg, last.getStringExtra("msg"));
        return last;
    }

    @Test
    public void versionStoresFirmwareAndHardwareAndGMarksGateOpener() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);
        store("+39333", Define.MODE_HEATING, Define.LANG_IT);

        // Three devices cover the two version wordings and the gate opener case: firmware starting
        // with G, as in G1.02, switches the stored mode to gate opener, while plain firmware
        // leaves the mode the test expects as 0.
        assertEquals(Define.ACTION_RECEIVED_SMS_VERSION, parse(PHONE, "Versioni Fw:1.05 Hw:2.1").getAction());
        parse("+39222", "Fw Version:1.07 Hw:3");
        parse("+39333", "Versioni Fw:G1.02 Hw:1");

        Device_we110 it = stored(PHONE), en = stored("+39222"), gate = stored("+39333");
        assertEquals("1.05 2.1 0", it.sw_version + " " + it.hw_version + " " + it.mode);
        assertEquals("1.07 3 0", en.sw_version + " " + en.hw_version + " " + en.mode);
        assertEquals(Define.MODE_GATE_OPENER, gate.mode);
    }

    @Test
    public void versionWithASpaceAfterEachLabelStoresFirmwareAndHardware() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);

        // A space after "Fw:" and "Hw:" must not end up in the stored strings, in either wording.
        parse(PHONE, "Versioni Fw: 1.2 Hw: 3");
        parse("+39222", "Fw Version: 1.07 Hw: 3.1");

        assertEquals("1.2 3", stored(PHONE).sw_version + " " + stored(PHONE).hw_version);
        assertEquals("1.07 3.1", stored("+39222").sw_version + " " + stored("+39222").hw_version);
    }

    @Test
    public void signalStoresItalianAndEnglish() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);

        // Italian and English signal replies both end in the integer signal field, 18 and 9 here.
        assertEquals(Define.ACTION_RECEIVED_SMS_SIGNAL, parse(PHONE, "Segnale GSM: 18").getAction());
        parse("+39222", "GSM Signal: 9");

        assertEquals(18, stored(PHONE).signal);
        assertEquals(9, stored("+39222").signal);
    }

    @Test
    public void statusStoresEachLineAndABadNumberSkipsOnlyItsLine() {
        store(PHONE, Define.MODE_TELECONTROL, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);
        store("+39333", Define.MODE_TELECONTROL, Define.LANG_EN);

        // Lines may end in CRLF or LF; a comma decimal such as 4,5 is stored as 4.5, "On" sets the
        // output to 1 and "Close" sets the input to 1.
        assertEquals(Define.ACTION_RECEIVED_SMS_STATUS,
                parse(PHONE, "Temperatura: 4,5\r\nRele: On\r\nInput: Close\r\nTermostato: 5,5").getAction());
        Device_we110 it = stored(PHONE);
        assertEquals(4.5f, it.analog_input, 0);
        assertEquals(5.5f, it.threshold, 0);
        assertEquals(1, it.digital_output);
        assertEquals(1, it.digital_input);

        parse("+39222", "Temperature: 19,5\nSystem: ENABLED\nHeater: On\nThermostat: 18,5");
        // The second English status has "--,-" as temperature, so the 19.5 from the first one
        // stays, while DISABLED clears the thermostat flag, Off clears the output and a whole 17
        // is stored as the threshold.
        assertEquals(Define.ACTION_RECEIVED_SMS_STATUS,
                parse("+39222", "Temperature: --,-\nSystem: DISABLED\nHeater: Off\nThermostat: 17").getAction());
        Device_we110 en = stored("+39222");
        assertEquals(19.5f, en.analog_input, 0);
        assertEquals(0, en.thermostat);
        assertEquals(0, en.digital_output);
        assertEquals(17f, en.threshold, 0);

        // This device answers with "Relay" and "In" lines; the second reply shows that Off and
        // Open each store 0.
        parse("+39333", "Relay: On\nIn: Close");
        parse("+39333", "Relay: Off\nIn: Open");
        Device_we110 relay = stored("+39333");
        assertEquals(0, relay.digital_output);
        assertEquals(0, relay.digital_input);
    }

    @Test
    public void configStoresSettingsItalianAndEnglish() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);

        // Italian "Modo: 2" is stored as air conditioning and "All.: 2" sets only the close alarm;
        // a later "All.: 3" sets both alarm flags to 1 and "Modo: 1" brings back heating.
        assertEquals(Define.ACTION_RECEIVED_SMS_CONFIG, parse(PHONE, "CONFIG\nModo: 2\nOffs.: -1\nRit.: 5\nIst.: 2\n"
                + "Pin: 1234\nCentro: +39348\nConf.: 1\nAll.: 2\nGelo: 1\nAvv.: 0\nAntigelo: 5,5").getAction());
        Device_we110 it = stored(PHONE);
        assertEquals(Define.MODE_AIRCONDITIONING, it.mode);
        assertEquals("-1 5 2.0", it.offset + " " + it.delay + " " + it.hysteresis);
        assertEquals("1234 +39348 1", it.pin + " " + it.service_center + " " + it.confirm);
        assertEquals("0 1", it.alarm_open_enable + " " + it.alarm_close_enable);
        assertEquals(1, it.antifreeze_enable);
        assertEquals(5.5f, it.antifreeze_value, 0);
        // "Antigelo: ----" is not a number, so the antifreeze value of 5.5 from the first config
        // stays.
        assertEquals(Define.ACTION_RECEIVED_SMS_CONFIG, parse(PHONE, "CONFIG\nModo: 1\nAll.: 3\nAntigelo: ----").getAction());
        it = stored(PHONE);
        assertEquals(Define.MODE_HEATING, it.mode);
        assertEquals("1 1", it.alarm_open_enable + " " + it.alarm_close_enable);
        assertEquals(5.5f, it.antifreeze_value, 0);

        // In English "Mode: 3" gives telecontrol, "Alrm.: 1" sets only the open alarm and "Heat
        // Thr" fills the same antifreeze value field, here 30.5.
        parse("+39222", "CONFIG\nMode: 3\nOffs.: 2\nDelay.: 4\nHyst.: 1\nPin: 0000\nCenter: +39349\n"
                + "Conf.: 0\nAlrm.: 1\nFreeze: 0\nNotify.: 1\nHeat Thr: 30,5");
        Device_we110 en = stored("+39222");
        assertEquals(Define.MODE_TELECONTROL, en.mode);
        assertEquals("2 4 1.0", en.offset + " " + en.delay + " " + en.hysteresis);
        assertEquals("0000 +39349 0", en.pin + " " + en.service_center + " " + en.confirm);
        assertEquals("1 0", en.alarm_open_enable + " " + en.alarm_close_enable);
        assertEquals(30.5f, en.antifreeze_value, 0);
        // A partial config updates only the lines it has: the freeze flag and threshold change,
        // and the unreadable "Offs.: x" keeps the earlier offset of 2.
        parse("+39222", "CONFIG\nFreeze: 1\nFreeze Thr: 4,5\nOffs.: x");
        en = stored("+39222");
        assertEquals(1, en.antifreeze_enable);
        assertEquals(4.5f, en.antifreeze_value, 0);
        assertEquals(2, en.offset);
    }

    @Test
    public void shortConfigOfGateOpenerKeepsItsMode() {
        store(PHONE, Define.MODE_GATE_OPENER, Define.LANG_IT);

        // On a gate opener the Modo line of a config is not applied, while other lines such as the
        // pin still are.
        parse(PHONE, "CONFIG\nModo: 1\nPin: 4321");

        Device_we110 gate = stored(PHONE);
        assertEquals(Define.MODE_GATE_OPENER, gate.mode);
        assertEquals("4321", gate.pin);
    }

    @Test
    public void parameterErrorItalianAndEnglish() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);

        // Both wordings give the same action on an Italian device, so this reply is matched
        // whatever the stored language.
        assertEquals(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS, parse(PHONE, "ERRORE PARAMETRI COMANDO").getAction());
        assertEquals(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS, parse(PHONE, "COMMAND PARAMETER ERROR").getAction());
    }

    @Test
    public void numberedUsersReplaceTheDeviceUsers() {
        Device_we110 device = store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        // A user stored beforehand under number 7 must be gone once the list arrives, since the
        // reply replaces the whole list.
        storeUser(device, 7, "+39777");

        // Leading zeros in "01)" are dropped, so numbers are stored as the integers 1 and 12; the
        // parse also stamps last_update_user.
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS, parse(PHONE, "Utenti:\n01) +39111\n12) +39222").getAction());

        List<Users> users = storedUsers(device);
        assertEquals(2, users.size());
        assertEquals("1 +39111", users.get(0).number + " " + users.get(0).phone_number);
        assertEquals("12 +39222", users.get(1).number + " " + users.get(1).phone_number);
        assertFalse(stored(PHONE).last_update_user == null);
    }

    @Test
    public void gateOpenerUserPagesAreNumberedAfterTheLastAndTellIfFinished() {
        Device_we110 gate = store(PHONE, Define.MODE_GATE_OPENER, Define.LANG_IT);
        // Builds a page of ten lines, +39333000010 through +39333000019, each preceded by a
        // newline and with no header.
        StringBuilder page = new StringBuilder();
        for (int i = 10; i < 20; i++) {
            page.append("\n+393330000").append(i);
        }

        // A page of ten numbers is reported as not finished, and the following page of two as
        // finished.
        Intent full = parse(PHONE, page.toString());
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER, full.getAction());
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_NOT_FINISHED, full.getStringExtra("extra"));
        Intent last = parse(PHONE, "\n+39111\n+39222");
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED, last.getStringExtra("extra"));

        // Pages add up: 10 plus 2 gives 12 users, numbered in arrival order, so the first number
        // gets 1 and the last of the second page gets 12.
        List<Users> users = storedUsers(gate);
        assertEquals(12, users.size());
        for (Users user : users) {
            if (user.phone_number.equals("+39222")) {
                assertEquals(12, user.number);
            } else if (user.phone_number.equals("+39333000010")) {
                assertEquals(1, user.number);
            }
        }
    }

    @Test
    public void noRegisteredUserFinishesAGateOpenerListOnly() {
        store(PHONE, Define.MODE_GATE_OPENER, Define.LANG_IT);
        store("+39222", Define.MODE_HEATING, Define.LANG_EN);

        // The no-user reply finishes a list only on a gate opener; on a heating device it is a
        // plain users action with no extra.
        Intent gate = parse(PHONE, "NESSUN UTENTE MEMORIZZATO");
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER, gate.getAction());
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED, gate.getStringExtra("extra"));
        Intent heating = parse("+39222", "NO REGISTERED USER");
        assertEquals(Define.ACTION_RECEIVED_SMS_USERS, heating.getAction());
        assertNull(heating.getStringExtra("extra"));
    }

    @Test
    public void otherTextIsANotificationOpeningTheScreenOfTheDeviceMode() {
        // Indexed by mode, so a device stored with mode 0 to 3 must open the screen at the same
        // position.
        Class<?>[] screens = {ModeHeatingActivity.class, ModeAirConditioningActivity.class,
                ModeTelecontrolActivity.class, ModeGateOpenerActivity.class};
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int mode = 0; mode < screens.length; mode++) {
            Device_we110 device = store("+3900" + mode, mode, Define.LANG_IT);
            // Clears earlier notifications so each mode is counted alone.
            manager.cancelAll();

            // Text that matches no rule becomes a notification titled with the device name, whose
            // tap intent opens that device's mode screen with its id.
            parse(device.phone_number, "Uscita attivata");

            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("Casa", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(screens[mode].getName(), tap.getComponent().getClassName());
            assertEquals(device.id, tap.getIntExtra("device_id", -1));
        }
    }

    @Test
    public void unknownNumberIsHeardOnlyForVersionAndParameterError() {
        store(PHONE, Define.MODE_HEATING, Define.LANG_IT);
        // Here messages go through the running app, whose receiver filters senders before the
        // parser sees them.
        RunningApp app = RunningApp.start();
        // Drops broadcasts sent during start so only the three replies are counted.
        shadowOf(application).clearBroadcastIntents();

        // The status from the unknown +39999 must bring no broadcast, while the version and
        // parameter error replies still do, each carrying that number.
        app.reply("+39999", "Temperatura: 21,5\nSistema: ATTIVO\nCaldaia: On\nTermostato: 20,0");
        app.reply("+39999", "Versioni Fw:1.05 Hw:2");
        app.reply("+39999", "ERRORE PARAMETRI COMANDO");

        List<Intent> heard = shadowOf(application).getBroadcastIntents();
        StringBuilder actions = new StringBuilder();
        for (Intent intent : heard) {
            // SMS_RECEIVED intents are left out so the string holds only the receiver's own
            // broadcasts.
            if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                actions.append(intent.getAction()).append(' ').append(intent.getStringExtra("phoneNumber")).append('\n');
            }
        }
        assertEquals(Define.ACTION_RECEIVED_SMS_VERSION + " +39999\n"
                + Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS + " +39999\n", actions.toString());
    }
}
