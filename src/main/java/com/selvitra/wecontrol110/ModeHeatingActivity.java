/*
 * Shows one device's heating screen, with a navigation drawer to the device's other screens and a
 * refresh action that asks the device for its configuration by SMS. The device record is loaded
 * from the database by the id in the launching intent. Refresh queues one CONFIG message under a
 * random id, and a confirm dialog sends it, then shows a blocking spinner and starts a timeout
 * timer. Two broadcast receivers watch for a send failure carrying that id and for a status SMS
 * from the device's phone number. The receivers and the timer share spinnerSMSisShow: whichever
 * outcome first sees it true clears it and handles the spinner, so the later ones do nothing.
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

/**
 * The device record, the SMS id, the spinner and the timer all live on the activity instance, and
 * the nested dialog fragments reach them by casting getActivity().
 */
public class ModeHeatingActivity extends ActionBarActivity {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;
    ProgressDialog spinnerSms;
    /**
     * True from a confirmed send until the first of failure, device reply or timeout; each of
     * those checks it before dismissing the spinner, so the spinner is dismissed only once.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * Random 4-character id of the last queued CONFIG message; the status receiver ignores failure
     * reports that carry a different id.
     */
    String smsID = "";
    /**
     * A new Timer is created for each confirmed send; it is cancelled on a matching failure report
     * and in onDestroy.
     */
    Timer timer;
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_STATUS);

    /**
     * Holds the messages built by refresh() until the confirm dialog sends them or the user
     * cancels and they are cleared.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);

    WE110smsSender mService;
    boolean mBound = false;
    private Device_we110 device;

    /**
     * Always goes to the device list by starting it explicitly and finishing, whatever is on the
     * back stack.
     */
    public void onBackPressed () {
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused below to keep the visibility flag that the timeout task reads
        // before it shows its dialog.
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
        Intent modeHeatingIntent = getIntent();
        if(modeHeatingIntent != null) {
            // Apri il database e prendi dati del device da mostrare
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            // Requires a device_id extra; device is used without a null check from here on. The
            // config receiver relaunches this screen with this same extra.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }
        setContentView(R.layout.activity_mode_heating);

        getSupportActionBar().setTitle(device.name);

        String last_update = device.last_update;
        // A device that has never reported shows the "never" string in the subtitle instead of a
        // date.
        if(device.last_update == null) {
            last_update = getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);

        // Forces left-to-right so the arrow animates the same way in every locale.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        mTitle = mDrawerTitle = device.name;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(), device, 0));

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // The toggle animates drawerArrow as the drawer slides and also handles taps on the home
        // icon (see onOptionsItemSelected).
        mDrawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                drawerArrow,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu();  // creates call to
                // onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();  // creates call to
                // onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null ){
                    // Trace of the cases: SENT with another id does nothing; NOT_SENT with our id
                    // shows the error and stops the wait. SENT with our id and NOT_SENT with
                    // another id also fall through untouched, so the spinner keeps waiting for a
                    // reply or the timeout.
                    if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) &&
                            (!intent.getExtras().getString(Define.SMS_ID).equals(smsID))){
                        // Do nothing
                    } else if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)){
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        // commitAllowingStateLoss lets the error dialog be added even if the
                        // broadcast arrives after the activity has saved its state.
                        getFragmentManager().beginTransaction().add(smsNotSent, "smsNotSent").commitAllowingStateLoss();
                        // The error dialog is shown even when no spinner is up; only the spinner
                        // and timer cleanup depends on the flag.
                        if(spinnerSMSisShow == true){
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
                if(intent.getExtras() != null ){
                    // Matches the reply by sender phone number, not by smsID, and only while a
                    // wait is in progress, so status SMS arriving while idle are ignored.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number) && spinnerSMSisShow == true){
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                        // Restarts this screen for the same device so onCreate reads the device
                        // again from the database and shows fresh values.
                        Intent heating_intent = new Intent(getApplicationContext(), ModeHeatingActivity.class);
                        heating_intent.putExtra("device_id", device.id);
                        startActivity(heating_intent);
                        finish();
                    }
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so results are still handled while
        // the activity is paused or in the background.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
        if (timer != null) timer.cancel();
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

        // Drawer and home-icon taps are consumed here before the menu items are checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {
            // Richiede via SMS la configurazione attuale del device
            case R.id.action_refresh:
                refresh();
                return true;
            default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing first keeps exactly one CONFIG message in the queue, so the confirm dialog reports
     * a count of 1; a fresh smsID makes reports about earlier sends be ignored.
     */
    private void refresh() {
        tmp_messages.clear();
        smsID = Define.getRandomString(4);
        String msg =  "CONFIG";
        tmp_messages.add(device.phone_number, msg, smsID);
        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(),"ConfirmSending");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes so the arrow keeps matching the
        // drawer state.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Maps drawer positions to screens through the Define.MENU_* constants, which must match the
     * row order produced by MenuAdapter.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        /**
         * Every branch except MENU_PRINCIPAL starts another screen and finishes this one. All except
         * MENU_DEVICES pass device_id. MENU_DEVICES opens the device list without it.
         */
        private void selectItem(int position) {
            switch (position) {
                case Define.MENU_SETTINGS:
                    Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);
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
                case Define.MENU_PRINCIPAL:
                    // Sono già qui !
                    break;
            }

            // update selected item, then close the drawer
            mDrawerList.setItemChecked(position, true);
            // Runs for every position, including after finish(), because finish() only schedules
            // the activity's teardown.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Static so the framework can recreate it; it reads and writes the host's fields through
     * getActivity(), so it only works hosted by ModeHeatingActivity.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        ModeHeatingActivity activity;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // The "%S" placeholder is replaced by the queue size; after refresh() the size is 1,
            // so the text shows "1".
            String content = getString(R.string.send_N_message).replace("%S", "" + ((ModeHeatingActivity)getActivity()).tmp_messages.size());

            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The activity is fetched again in each callback instead of being kept
                            // from dialog creation.
                            activity = (ModeHeatingActivity)getActivity();
                            Log.d("TOTAL MESSAGES: ", "" + activity.tmp_messages.size() + " " + activity.tmp_messages.toString());
                            activity.tmp_messages.sendMessages();

                            // Non-cancelable, so the user waits until a failure, a reply or the
                            // timeout clears spinnerSMSisShow.
                            activity.spinnerSms =  new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            activity.timer = new Timer();
                            TimerTask myTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the timer's own thread, so the dialog work
                                    // is posted to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the failure receiver or the reply receiver has
                                            // already cleared the flag, the timeout does nothing.
                                            if(activity.spinnerSMSisShow == true){
                                                //quindi il messaggio non ha ricevuto risposta !
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;

                                                // The timeout dialog is only shown while
                                                // MyApplication reports a visible activity;
                                                // otherwise the spinner is closed silently.
                                                if(MyApplication.isActivityVisible()){
                                                    TimeOutDialogFragment timeout = new TimeOutDialogFragment();
                                                    timeout.show(activity.getFragmentManager(), "timeout");
                                                }
                                            }
                                        }
                                    });
                                }
                            };
                            // Timer.schedule takes a delay in milliseconds, so Define.sms_timeout
                            // is the wait for a reply in milliseconds.
                            activity.timer.schedule(myTimerTask, Define.sms_timeout);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            activity = (ModeHeatingActivity)getActivity();
                            // Cancelling drops the queued message: nothing is sent, and no spinner
                            // or timer is started.
                            activity.tmp_messages.clear();
                        }
                    });

            return builder.show();
        }
    }

    /**
     * One-button error shown when the status receiver gets NOT_SENT for the current smsID.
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
     * One-button error shown when Define.sms_timeout passes with the spinner still up and an
     * activity visible.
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
}
