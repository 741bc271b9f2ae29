/*
 * Runs as a sticky service that registers a high-priority receiver for incoming SMS when it is
 * created and unregisters it when it is destroyed. For each incoming SMS it joins the message
 * parts. It passes the text to smsParser when the sender's number matches a stored device, or when
 * the text looks like a firmware-version or command-error reply. The device list is read again
 * from DatabaseHelper for every message.
 */
package com.selvitra.wecontrol110.smsManager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.selvitra.wecontrol110.R;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import java.util.List;

public class WE110smsReceiver extends Service{

    public final String LOG = WE110smsReceiver.class.getName();
    private final IBinder mBinder = new MyBinder();
    /**
     * Same value as Define.BROADCAST_UPDATE_STRING.
     */
    private static final String BROADCAST_UPDATE_STRING="FromService_UpdateUI";
    BroadcastReceiver mReceiver;

    public WE110smsReceiver() {
        super();
    }

    @Override
    public void onCreate() {
        Log.d(LOG,"onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Priority 999 puts this receiver ahead of lower-priority ones in the ordered SMS
        // broadcast, which lets abortBroadcast below keep device messages from reaching them.
        filter.setPriority(999);
        mReceiver = new SmsReceiver();
        registerReceiver(mReceiver, filter);
        Log.d(LOG, "Receiver is registered");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG,"onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, so the receiver
        // registered in onCreate comes back.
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

    /**
     * Compares each stored device number to the sender using exact string equality, so the same
     * number written in another format does not match. The database is closed on both the match
     * and the no-match path.
     */
    private boolean check_registered_phoneNumber(String phoneNumber) {
        DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
        List<Device_we110> devices = DB.getAllDevices_we110();
        for(int i = 0; i<devices.size(); i++) {
            if(devices.get(i).phone_number.equals(phoneNumber)) {
                DB.close();
                return true;
            }
        }

        DB.close();
        return false;
    }

    private void sendBroadcastUpdate(String msg) {
        Intent new_intent = new Intent();
        new_intent.setAction(BROADCAST_UPDATE_STRING);
        new_intent.putExtra("msg", msg);
        sendBroadcast(new_intent);
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    public class MyBinder extends Binder {
        WE110smsReceiver getService() {
            return WE110smsReceiver.this;
        }
    }

    public class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            // Each PDU is one part of a possibly multipart SMS, and appending the bodies in array
            // order rebuilds the full text.
            Object[] pdus = (Object[]) bundle.get("pdus");
            final SmsMessage[] messages = new SmsMessage[pdus.length];
            String body = "";
            for (int n = 0; n < pdus.length; n++) {
                messages[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
                body += messages[n].getMessageBody();
            }

            // One broadcast holds the parts of one message from one sender: parse them joined
            SmsMessage msg = messages[0];
            // Messages from a known device are consumed here and are not passed on to
            // lower-priority receivers.
            if (check_registered_phoneNumber(msg.getOriginatingAddress())) {
                abortBroadcast();
                Toast.makeText(getBaseContext(), R.string.dataReceived, Toast.LENGTH_SHORT).show();
                smsParser parser = new smsParser(context, msg.getOriginatingAddress());
                parser.parseSMS(body, msg.getOriginatingAddress());
            } else {
                // (?s) lets the dots span line breaks, so a marker is found anywhere in a
                // multi-line body. Replies from numbers not yet stored are parsed only when they
                // contain one of these two markers.
                if(body.matches("(?s)(.*)Versioni Fw:(.*)") || body.matches("(?s)(.*)(ERRORE PARAMETRI COMANDO)(.*)")) {
                    Toast.makeText(getBaseContext(), R.string.dataReceived, Toast.LENGTH_SHORT).show();
                    smsParser parser = new smsParser(context, msg.getOriginatingAddress());
                    parser.parseSMS(body, msg.getOriginatingAddress());
                }
            }
        }
    }

}
