/*
 * Shows the telecontrol screen for one device: it loads the device record named by the launching
 * intent's device_id, shows its name and last update in the action bar, and offers a navigation
 * drawer to that device's other screens. The refresh menu action queues a single CONFIG SMS to the
 * device's phone number, asks for confirmation and, once confirmed, sends it and shows a spinner
 * that the user cannot cancel. The spinner ends in one of three ways: a status broadcast reporting
 * the matching SMS as not sent, a broadcast of a received SMS from the device's number (which
 * relaunches this screen), or a timeout timer. The receivers, the confirmation dialog and the
 * timer task share the fields spinnerSMSisShow, spinnerSms, smsID and timer.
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
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class ModeTelecontrolActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    private Device_we110 device;

    ProgressDialog spinnerSms;
    /**
     * True only while the waiting spinner is on screen; each path that dismisses the spinner
     * checks it first and clears it, so only the first of failure, reply or timeout acts.
     */
    Boolean spinnerSMSisShow=false;
    /**
     * Random ID of the last CONFIG message queued by refresh(); status broadcasts carrying any
     * other ID are ignored.
     */
    String smsID="";
    /**
     * Created anew on each confirmed send and stays null until the first one, which is why
     * onDestroy checks it.
     */
    Timer timer;

    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_STATUS);

    WE110smsSender mService;
    boolean mBound = false;

    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;

    /**
     * Holds the outgoing messages between refresh() and the user's answer in the confirmation
     * dialog.
     */
    private Tmp_messages_queue tmp_messages=new Tmp_messages_queue(this);

    @Override
    public void onBackPressed() {

        // Back always leads to the device list rather than to whatever screen launched this one.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Keeps the application-wide visibility flag current; the timeout task reads it before it
        // shows its dialog.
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
        if (intent!=null){
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            // Bundle.getInt returns 0 when device_id is absent; the lines below dereference
            // device, so the database must return a record for the ID.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        setContentView(R.layout.activity_mode_telecontrol);

        getSupportActionBar().setTitle(device.name);
        String last_update=device.last_update;
        // A device that has never reported has no last_update, so the subtitle reads the "never"
        // string instead.
        if(device.last_update==null){
            last_update=getString(R.string.never);
        }

        getSupportActionBar().setSubtitle(getString(R.string.last_update)+" "+last_update);

        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Both drawer callbacks set the title to mTitle, so the title stays the device name
        // whether the drawer is open or closed.
        mTitle = mDrawerTitle = device.name;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(),device,0));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                drawerArrow,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            public void onDrawerClosed(View view) {

                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                // The drawer state changed, so the options menu is rebuilt.
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {

                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);

                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };


        mDrawerLayout.setDrawerListener(mDrawerToggle);

        /********** BROADCAST RECEIVER ***********/
        smsStatusReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null ){
                    // This fires only for a not-sent result that carries smsID; the leading clause
                    // also excludes a sent result for that same ID, and results for other IDs fall
                    // through.
                    if((!intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) || !intent.getExtras().getString(Define.SMS_ID).equals(smsID)) && intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)){
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        // Committing with state loss lets the error dialog be added even when the
                        // broadcast arrives after the activity state has been saved.
                        getFragmentManager().beginTransaction().add(smsNotSent, "smsNotSent").commitAllowingStateLoss();
                        if(spinnerSMSisShow){
                            spinnerSMSisShow=false;
                            spinnerSms.dismiss();
                            // The SMS has already failed, so the pending timeout is cancelled so
                            // that it cannot also show a dialog.
                            timer.cancel();
                        }
                    }
                }
            }
        };

        smsConfigReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null ){
                    // Only a message from this device's number counts, and only while the spinner
                    // is waiting; a message received without a pending request is ignored.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number) && spinnerSMSisShow){
                        spinnerSMSisShow=false;
                        spinnerSms.dismiss();
                        // Relaunching this activity for the same device_id makes onCreate read the
                        // device from the database again, so the title and subtitle are rebuilt;
                        // the timer is cancelled in onDestroy when this instance finishes.
                        Intent telecontrol_intent = new Intent(getApplicationContext(), ModeTelecontrolActivity.class);
                        telecontrol_intent.putExtra("device_id",device.id);
                        startActivity(telecontrol_intent);

                        finish();
                    }
                }
            }
        };

        // The receivers are registered in onCreate and removed in onDestroy, so they keep
        // listening while the activity is paused.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);

    }
    public void onDestroy(){
        super.onDestroy();

        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
        // The timeout must not fire after the activity is gone, because its task touches this
        // activity's dialogs.
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen( mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles taps on the home icon first; other items are then matched
        // against the menu IDs.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each refresh starts over with an empty queue and a fresh 4-character ID, so a late status
     * for an earlier attempt no longer matches smsID. Nothing is sent until the user confirms in
     * the dialog.
     */
    private void refresh(){
        tmp_messages.clear();
        smsID = Define.getRandomString(4);
        String msg="CONFIG";
        tmp_messages.add(device.phone_number,msg,smsID);

        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the saved state is restored so the arrow icon matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
        /**
         * MENU_PRINCIPAL is this screen, so it only closes the drawer; the other entries open
         * their screen, pass device_id (except the device list, which needs none) and finish this
         * one. The item is marked checked and the drawer is closed in every case.
         */
        private void selectItem(int position) {

            switch (position) {
                case Define.MENU_PRINCIPAL:
                    break;
                case Define.MENU_SETTINGS:
                    Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);
                    intent_settings.putExtra("device_id",device.id);
                    startActivity(intent_settings);

                    finish();
                    break;
                case Define.MENU_USERS:
                    Intent intent_users = new Intent(getApplicationContext(), UsersActivity.class);
                    intent_users.putExtra("device_id",device.id);
                    startActivity(intent_users);

                    finish();
                    break;
                case Define.MENU_SYSTEM:
                    Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                    intent_system.putExtra("device_id",device.id);
                    startActivity(intent_system);

                    finish();
                    break;
                case Define.MENU_DEVICES:
                    Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(intent_devices);

                    finish();
                    break;
            }
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }
    /**
     * Shown by the timer task when no reply or failure has ended the wait within
     * Define.sms_timeout.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            // builder.show() builds the MaterialDialog and shows it, and the same dialog is
            // returned for the fragment to manage.
            return timeout.show();

        }
    }

    /********* ALERT DIALOG FRAGMENT FOR ERROR SENDING SMS *****/
    public static class SMSnotSentDialogFragment extends DialogFragment {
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

    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        /**
         * Set in each button callback from getActivity(), and read later by the timer task.
         */
        ModeTelecontrolActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // The "%S" placeholder is replaced with the queue size; after refresh() the queue
            // holds one CONFIG message, so it reads as 1.
            String content = getString(R.string.send_N_message).replace("%S",""+((ModeTelecontrolActivity)getActivity()).tmp_messages.size());
            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            activity = (ModeTelecontrolActivity)getActivity();

                            Log.d("TOTAL MESSAGES: ",activity.tmp_messages.size()+" "+activity.tmp_messages.toString());
                            // The messages are sent before the spinner and timer start; a fast
                            // failure broadcast that arrives before spinnerSMSisShow is set still
                            // shows its error dialog, but it cannot dismiss the spinner.
                            activity.tmp_messages.sendMessages();

                            activity.spinnerSms=new ProgressDialog(getActivity());
                            // Because the spinner cannot be cancelled, only a failure, a reply
                            // from the device or the timeout removes it.
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow=true;

                            activity.timer = new Timer();
                            // Timer.schedule with a single delay runs the task once,
                            // Define.sms_timeout milliseconds after the send.
                            activity.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task runs on the Timer's background thread, so
                                    // dismissing the spinner and showing a fragment are moved to
                                    // the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A reply or failure may already have dismissed the
                                            // spinner; in that case the timeout does nothing.
                                            if(activity.spinnerSMSisShow){
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow=false;

                                                // The spinner is always dismissed, but the timeout
                                                // dialog appears only while an activity of the app
                                                // is visible.
                                                if (MyApplication.isActivityVisible()){
                                                    TimeOutDialogFragment timeout = new TimeOutDialogFragment();
                                                    timeout.show(activity.getFragmentManager(), "timeout");
                                                }
                                            }
                                        }
                                    });
                                }
                            }, Define.sms_timeout);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            activity = (ModeTelecontrolActivity)getActivity();
                            // Cancelling empties the queue, so the CONFIG message is discarded and
                            // nothing is sent.
                            activity.tmp_messages.clear();
                        }
                    });

            return builder.show();
        }
    }

}
