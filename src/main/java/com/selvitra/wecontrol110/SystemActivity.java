/*
 * Loads the device named by the "device_id" extra and shows its name and last update in the action
 * bar, with a navigation drawer that leads to the device's other screens. The refresh action
 * queues two commands in the device's language and asks for confirmation. On confirmation it sends
 * them and shows a blocking spinner. Three broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, end that wait: a not-sent result for the current smsID shows an
 * error, and a version or signal reply from the device's phone number restarts this activity. A 61
 * s timer ends the wait if nothing arrives, and spinnerSMSisShow tells the receivers and the timer
 * whether a wait is still open.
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
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.selvitra.wecontrol110.smsManager.WE110smsSender;

import java.util.Timer;
import java.util.TimerTask;

public class SystemActivity extends ActionBarActivity {

    /**
     * Both titles are set to the device name in onCreate, and both drawer callbacks put mTitle
     * back on the action bar.
     */
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    /**
     * Read once in onCreate and then used by the receivers, the drawer and refresh; every screen
     * this activity opens for the device gets its id.
     */
    private Device_we110 device;



    private ActionBarDrawerToggle mDrawerToggle;

    WE110smsSender mService;
    /**
     * True only from the moment the confirm dialog shows the spinner until a not-sent result, a
     * version or signal reply, or the timeout dismisses it. Each of those paths checks and clears
     * it, so the spinner is dismissed once.
     */
    Boolean spinnerSMSisShow = false;
    ProgressDialog spinnerSms;
    /**
     * Tag shared by every message of one refresh; the status receiver drops results whose SMS_ID
     * differs, so results from an earlier refresh are ignored. Empty until the first refresh.
     */
    String smsID = "";

    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsVersionReceiver;
    private BroadcastReceiver smsSignalReceiver;

    /**
     * Each filter matches one action and is paired with its receiver in onCreate.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterVersion = new IntentFilter(Define.ACTION_RECEIVED_SMS_VERSION);
    IntentFilter filterSignal = new IntentFilter(Define.ACTION_RECEIVED_SMS_SIGNAL);
    boolean mBound = false;
    /**
     * Filled by refresh, then read and sent by the confirm dialog through getActivity().
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);
    /**
     * Null until the first confirmed send; replaced on each later one.
     */
    Timer timerSendSMS;

    @Override
    public void onBackPressed() {
        // Back always opens the device list rather than returning to the previous screen. finish()
        // runs before super, so this activity ends either way.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps MyApplication's visibility state current. The SMS timeout and the not-sent path
        // read it before showing a dialog.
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
        if(intent != null) {
            // The helper is opened only for this one read and closed straight after.
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());

            // Bundle.getInt returns 0 when the extra is absent.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        setContentView(R.layout.activity_system);

        this.getSupportActionBar().setTitle(device.name);

        // Example: with last_update null, the subtitle is the last_update string, a space, then
        // the never string.
        String last_update = device.last_update;

        if(device.last_update == null){
            last_update = getString(R.string.never);
        }
        this.getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);

        // Forcing isLayoutRtl to false keeps the arrow drawn for left-to-right layout in every
        // locale.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        mTitle = mDrawerTitle = device.name;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The click listener maps positions using this same device's admin flag and mode, so the
        // adapter's rows must follow that mapping.
        mDrawerList.setAdapter(new MenuAdapter(this.getApplicationContext(), device, 0));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getSupportActionBar().setIcon(drawerArrow);
        this.getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // Binds the drawer to the home button. Both callbacks invalidate the options menu, so
        // onPrepareOptionsMenu runs again with the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, drawerArrow,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        smsStatusReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null){
                    // The result kind is stored under the ACTION_SMS_RESULT key. A sent result for
                    // this smsID leaves the spinner up, so the device's reply or the timeout
                    // closes it.
                    if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)){
                        if(intent.getExtras().getString(Define.SMS_ID).equals(smsID)){

                        }
                    }else if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT)){
                        if(intent.getExtras().getString(Define.SMS_ID).equals(smsID)){
                            // A dialog fragment cannot be shown once the state is saved, so in
                            // the background only the spinner closes.
                            if (MyApplication.isActivityVisible()) {
                                SystemActivity.SMSnotSentDialogFragment smsNotSent = new SystemActivity.SMSnotSentDialogFragment();
                                smsNotSent.show(getFragmentManager(), "smsNotSent");
                            }

                            // The timer or a reply may already have closed the spinner, hence the
                            // flag check.
                            if (spinnerSMSisShow) {
                                spinnerSMSisShow = false;
                                spinnerSms.dismiss();
                            }

                        }
                    }
                }
            }};

        // Replies are matched by sender phone number, not by smsID. The restart happens only while
        // the spinner is up, so a reply that comes after the timeout leaves the screen as it is.
        smsVersionReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null){
                    if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();

                            // Restarting with the same device_id makes onCreate reload the device
                            // from the database, so the new last_update is shown.
                            Intent system_intent = new Intent(getApplicationContext(), SystemActivity.class);
                            system_intent.putExtra("device_id", device.id);
                            startActivity(system_intent);
                            finish();
                        }
                    }
                }
            }};

        smsSignalReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null){
                    if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                        }
                        // Unlike the version receiver, this restart does not depend on the
                        // spinner: any signal reply from the device's number reloads the screen
                        // while this receiver is registered.
                        Intent system_intent = new Intent(getApplicationContext(), SystemActivity.class);
                        system_intent.putExtra("device_id", device.id);
                        startActivity(system_intent);
                        finish();

                    }
                }
            }};

        // Registered in onCreate rather than onResume, so replies are also caught while the
        // activity is paused, up to onDestroy.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsVersionReceiver, filterVersion);
        registerReceiver(smsSignalReceiver, filterSignal);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of these matches one registration in onCreate.
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsVersionReceiver);
        unregisterReceiver(smsSignalReceiver);
        // Cancelling stops a pending timeout from running against this destroyed activity.
        if (timerSendSMS != null) {
            timerSendSMS.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button first; every other item falls through to the switch.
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

    private void refresh() {

        // Clearing first leaves only the two commands below in the queue, so the confirmation
        // reports 2.
        tmp_messages.clear();
        // Both queued commands share this new tag, and a not-sent result for either one ends the
        // wait.
        smsID = Define.getRandomString(4);
        // Command text comes from Utils.getCommand for the device's language; nothing is sent
        // until the user confirms.
        String versione = Utils.getCommand("VERSIONE", device.language);

        tmp_messages.add(device.phone_number, versione, smsID);

        String msg = Utils.getCommand("SEGNALE", device.language);

        tmp_messages.add(device.phone_number, msg, smsID);

        SystemActivity.ConfirmMessagesSendingDialogFragment confirmSending = new SystemActivity.ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        // Rows of the shorter menu of a gate opener without admin: its screen, system, devices
        private static final int SHORT_MENU_SYSTEM = 1;
        private static final int SHORT_MENU_DEVICES = 2;

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        private void selectItem(int position) {

            // A gate opener without admin (admin != 1) gets the shorter menu, so positions mean
            // different screens there.
            if(device.admin != 1 && device.mode == Define.MODE_GATE_OPENER) {

                switch (position) {
                    case Define.MENU_PRINCIPAL:
                        Intent intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                        intent_principal.putExtra("device_id", device.id);
                        startActivity(intent_principal);
                        finish();
                        break;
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
            }else{
                switch (position) {
                    case Define.MENU_PRINCIPAL:
                        // Heating is the fallback screen when the mode matches none of the four
                        // cases below.
                        Intent intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class);

                        switch (device.mode){
                            case Define.MODE_HEATING: // INVERNALE
                                intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class);
                                break;
                            case Define.MODE_AIRCONDITIONING: // Conditioning
                                intent_principal = new Intent(getApplicationContext(), ModeAirConditioningActivity.class);
                                break;
                            case Define.MODE_TELECONTROL: // Telecontrol
                                intent_principal = new Intent(getApplicationContext(), ModeTelecontrolActivity.class);
                                break;
                            case Define.MODE_GATE_OPENER: // Gate opener
                                intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                                break;
                        }
                        intent_principal.putExtra("device_id", device.id);
                        startActivity(intent_principal);
                        finish();
                        break;
                    case Define.MENU_SETTINGS:
                        Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);

                        // A gate opener has its own settings screen; every other mode uses
                        // SettingsActivity.
                        if(device.mode == Define.MODE_GATE_OPENER) {  // Gate opener

                            intent_settings = new Intent(getApplicationContext(), SettingsGateOpenerActivity.class);
                        }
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
                    // Choosing this screen restarts it, which reloads the device from the
                    // database.
                    case Define.MENU_SYSTEM:
                        Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                        intent_system.putExtra("device_id", device.id);
                        startActivity(intent_system);
                        finish();
                        break;
                    // The device list is the only target opened without a device id.
                    case Define.MENU_DEVICES:
                        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                        startActivity(intent_devices);
                        finish();
                        break;
                }
            }

            // This also runs after finish(); a position matching no case only closes the drawer.
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the arrow matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on so the toggle can update its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * Reads and sends the host's queue through getActivity(), so it must be shown from a
     * SystemActivity.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {

        SystemActivity activity;

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // "%S" in the text is replaced by the queue size; after refresh it becomes "2".
            String content = getString(R.string.send_N_message).replace("%S", "" + ((SystemActivity) getActivity()).tmp_messages.size());

            builder.content(content).positiveText(R.string.ok).negativeText(R.string.cancel)
                    .title(R.string.warning).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            activity = (SystemActivity) getActivity();
                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " +
                                    activity.tmp_messages.toString());
                            // Messages are sent before the spinner is shown. The spinner cannot be
                            // cancelled, so the user waits for a not-sent result, a reply or the
                            // timeout.
                            activity.tmp_messages.sendMessages();


                            activity.spinnerSms = new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            // Timeout is 61000 ms, so 61 s. The timer is not cancelled when a
                            // reply arrives. The spinnerSMSisShow check makes the late run do
                            // nothing once a receiver has already dismissed the spinner; the timer
                            // of an earlier wait is cancelled here, so it cannot end this one, and
                            // the last one at destroy.
                            if (activity.timerSendSMS != null) {
                                activity.timerSendSMS.cancel();
                            }
                            activity.timerSendSMS = new Timer();
                            // The TimerTask runs on the timer's thread; runOnUiThread moves the
                            // dismiss and the dialog onto the UI thread.
                            activity.timerSendSMS.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(activity.spinnerSMSisShow) {
                                                // no reply arrived within the timeout

                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;

                                                if(MyApplication.isActivityVisible()) {
                                                    SystemActivity.TimeOutDialogFragment timeout = new SystemActivity.TimeOutDialogFragment();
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
                            activity = (SystemActivity) getActivity();
                            // Cancelling empties the queue, so nothing from this refresh stays
                            // pending; smsID keeps its value.
                            activity.tmp_messages.clear();

                        }
                    });

            return builder.show();
        }

    }

    /**
     * Shown by the timeout only while the activity is visible; a single OK button closes it.
     */
    public static class TimeOutDialogFragment extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived)).title(R.string.error).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp)).positiveText(R.string.ok);

            return timeout.show();
        }
    }

    /**
     * Shown by the status receiver when a message with the current smsID was not sent.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment{

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent)).title(R.string.error).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp)).positiveText(R.string.ok);

            return notSent.show();
        }

    }


}
