/*
 * Runs a service that sends queued SMS one at a time and reports each result. addSMS appends to
 * messages and, if nothing is in flight, calls sendSMS, which sends the head with a sent
 * PendingIntent. SendingReceiver receives that result. On success it logs the head to message_out,
 * removes it, broadcasts ACTION_SMS_SENT and sends the next message. On failure it broadcasts
 * ACTION_SMS_NOT_SENT and drops the whole queue. The inSending flag links these steps and stays
 * true while a send awaits its result.
 */
package com.selvitra.wecontrol110.smsManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.selvitra.wecontrol110.Utils.BroadcastMessage;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Message_out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WE110smsSender extends Service {

    public final String LOG = WE110smsSender.class.getName();
    private final IBinder mBinder = new MyBinder();
    BroadcastReceiver mReceiver;
    /**
     * Queue in first-in, first-out order; index 0 is the message that sendSMS sends and that a
     * successful result removes.
     */
    public List<HashMap<String,String>> messages = new ArrayList<HashMap<String, String>>();
    public String SENT = "SMS_SENT";
    public String DELIVERED = "SMS_DELIVERED";
    /**
     * Set by sendSMS and cleared when the queue runs empty or a send fails. While it is true,
     * addSMS only appends and leaves sending to the result callback.
     */
    public boolean inSending = false;

    public class SendingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ID comes from the extra that sendSMS placed on the PendingIntent.
            String ID = intent.getStringExtra("ID");
            Log.d(LOG, "Sending SMS with key: " + ID);
            switch (getResultCode()) {
                case Activity.RESULT_OK: {
                    if(messages.size()>0) {
                        // The result belongs to the head because only one message is in flight at
                        // a time. It is logged under the device whose stored number equals the
                        // recipient.
                        long device_id = getDevice_id_by_phone_number(messages.get(0).get("phoneNumber"));
                        insertSMStoDB(ID,(int) device_id, messages.get(0).get("msg"));
                        messages.remove(0);
                    }

                    //Notify listeners that the SMS was sent
                    BroadcastMessage smsSent = new BroadcastMessage(getApplicationContext(), Define.ACTION_SMS_RESULT);
                    smsSent.addExtra(Define.ACTION_SMS_RESULT, Define.ACTION_SMS_SENT);
                    smsSent.addExtra(Define.SMS_ID,ID);
                    smsSent.send();
                    // Chains the next send; with an empty queue, sendSMS only resets inSending.
                    sendSMS();
                    break;
                }
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF: {
                    BroadcastMessage smsNotSent = new BroadcastMessage(getApplicationContext(), Define.ACTION_SMS_RESULT);
                    smsNotSent.addExtra(Define.ACTION_SMS_RESULT, Define.ACTION_SMS_NOT_SENT);
                    smsNotSent.addExtra(Define.SMS_ID, ID);
                    smsNotSent.send();
                    inSending = false;
                    // A failure discards every queued message, not only the one that failed.
                    // Resetting the flag lets the next addSMS start sending again.
                    messages.clear();
                    break;
                }
            }
        }
    }

    public class MyBinder extends Binder {
        WE110smsSender getService() {
            return WE110smsSender.this;
        }
    }

    public WE110smsSender() {
        super();
    }

    @Override
    public void onCreate() {
        Log.d(LOG,"onCreate");
        super.onCreate();
        // Listens for the SENT action that each sent PendingIntent fires.
        IntentFilter filter = new IntentFilter(SENT);
        mReceiver = new SendingReceiver();
        registerReceiver(mReceiver, filter);
        Log.d(LOG, "Sending receiver is registered");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG, "onStartCommand");
        // Only a start intent with action INTENT_ADD_MESSAGE and all three extras msg, ID and
        // phoneNumber is queued. Any other start, including a restart with a null intent, only
        // keeps the service running.
        if(intent != null && intent.getExtras() != null && intent.getAction() != null) {
            if(intent.getAction().equals(Define.INTENT_ADD_MESSAGE)){
                Bundle extra = intent.getExtras();
                if (extra.containsKey("msg") && extra.containsKey("ID") && extra.containsKey("phoneNumber")){
                    addSMS(extra.getString("phoneNumber"),extra.getString("msg"), extra.getString("ID"));
                }
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
    }

    public void addSMS(String phoneNumber, String msg, String ID) {
        HashMap<String,String> message = new HashMap<>();
        message.put("msg",msg);
        message.put("ID",ID);
        message.put("phoneNumber",phoneNumber);
        messages.add(message);

        // Example: with an empty queue and inSending false, the first call sends at once. A second
        // call made before that result arrives only appends, and the receiver sends it after the
        // first one succeeds.
        if(!inSending) {
            sendSMS();
        }
    }

    public void sendSMS() {
        inSending = true;
        if(messages.size()>0) {
            HashMap<String,String> message = messages.get(0);
            // Request code 98 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // ID extra with the current message's, which matches the one-in-flight rule; no
            // delivery intent is requested.
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 98, new Intent(SENT).putExtra("ID",message.get("ID")),PendingIntent.FLAG_UPDATE_CURRENT);
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(message.get("phoneNumber"), null, message.get("msg"), sentPI, null);
        } else {
            inSending = false;
        }
    }

    /**
     * Writes one message_out row holding the message ID as key, the text, the device id and the
     * current date from DatabaseHelper, and returns whatever createMessage_out returns.
     */
    public long insertSMStoDB(String key, Integer device_id, String text) {
        DatabaseHelper DB = new DatabaseHelper(this);

        Message_out message_out = new Message_out();
        message_out.key = key;
        message_out.text = text;
        message_out.device_id = device_id;
        message_out.date = DB.getDateTime();

        long id = DB.createMessage_out(message_out);
        Log.d(LOG, "Insert SMS to message_out table");

        DB.closeDB();
        return id;
    }

    /**
     * Looks up the device whose stored phone number matches and returns its id.
     */
    public long getDevice_id_by_phone_number(String phoneNumber) {
        DatabaseHelper DB = new DatabaseHelper(this);
        Device_we110 device = DB.getDevice_we110_by_phone_number(phoneNumber);
        DB.closeDB();
        return device.id;
    }

    public void sendSMSstatusIntent(String ID, String result) {
        Intent intent = new Intent("SMS_RESULT");
        intent.putExtra("ID", ID);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }
}
