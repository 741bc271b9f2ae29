/*
 * Shows one device's settings screen. The device is loaded from the database by the "device_id"
 * extra, and a side drawer links to the other screens for that device. Refresh queues a single
 * "CONFIG" SMS under a fresh random ID. After the user confirms, it sends the SMS and blocks the
 * screen with a spinner while it waits. Three things can end that wait: a not-sent status
 * broadcast for that ID, an incoming config SMS from the device's phone number (which reopens this
 * screen), or a timer firing after Define.sms_timeout. They coordinate through spinnerSMSisShow,
 * spinnerSms and timer. Both receivers are registered in onCreate and unregistered in onDestroy.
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

public class SettingsActivity extends ActionBarActivity {
    /**
     * Set in onCreate and read by the title, the drawer adapter, the config receiver
     * (phone_number, id) and drawer navigation (id, mode).
     */
    private Device_we110 device;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    WE110smsSender mService;
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;
    ProgressDialog spinnerSms;
    /**
     * True from the moment the confirm dialog shows the spinner until the first of the three wait
     * endings clears it.
     */
    Boolean spinnerSMSisShow = false;
    Timer timer;
    /**
     * ID of the pending CONFIG message; refresh() regenerates it, and the status receiver ignores
     * broadcasts carrying any other ID.
     */
    String smsID = "";
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig=new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);
    boolean mBound = false;
    /**
     * Outgoing message queue, built with this activity; refresh() leaves it holding exactly one
     * message, and the confirm dialog either sends it or clears it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);


    @Override
    public void onBackPressed() {
        // Always returns to the device list by starting it explicitly and finishing, whatever the
        // back stack holds.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps MyApplication's visibility flag current; the status receiver and the timeout task
        // read it before showing any dialog.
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
        // The database is opened only for this single lookup and closed immediately afterwards.
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle(device.name);
        String last_update = device.last_update;
        // A device that has never been updated has a null last_update, which is shown as the
        // localized "never" text instead.
        if (device.last_update == null) {
            last_update = getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);
        // Forcing isLayoutRtl to false keeps the drawer arrow drawn left-to-right regardless of
        // layout direction.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        mDrawerTitle = mTitle = device.name;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The drawer rows come from MenuAdapter for this device; row positions match the
        // Define.MENU_* constants used in selectItem.
        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(), device, 0));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);


        // Binds the drawer arrow icon to the drawer's open and close state and handles taps on the
        // action-bar home button.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                drawerArrow,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Both callbacks keep the device name as the title, so opening or closing the drawer
            // never changes it.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);


        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A SENT result with the matching ID is deliberately ignored, because the wait
                    // continues until the device replies or the timer fires; only NOT_SENT with
                    // the matching ID ends it here.
                    if (!(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID))) {
                        if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                            // The result can arrive while the screen is in the background, where no
                            // dialog may be shown.
                            if (MyApplication.isActivityVisible()) {
                                SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                                smsNotSent.show(getFragmentManager(), "smsNotSent");
                            }
                            // spinnerSMSisShow is shared by this receiver, the config receiver and
                            // the timeout task. Whichever runs first clears it, so the spinner is
                            // dismissed exactly once, and the wait's timer is stopped.
                            if(spinnerSMSisShow){
                                spinnerSMSisShow=false;
                                spinnerSms.dismiss();
                                timer.cancel();
                            }
                        }

                    }
                }
            }
        };

        smsConfigReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null){
                    // Matches on the sender's phone number rather than on smsID, so any config
                    // reply from this device's number ends the wait.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number)){
                        // A config SMS that arrives when no refresh is pending is ignored; the
                        // screen is only reloaded to end an active wait.
                        if(spinnerSMSisShow){
                            spinnerSMSisShow=false;
                            spinnerSms.dismiss();
                            timer.cancel();
                            // Reopens this screen with the same device_id and finishes this one,
                            // so onCreate reads the device from the database again and redraws the
                            // title and last-update subtitle.
                            Intent settings_intent = new Intent(getApplicationContext(), SettingsActivity.class);
                            settings_intent.putExtra("device_id", device.id);
                            startActivity(settings_intent);
                            finish();
                        }
                    }
                }
            }
        };

        // Registered for the whole life of the activity, not only while it is resumed, so results
        // still arrive while it is paused; this is why the dialog code checks visibility first.
        registerReceiver(smsStatusReceiver,filterStatus);
        registerReceiver(smsConfigReceiver,filterConfig);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Must pair with the two registerReceiver calls in onCreate, because both receivers hold
        // references to this activity.
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item, so a tap on the home arrow opens or
        // closes the drawer and goes no further.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void refresh() {
        // Clearing first guarantees the queue holds only this one message, so the confirm dialog
        // reports a count of 1.
        tmp_messages.clear();
        // The 4-character ID travels with the message, so status broadcasts for this send can be
        // told apart from those for other sends.
        smsID = Define.getRandomString(4);
        String msg = "CONFIG";
        tmp_messages.add(device.phone_number, msg, smsID);
        // Nothing is sent yet; sending, the spinner and the timer all start only when the user
        // presses OK.
        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");



    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        /**
         * Positions are drawer rows. MENU_SETTINGS has no case below, so tapping that row only
         * marks it checked and closes the drawer.
         */
        private void selectItem(int position) {
            // MENU_SETTINGS has no case here. Every case that navigates finishes this activity, so
            // the drawer replaces the current screen rather than stacking screens.
            switch (position) {
                case Define.MENU_PRINCIPAL: {
                    // Heating is the fallback screen when device.mode matches none of the four
                    // cases below.
                    Intent intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class);
                    // device.mode: 0 heating, 1 air conditioning, 2 telecontrol, 3 gate opener
                    switch (device.mode) {
                        case Define.MODE_HEATING:
                            intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class);
                            break;
                        case Define.MODE_AIRCONDITIONING:
                            intent_principal = new Intent(getApplicationContext(), ModeAirConditioningActivity.class);
                            break;
                        case Define.MODE_TELECONTROL:
                            intent_principal = new Intent(getApplicationContext(), ModeTelecontrolActivity.class);
                            break;
                        case Define.MODE_GATE_OPENER:
                            intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                            break;

                    }

                    // Every device screen is opened with the same "device_id" extra that onCreate
                    // reads.
                    intent_principal.putExtra("device_id", device.id);
                    startActivity(intent_principal);
                    finish();
                    break;
                }
                case Define.MENU_USERS: {
                    Intent intent_users = new Intent(getApplicationContext(), UsersActivity.class);
                    intent_users.putExtra("device_id", device.id);
                    startActivity(intent_users);
                    finish();
                    break;
                }
                case Define.MENU_SYSTEM: {
                    Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                    intent_system.putExtra("device_id", device.id);
                    startActivity(intent_system);
                    finish();
                    break;
                }
                case Define.MENU_DEVICES: {
                    Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(intent_devices);
                    finish();
                    break;
                }
            }

            // For a row that navigates, this still runs after finish(), but only affects the
            // closing screen.
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Must run after the state is restored so that the arrow matches whether the drawer is
        // currently open.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its drawable for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Confirmation dialog for sending the queued messages. OK sends them and starts the wait, and
     * Cancel discards them. The activity field is filled in inside each callback rather than ahead
     * of time.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        SettingsActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // The "%S" placeholder in the string is replaced by the queue size; after refresh()
            // that size is 1, giving a text such as "send 1 message".
            String content = getString(R.string.send_N_message).replace("%S", "" + ((SettingsActivity) getActivity()).tmp_messages.size());
            builder.content(content)

                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))

                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            activity = (SettingsActivity) getActivity();
                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " + activity.tmp_messages.toString());

                            // Sends first, then shows the spinner. If the send fails, the not-sent
                            // broadcast is only handled once spinnerSMSisShow is true.
                            activity.tmp_messages.sendMessages();
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            // Not cancelable, so the user cannot dismiss it; only one of the two
                            // receivers or the timer task can.
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            // A new Timer is created for each send so that either receiver can
                            // cancel it with timer.cancel() once the wait ends.
                            activity.timer = new Timer();
                            activity.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask.run executes on the Timer's background thread, so
                                    // the spinner and the dialog are handled on the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If a receiver has already ended the wait, the flag
                                            // is false and the timer does nothing; otherwise it
                                            // ends the wait and reports a timeout.
                                            if (activity.spinnerSMSisShow) {
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;
                                                // The timeout error is shown only when the screen is
                                                // visible; otherwise the spinner is simply dismissed
                                                // without telling the user.
                                                if (MyApplication.isActivityVisible()) {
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
                            // Cancelling empties the queue, so nothing is sent, no spinner appears
                            // and no timer starts.
                            activity = (SettingsActivity) getActivity();
                            activity.tmp_messages.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * Error dialog shown by the timer task when no reply arrives within Define.sms_timeout; its
     * only action is OK.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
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
     * Error dialog shown by the status receiver when the pending message's NOT_SENT result arrives
     * while the screen is visible.
     */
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
}
