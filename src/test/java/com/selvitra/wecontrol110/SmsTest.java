/*
 * Sends SMS the way the screens do, by filling a Tmp_messages_queue and letting RunningApp run the
 * started services, then plays the radio's send result with app.radio to release each message. The
 * tests check the order of the texts handed to SmsManager, the result broadcasts tagged with each
 * message id, and the Message_out log read back through DatabaseHelper. The last two tests deliver
 * incoming messages through the receiver of the started app and check the device row and the
 * status broadcast.
 */
package com.selvitra.wecontrol110;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Message_out;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/* Outgoing SMS through the queue and WE110smsSender, and an incoming SMS through the receiver the launcher started */

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private static final String PHONE = "+393331234567";

    /**
     * Filled by the receivers that listen registers on the running app, so it holds result or
     * status intents in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Only name and number are set; the returned id is what the log and row lookups use.
     */
    private long storeDevice() {
        Device_we110 device = new Device_we110();
        device.name = "Casa";
        device.phone_number = PHONE;
        return RunningApp.store(device).id;
    }

    private void listen(RunningApp app, String action) {
        app.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** Queues and sends messages as the screens do: a queue on the running app's context. */
    private void send(RunningApp app, String... idsAndTexts) {
        Tmp_messages_queue queue = new Tmp_messages_queue(app.application);
        // Arguments come in id, text pairs, while queue.add takes the text before the id.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            queue.add(PHONE, idsAndTexts[i + 1], idsAndTexts[i]);
        }
        queue.sendMessages();
        // The queue only starts the sender; running the services is what hands the first text to
        // the radio.
        app.runServices();
    }

    private List<Message_out> log(long id, RunningApp app) {
        // Opens its own database helper and closes it after reading the device's log.
        DatabaseHelper DB = new DatabaseHelper(app.application);
        List<Message_out> log = DB.getMessage_out_by_device(id);
        DB.closeDB();
        return log;
    }

    @Test
    public void queuedPairIsSentOneAfterTheOtherAndLogged() {
        long id = storeDevice();
        RunningApp app = RunningApp.start();
        listen(app, Define.ACTION_SMS_RESULT);

        send(app, "id01", "STATO", "id02", "CONFIG");
        // The second text is handed over only after the first gets its result, so lastSms shows
        // one message at a time.
        assertEquals("STATO", app.lastSms().getText());
        assertEquals(PHONE, app.lastSms().getDestinationAddress());
        app.radio(Activity.RESULT_OK);
        assertEquals("CONFIG", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        List<Message_out> log = log(id, app);
        assertEquals(2, log.size());
        // The log is read newest first, so id02 comes before id01, while the result broadcasts
        // arrive in sending order.
        assertEquals("id02 CONFIG", log.get(0).key + " " + log.get(0).text);
        assertEquals("id01 STATO", log.get(1).key + " " + log.get(1).text);
        assertEquals(2, broadcasts.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(Define.ACTION_SMS_SENT, broadcasts.get(i).getStringExtra(Define.ACTION_SMS_RESULT));
            assertEquals("id0" + (i + 1), broadcasts.get(i).getStringExtra(Define.SMS_ID));
        }
    }

    @Test
    public void errorResultReportsNotSentAndDropsTheRestOfTheQueue() {
        long id = storeDevice();
        RunningApp app = RunningApp.start();
        listen(app, Define.ACTION_SMS_RESULT);

        send(app, "id01", "STATO", "id02", "CONFIG");
        // A failure on the first message reports NOT_SENT for id01 and drops id02: lastSms stays
        // STATO until a new send, and only the later id03 is logged.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("STATO", app.lastSms().getText());
        send(app, "id03", "VERSIONE");
        assertEquals("VERSIONE", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        assertEquals(Define.ACTION_SMS_NOT_SENT, broadcasts.get(0).getStringExtra(Define.ACTION_SMS_RESULT));
        assertEquals("id01", broadcasts.get(0).getStringExtra(Define.SMS_ID));
        assertEquals(Define.ACTION_SMS_SENT, broadcasts.get(1).getStringExtra(Define.ACTION_SMS_RESULT));
        assertEquals("id03", broadcasts.get(1).getStringExtra(Define.SMS_ID));
        assertEquals("VERSIONE", app.lastSms().getText());
        List<Message_out> log = log(id, app);
        assertEquals(1, log.size());
        assertEquals("id03", log.get(0).key);
    }

    @Test
    public void incomingStatusSmsLandsInDeviceRowAndIsBroadcast() {
        long id = storeDevice();
        RunningApp app = RunningApp.start();
        listen(app, Define.ACTION_RECEIVED_SMS_STATUS);

        String status = "Temperatura: 21,5\nSistema: ATTIVO\nCaldaia: On\nTermostato: 20,0";
        // reply delivers the text as coming from PHONE, so the stored device with that number gets
        // the parsed fields.
        app.reply(PHONE, status);

        Device_we110 device = RunningApp.stored(id);
        assertEquals(21.5f, device.analog_input, 0);
        assertEquals(1, device.thermostat);
        assertEquals(1, device.digital_output);
        assertEquals(20f, device.threshold, 0);
        assertEquals(1, broadcasts.size());
        assertEquals(PHONE, broadcasts.get(0).getStringExtra("phoneNumber"));
        assertEquals(status, broadcasts.get(0).getStringExtra("msg"));
    }

    @Test
    public void statusLongerThanOneSmsIsParsedAsOneMessage() {
        long id = storeDevice();
        RunningApp app = RunningApp.start();
        listen(app, Define.ACTION_RECEIVED_SMS_STATUS);

        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Two PDUs in one intent, split mid-text, must be joined before parsing: fields from both
        // parts land in the row and only one status broadcast goes out.
        intent.putExtra("pdus", new Object[]{RunningApp.pdu(PHONE, "Temperatura: 21,5\nSistema: ATTIVO\n"),
                RunningApp.pdu(PHONE, "Caldaia: On\nTermostato: 20,0")});
        app.application.sendOrderedBroadcast(intent, null);
        RunningApp.idle();

        Device_we110 device = RunningApp.stored(id);
        assertEquals(21.5f, device.analog_input, 0);
        assertEquals(20f, device.threshold, 0);
        assertEquals(1, broadcasts.size());
    }
}
