/*
 * Shows one gate-opener device, loaded from the database by the "device_id" extra, with a
 * navigation drawer and a refresh action that asks the device for its status by SMS. Refresh
 * queues a CONFIG message, asks for confirmation, then shows a non-cancelable spinner and starts a
 * one-shot timer. The wait ends in one of three ways: a not-sent broadcast for the current smsID
 * shows an error, a status broadcast from the device's number restarts this activity, or the timer
 * shows a timeout dialog. The dialog fragments and both receivers share the activity's spinnerSms,
 * spinnerSMSisShow, timer, smsID and tmp_messages fields.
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

public class ModeGateOpenerActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    // nav drawer title
    private CharSequence mDrawerTitle;
    // used to store app title
    private CharSequence mTitle;
    private ListView mDrawerList;
    /**
     * Loaded in onCreate and used for the titles, the drawer adapter, the phone number match in
     * the config receiver and the extras passed to the next screens.
     */
    private Device_we110 device;
    WE110smsSender mService;
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;
    ProgressDialog spinnerSms;
    /**
     * Set true only when a send is confirmed. The not-sent receiver, the config receiver and the
     * timer task each check it and clear it, so only the first of them to run ends the wait.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * Id of the latest CONFIG request, replaced on every refresh, so a result broadcast carrying
     * an older id no longer matches.
     */
    String smsID = "";
    /**
     * A new Timer is made for each confirmed send. It is cancelled on a not-sent result and in
     * onDestroy.
     */
    Timer timer;
    /**
     * Matches the send-result broadcasts, which carry a result and an SMS id. filterConfig below
     * matches the broadcasts that report a status received from a device.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_STATUS);
    boolean mBound = false;


    /**
     * Holds the pending SMS between refresh and the confirmation dialog, which reads its size and
     * then either sends it or clears it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);

    @Override
    public void onBackPressed() {
        // Opens the device list directly and finishes, instead of relying on the back stack to
        // reach it.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Resume and pause are reported to MyApplication, and its isActivityVisible check decides
        // whether the timeout dialog may be shown.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause(){
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            // The id comes from the "device_id" extra. Every screen opened from here, and the
            // restart in the config receiver, pass device.id under the same key.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        setContentView(R.layout.activity_mode_gate_opener);
        getSupportActionBar().setTitle(device.name);
        String last_update = device.last_update;
        // A device that never reported has a null last_update, so the subtitle shows the "never"
        // string instead.
        if (device.last_update == null)
            last_update = getString(R.string.never);
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);

        // enabling action bar app icon and behaving it as toggle button
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        // Both titles are the device name, so opening or closing the drawer leaves the action bar
        // title unchanged.
        mTitle = mDrawerTitle = device.name;
        // load slide menu items
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // selectItem below chooses how to read the positions of this list from device.admin.
        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(),device,0));
        // List view click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // ActionBarDrawerToggle tie drawer together
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                drawerArrow, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        // Registering the toggle as the drawer listener makes it animate the arrow as the drawer
        // slides and run the title callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // The outer test skips a "sent" result for the current id, so the wait goes on
                    // for the device's reply. The inner test then acts only on a "not sent" result
                    // with the current id. Results with any other id are ignored.
                    if (!(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)))
                        if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                            DialogFragment smsNotSent = new SMSnotSentDialogFragment();
                            // commitAllowingStateLoss is used because the broadcast may arrive
                            // after the state is saved, when a plain commit would throw
                            // IllegalStateException.
                            getFragmentManager().beginTransaction().add(smsNotSent, "smsNotSent").commitAllowingStateLoss();
                            // The error dialog is shown either way, but the spinner and timer are
                            // only touched if the wait is still open.
                            if (spinnerSMSisShow) {
                                spinnerSMSisShow = false;
                                spinnerSms.dismiss();
                                timer.cancel();
                            }
                        }
                }
            }
        };

        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Only a status from the device's own number ends the wait, and the number is
                    // compared as an exact string.
                    if ((intent.getExtras().getString("phoneNumber").equals(device.phone_number))) {
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            // A fresh instance reloads the device from the database in onCreate,
                            // so the screen shows whatever the status handling stored. The old
                            // instance finishes, and its onDestroy cancels the timer.
                            Intent gateOpener_intent = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                            gateOpener_intent.putExtra("device_id", device.id);
                            startActivity(gateOpener_intent);
                            finish();
                        }
                    }
                }
            }

        };

        // The receivers are registered here and unregistered in onDestroy, so they keep listening
        // while the activity is paused. For that reason the timer checks visibility before it
        // shows a dialog.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
        // timer is null until the first confirmed send.
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);

        // call super
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        // *** call super at end ***
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action bar actions click
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Only the refresh item is handled here. Any other item goes to the superclass.
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void refresh(){
        // Clearing first leaves exactly one message in the queue, so the confirmation reports 1.
        tmp_messages.clear();
        // A new four-character id tags this request, so the status receiver can match its result
        // broadcasts.
        smsID = Define.getRandomString(4);
        String msg = "CONFIG";
        tmp_messages.add(device.phone_number, msg, smsID);
        DialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        // Nothing is sent until the user confirms in this dialog.
        confirmSending.show(getFragmentManager(), "ConfirmSending");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Static fragment that reaches the activity through getActivity() with a cast, so it only
     * works while hosted by ModeGateOpenerActivity.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        ModeGateOpenerActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // "%S" in the template is replaced with the queue size. For one queued message it
            // becomes "1".
            String content = getString(R.string.send_N_message).replace("%S", "" + ((ModeGateOpenerActivity) getActivity()).tmp_messages.size());
            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // This activity reference is taken at click time. The timer below
                            // keeps using it until it fires or is cancelled.
                            activity = (ModeGateOpenerActivity) getActivity();
                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " + activity.tmp_messages.toString());
                            // After the send, a non-cancelable spinner holds the screen until a
                            // receiver or the timer ends the wait.
                            activity.tmp_messages.sendMessages();
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;
                            activity.timer = new Timer();
                            // One-shot task that runs after Define.sms_timeout milliseconds on the
                            // timer's own thread. The dialog work is posted with runOnUiThread
                            // because views may only be touched on the UI thread.
                            activity.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // If a receiver has already cleared the flag, the task
                                            // does nothing.
                                            if (activity.spinnerSMSisShow) {
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;
                                                // The timeout dialog is only added while the screen
                                                // is in front. When the screen is hidden, the
                                                // spinner is still dismissed but no dialog is shown.
                                                if (MyApplication.isActivityVisible()) {
                                                    DialogFragment timeout = new ModeGateOpenerActivity.TimeOutDialogFragment();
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
                            activity = (ModeGateOpenerActivity) getActivity();
                            // Cancelling drops the queued CONFIG message without sending it. No
                            // spinner or timer is started.
                            activity.tmp_messages.clear();
                        }

                    });
            return builder.show();
        }
    }

    /**
     * Shown by the timer task when neither receiver ended the wait in time.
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
     * Shown by the status receiver when the send result for the current smsID is "not sent".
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

    /**
     * Maps drawer positions to screens. Each branch passes device.id where needed and finishes
     * this activity, so it does not stay under the next screen.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        // Rows of the shorter menu of a gate opener without admin: its screen, system, devices
        private static final int SHORT_MENU_SYSTEM = 1;
        private static final int SHORT_MENU_DEVICES = 2;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            selectItem(position);
        }

        private void selectItem(int position) {
            // When admin is 1, positions follow the Define menu constants, which include settings
            // and users. Any other value uses the short menu positions.
            if(device.admin == 1) {
                switch (position){
                    case Define.MENU_SETTINGS:
                        Intent intent_settings = new Intent(getApplicationContext(), SettingsGateOpenerActivity.class);
                        intent_settings.putExtra("device_id", device.id);
                        startActivity(intent_settings);
                        finish();
                        break;

                    case Define.MENU_USERS:
                        Intent intent_users = new Intent(getApplicationContext(), UsersActivity.class);
                        intent_users.putExtra("device_id", device.id);
                        startActivity(intent_users);
                        finish();
                        break;

                    case Define.MENU_SYSTEM:
                        Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                        intent_system.putExtra("device_id", device.id);
                        startActivity(intent_system);
                        finish();
                        break;

                    case Define.MENU_DEVICES:
                        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                        startActivity(intent_devices);
                        finish();
                        break;
                }
            } else {
                switch (position){
                    case SHORT_MENU_SYSTEM:
                        Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                        intent_system.putExtra("device_id", device.id);
                        startActivity(intent_system);
                        finish();
                        break;
                    case SHORT_MENU_DEVICES:
                        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                        startActivity(intent_devices);
                        finish();
                        break;
                }
            }

            // A position with no matching case opens nothing, but it is still marked as checked
            // and the drawer still closes.
            mDrawerList.setItemChecked(position, true);
            // mark the selected item, then close the drawer
            mDrawerLayout.closeDrawer(mDrawerList);

        }
    }

}
