/*
 * Shows the settings screen for one gate-opener device and lets the user ask the device for its
 * current configuration over SMS. onCreate loads the device whose id arrives in the "device_id"
 * extra, sets the title and subtitle, wires the navigation drawer and registers two broadcast
 * receivers. Refresh queues one "CONFIG" message under a fresh random id, and the confirm dialog
 * sends it, opens a spinner and starts a timer. The spinner, its shown flag, the timer and smsID
 * are shared by the dialog, the timer task and both receivers. The wait ends in one of three ways:
 * a status reply from the device's number reloads the screen, a not-sent result for that id shows
 * an error, or the timeout shows an error.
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

public class SettingsGateOpenerActivity extends ActionBarActivity {


    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Device_we110 device;
    private ListView mDrawerList;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    ProgressDialog spinnerSms;
    /**
     * Records whether the SMS wait is still open. Whichever of the reply, the not-sent result or
     * the timeout ends the wait first sets it false, so the others skip the dismiss.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * A new timer is created for each confirmed send. The receivers cancel it when they end the
     * wait.
     */
    Timer timer;
    /**
     * Holds the id of the last queued CONFIG message. Status broadcasts are compared against it,
     * so results for other messages are ignored. It stays empty until the first refresh.
     */
    String smsID = "";

    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_STATUS);


    WE110smsSender mService;
    boolean mBound = false;
    /**
     * Refresh clears and fills this queue. The confirm dialog then either sends it or clears it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);


    /**
     * Starts the device list itself and finishes, so leaving by back always lands on the device
     * list.
     */
    @Override
    public void onBackPressed() {
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();
        super.onBackPressed();
    }


    /**
     * The receivers and the timeout ask MyApplication whether the activity is visible before
     * showing a dialog, so resume and pause must report to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
            // The device is looked up by the id extra, and the database is closed straight after
            // the read. The code below uses device.name, so the id must match a stored device.
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }
        //SETTINGS LAYOUT
        setContentView(R.layout.activity_settings_gate_opener);

        getSupportActionBar().setTitle(device.name);

        String last_update = device.last_update;
        // A device that has never been updated shows the "never" string after the last-update
        // label.
        if( device.last_update == null){last_update = getString(R.string.never) ;}

        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);



        // Forces the drawer arrow to draw left-to-right whatever the layout direction.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Both titles are the device name. The toggle resets the action bar title to mTitle when
        // the drawer opens and when it closes.
        mTitle = mDrawerTitle = device.name;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(), device, 0));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);
        // Each drawer open or close invalidates the options menu, so onPrepareOptionsMenu runs
        // again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, drawerArrow, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Lets through every result except a "sent" result for our own id. For example,
                // SENT with our id is dropped here, while SENT with another id passes but fails
                // the next test and does nothing.
                if ((intent.getExtras() != null) && !(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID))){

                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {

                        // As on timeout, no dialog is shown while the app is in the background.
                        if (MyApplication.isActivityVisible()) {
                            SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                            smsNotSent.show(getFragmentManager(), "smsNotSent");
                        }

                        // The flag guards the dismiss, so a spinner already closed by a reply or
                        // the timeout is not dismissed again. The wait's timer is stopped too.
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            timer.cancel();
                        }
                    }
                }
            }
        };

        // Ends the wait only for a status message whose "phoneNumber" extra equals the device's
        // number, and only while the spinner is shown. A reply from another number, or one that
        // comes after the timeout, changes nothing.
        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if ((intent.getExtras().getString("phoneNumber").equals(device.phone_number))&&(spinnerSMSisShow)) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                        timer.cancel();

                        // reload this screen with the updated device data
                        Intent settingsGateOpener_intent = new Intent(getApplicationContext(), SettingsGateOpenerActivity.class);
                        settingsGateOpener_intent.putExtra("device_id", device.id);
                        startActivity(settingsGateOpener_intent);
                        // Finishing drops this instance, so only the reloaded screen with fresh
                        // device data stays.
                        finish();
                    }
                }
            }
        };

        // The receivers stay registered from creation to destruction, including while the screen
        // is in the background. This is why they check visibility before showing dialogs.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_refresh item handled below.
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
        // The toggle gets the first look at each tap, so the home arrow opens or closes the
        // drawer. Only other items reach the switch.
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
        // Clearing first keeps exactly one message in the queue. The confirm dialog reports that
        // count.
        tmp_messages.clear();
        // A new random four-character id for each refresh means results for earlier sends no
        // longer match smsID.
        smsID= Define.getRandomString(4);
        String msg = "CONFIG";
        tmp_messages.add(device.phone_number, msg, smsID );
        // Nothing is sent here. Sending starts only from the dialog's positive button.
        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(),"ConfirmSending");

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the arrow with the drawer's restored open or closed state once the activity has
        // finished creating.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the toggle can update itself.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Maps the tapped drawer row to a screen. Each target except the device list gets the device
     * id, and this activity then finishes.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        // Row of the device list in the shorter menu of a gate opener without admin
        private static final int SHORT_MENU_DEVICES = 2;

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        private void selectItem(int position) {

            // Admin devices use the full menu positions from Define. Others use the short menu,
            // where the device list sits at row 2.
            if (device.admin == 1) {
                switch (position) {
                    case Define.MENU_PRINCIPAL:
                        Intent intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                        intent_principal.putExtra("device_id", device.id);
                        startActivity(intent_principal);
                        finish();
                        break;
                    case Define.MENU_SETTINGS:
                        // Choosing settings restarts this same screen, which reloads the device
                        // from the database.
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

                    default:
                        break;
                }
            }
            else
            {
                switch (position) {
                    case Define.MENU_PRINCIPAL:
                        Intent intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                        intent_principal.putExtra("device_id", device.id);
                        startActivity(intent_principal);
                        finish();
                        break;
                    case SHORT_MENU_DEVICES:
                        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                        startActivity(intent_devices);
                        finish();
                        break;

                    default:
                        break;
                }
            }


            // The row is checked and the drawer closed even when the position matches no case.
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);

        }
    }

    /**
     * Both receivers are built in onCreate just before they are registered, and they are
     * unregistered in onDestroy.
     */
    private BroadcastReceiver smsConfigReceiver;
    private BroadcastReceiver smsStatusReceiver;


    /**
     * Asks the user to confirm sending the queued messages. On OK it sends them and starts the
     * timed wait. On Cancel it empties the queue.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {

        /**
         * Set in the button callbacks. The timer task reads it later to reach the spinner and the
         * flag.
         */
        SettingsGateOpenerActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // Puts the queue size in place of "%S" in the text. One queued message gives "1" in
            // the shown sentence.
            String content = getString(R.string.send_N_message).replace("%S", "" + ((SettingsGateOpenerActivity) getActivity()).tmp_messages.size());
            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            activity = ((SettingsGateOpenerActivity) getActivity());

                            Log.d("TOTAL MESSAGES: ",   activity.tmp_messages.size() + " " + activity.tmp_messages.toString() );
                            activity.tmp_messages.sendMessages();


                            // The spinner cannot be cancelled, so only a reply, a not-sent result
                            // or the timeout closes it.
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            // The flag is set only after the spinner is shown. Until then the
                            // receivers ignore replies.
                            activity.spinnerSMSisShow = true;

                            activity.timer = new Timer();
                            // Fires once after Define.sms_timeout. The work is posted to the UI
                            // thread because TimerTask runs on the timer's own thread, and dialogs
                            // must be touched on the main thread.
                            activity.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If a reply or a not-sent result already ended the
                                            // wait, the flag is false and the timeout does
                                            // nothing.
                                            if (activity.spinnerSMSisShow) {
                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;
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
                            activity = ((SettingsGateOpenerActivity) getActivity());
                            // Cancelling drops the queued CONFIG message, so nothing is sent and
                            // no spinner or timer starts.
                            activity.tmp_messages.clear();
                        }
                    });
            // The builder shows the dialog and returns it, and the fragment hands it back as its
            // dialog.
            return builder.show();

        }
    }

    /**
     * Error dialog shown when no reply arrives before the timeout. It is shown only while the
     * activity is visible.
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
     * Error dialog shown when the status receiver gets a not-sent result for the current smsID.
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
