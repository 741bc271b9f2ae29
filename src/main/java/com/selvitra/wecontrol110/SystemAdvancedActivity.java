/*
 * Shows the advanced screen for one device loaded from the database by its "device_id" extra, and
 * lets the user ask that device for its configuration by SMS. The refresh action queues a single
 * "CONFIG" message under a new 4-character ID, and a confirmation dialog sends it, shows a spinner
 * that cannot be cancelled and starts a 61-second timer. Two broadcast receivers, live from
 * onCreate to onDestroy, react to a send failure carrying the current ID or to a config reply from
 * the device's number. The flag spinnerSMSisShow is shared by the receivers and the timer, so
 * whichever outcome comes first closes the spinner and the others then do nothing.
 */
package com.selvitra.wecontrol110;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ikimuhendis.ldrawer.ActionBarDrawerToggle;
import com.ikimuhendis.ldrawer.DrawerArrowDrawable;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.selvitra.wecontrol110.smsManager.WE110smsSender;

import java.util.Timer;
import java.util.TimerTask;

public class SystemAdvancedActivity extends ActionBarActivity{
    WE110smsSender mService;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;
    /**
     * True only while the waiting spinner is on screen. Each path that dismisses the spinner first
     * checks it and then clears it, so the spinner is dismissed at most once.
     */
    Boolean spinnerSMSisShow = false;
    ProgressDialog spinnerSms;
    /**
     * ID of the request now pending, set in refresh. Broadcasts that carry a different ID belong
     * to older requests and are ignored.
     */
    String smsID = "";
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);
    private Device_we110 device;
    boolean mBound = false;
    /**
     * Outgoing queue filled in refresh and read by the confirmation dialog, which sends it or
     * clears it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);
    /**
     * Timeout timer of the current wait, replaced on every confirmed send.
     */
    Timer scheduler;


    @Override
    public void onBackPressed() {
        // Back opens SystemActivity with the same device ID, so that screen can load the same
        // device, and then closes this one.
        Intent intent_system = new Intent(getApplicationContext(),SystemActivity.class);
        intent_system.putExtra("device_id", device.id);
        startActivity(intent_system);
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the application-wide visibility flag up to date. The receivers and the timeout
        // read it before they show a dialog fragment.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            // The device is read once here and the database is closed at once. The title, the
            // receivers and refresh all use this object afterwards.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        setContentView(R.layout.activity_system_advanced);

        ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setTitle(device.name);
        String last_update = device.last_update;
        // A device that has never reported shows the "never" string instead of a null date.
        if (device.last_update == null)
        {
            last_update=getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(getString(R.string.last_update)+ " " + last_update);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The drawer-arrow icon is fixed to left-to-right layout and set to full progress, so it
        // stays in a single state and acts as the up button.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        drawerArrow.setProgress(1f);
        actionBar.setHomeAsUpIndicator(drawerArrow);

        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            // After the null check, the last two tests require a not-sent result whose ID equals
            // smsID. Sent results and reports for earlier requests therefore change nothing.
            if (intent.getExtras() != null && ( !intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) || !intent.getExtras().getString(Define.SMS_ID).equals(smsID)) &&
                    intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) &&
                    intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                    // A dialog fragment cannot be shown once the state is saved, so in the
                    // background only the spinner closes.
                    if(MyApplication.isActivityVisible()){
                        DialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        smsNotSent.show(getFragmentManager(), "smsNotSent");
                    }
                    if(spinnerSMSisShow){
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                }
            }


        };
        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only messages from this device's phone number count. With no spinner showing,
                // for example after the timeout has fired, a late reply leaves the screen as it
                // is.
                if (intent.getExtras() != null && intent.getExtras().getString("phoneNumber").equals(device.phone_number) ) {
                    if (spinnerSMSisShow ) {
                        spinnerSMSisShow=false;
                        spinnerSms.dismiss();

                        // A reply ends the wait by opening SystemActivity for this device, which
                        // can then show the new data.
                        Intent system_intent = new Intent(getApplicationContext(),SystemActivity.class);
                        system_intent.putExtra("device_id",device.id);
                        startActivity(system_intent);
                        finish();
                    }
                }
            }

        };
        // Both receivers stay registered while the activity is in the background. That is why each
        // dialog is guarded by the visibility check.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button does the same as back and returns to SystemActivity for this device.
            case android.R.id.home:
                Intent intent_system = new Intent(getApplicationContext(),SystemActivity.class);
                intent_system.putExtra("device_id", device.id);
                startActivity(intent_system);
                finish();
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing the queue first leaves exactly one message in it. A fresh ID on every refresh makes
     * late reports for an earlier request fail the smsID match. Nothing is sent until the user
     * confirms.
     */
    private void refresh(){
        tmp_messages.clear();
        smsID = Define.getRandomString(4);
        String msg = "CONFIG";
        tmp_messages.add(device.phone_number, msg, smsID);
        DialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Casts its host to SystemAdvancedActivity to read and send that activity's queue, so it only
     * works when shown from that activity.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        SystemAdvancedActivity activity;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // The "%S" placeholder takes the queue size, which is 1 after refresh.
            String content = getString(R.string.send_N_message).replace("%S",""+((SystemAdvancedActivity) getActivity()).tmp_messages.size());
            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The host is looked up at click time, not when the dialog is built.
                            activity = (SystemAdvancedActivity) getActivity();
                            Log.d("TOTAL MESSAGES: ",""+activity.tmp_messages.size() +" "+activity.tmp_messages.toString());
                            activity.tmp_messages.sendMessages();


                            // show waiting spinner
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            // The spinner cannot be cancelled by the user, so only a reply, a send
                            // failure or the timeout can close it.
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;


                            // if no reply has arrived in time, hide the spinner and report a timeout;
                            // the timer of an earlier wait is cancelled so it cannot end this one
                            if(activity.scheduler != null){
                                activity.scheduler.cancel();
                            }
                            activity.scheduler = new Timer();
                            activity.scheduler.schedule(new TimerTask() {
                                public void run(){
                                    // TimerTask runs on the timer's own thread, so the dismissal
                                    // and the dialog are posted to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If a reply or a failure already closed the spinner,
                                            // the flag is false and the timeout does nothing.
                                            if(activity.spinnerSMSisShow){
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow=false;
                                                if(MyApplication.isActivityVisible()){
                                                    DialogFragment timeout = new TimeOutDialogFragment();
                                                    timeout.show(activity.getFragmentManager(), "timeout");
                                                }
                                            }
                                        }
                                    });
                                }
                            }, 61000);


                        }
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Cancelling discards the queued CONFIG message, so it is never sent.
                            activity = (SystemAdvancedActivity) getActivity();
                            activity.tmp_messages.clear();
                        }
                    });
            return builder.show();
        }
    }  // ConfirmMessagesSendingDialogFragment



    /**
     * Error dialog shown when the 61-second wait ends with no reply.
     */
    public static class TimeOutDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return timeout.show();
        }
    }


    /**
     * Error dialog shown when the send report for the current ID says the SMS was not sent.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return notSent.show();
        }
    }
}
