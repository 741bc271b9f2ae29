/*
 * Shows the air-conditioning mode screen for one device, loaded from the database by the
 * "device_id" extra. A navigation drawer opens the other screens for the same device, and this
 * activity finishes each time. The refresh action queues a single "CONFIG" SMS tagged with a
 * random id and asks for confirmation. Sending shows a non-cancelable spinner and starts a timeout
 * timer. Two broadcast receivers then watch for a send failure with that id or a status reply from
 * the device's number. The spinner flag is shared by the receivers, the timer task and the dialog
 * fragment, so the first outcome to clear it wins and the later ones do nothing.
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

public class ModeAirConditioningActivity extends ActionBarActivity {

    /**
     * Created only in the confirm dialog's positive callback, so it stays null until the first
     * send.
     */
    ProgressDialog spinnerSms;
    /**
     * True from a confirmed send until the first of a device reply, a not-sent result or the
     * timeout; each of those checks and clears it, so only one of them reacts.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * Id of the last CONFIG message queued by refresh; the status receiver ignores send results
     * whose id differs.
     */
    String smsID="";
    /**
     * Replaced on every confirmed send; cancelled on a matching not-sent result and in onDestroy.
     */
    Timer timer;

    private Device_we110 device;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    /**
     * filterStatus delivers outgoing SMS results; filterConfig delivers received status messages.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_STATUS);
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsConfigReceiver;

    WE110smsSender mService;
    boolean mBound = false;
    /**
     * Refresh fills this queue, the confirm dialog's positive button sends it, and its negative
     * button empties it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);

    @Override
    public void onBackPressed() {

        // Always returns to the device list explicitly and finishes, instead of falling back to
        // whatever activity lies underneath.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set current activity visible in order to display alerts
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //  set current activity invisible in order not to display alerts
        MyApplication.activityPaused();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        //get device based on the id passed to the activity
        if (intent != null) {
            // The database is opened only long enough to load the device row; the device object is
            // used by the title, the drawer, the receivers and refresh.
            DatabaseHelper DB = new DatabaseHelper(getApplicationContext());
            device = DB.getDevice_we110(getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        setContentView(R.layout.activity_mode_air_condition);

        // Set the title
        this.getSupportActionBar().setTitle(device.name);

        // Set the last update subtitle
        String last_update = device.last_update;
        // The subtitle becomes the last-update label, a space, then either the stored timestamp or
        // the "never" string.
        if (device.last_update == null)
            last_update = getString(R.string.never);

        this.getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + last_update);

        // One drawable is used as the icon, the home indicator and the toggle's arrow, so all
        // three animate with the drawer; layout is forced left-to-right.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Both titles are the device name, and the toggle callbacks restore mTitle on open and
        // close, so the title never changes.
        mTitle = mDrawerTitle = device.name;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(),device,0));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setIcon(drawerArrow);
        this.getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // Each callback calls invalidateOptionsMenu so onPrepareOptionsMenu runs again after the
        // drawer moves.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                drawerArrow,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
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


        // Results other than sent or not-sent pass both checks and do nothing; a matching sent
        // result also triggers nothing here.
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)) {
                        //  check if the sent sms is one of the sms generated by this activity
                        if (!intent.getExtras().getString(Define.SMS_ID).equals(smsID))
                            return;
                    }

                    //  check if the sms requested has been sent but not delivered
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT)) {
                        //  return if the sms not delivered is not one of the sms generated by this activity
                        if (!intent.getExtras().getString(Define.SMS_ID).equals(smsID))
                            return;
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        // commitAllowingStateLoss lets the error dialog be added even if the
                        // broadcast arrives after the activity saved its state, where a plain
                        // commit would throw.
                        getFragmentManager().beginTransaction().add(smsNotSent, "smsNotSent").commitAllowingStateLoss();

                        // Skipped when the timeout or a reply has already cleared the spinner.
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            timer.cancel();
                        }
                    }

                }
            }
        };

        // Matches by the device's phone number, not by SMS id, so any status message from this
        // device counts as the reply while the spinner is up.
        smsConfigReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    if (!intent.getExtras().getString("phoneNumber").equals(device.phone_number))
                        return;

                    // With no spinner showing, a reply is ignored; otherwise the activity restarts
                    // with the same device id so onCreate reads the device row again.
                    if (spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();

                        Intent airConditioning_intent = new Intent(getApplicationContext(), ModeAirConditioningActivity.class);
                        airConditioning_intent.putExtra("device_id", device.id);
                        startActivity(airConditioning_intent);
                        finish();

                    }

                }
            }

        };

        // Registered in onCreate and released in onDestroy, so both receivers keep running while
        // the activity is paused.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsConfigReceiver, filterConfig);
    }

    public void onDestroy() {
        super.onDestroy();

        // These calls must pair with the registrations in onCreate; cancelling the timer stops a
        // pending timeout task from touching this destroyed activity.
        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsConfigReceiver);
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The result is discarded, so no menu item depends on the drawer state.
        mDrawerLayout.isDrawerOpen(mDrawerList);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        switch(item.getItemId()) {

            case R.id.action_refresh:
                refresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void refresh() {
        // Clearing first keeps the queue at exactly one message even after earlier cancelled
        // refreshes.
        tmp_messages.clear();

        // A new four-character id per refresh makes results from earlier sends fail the id check
        // in the status receiver.
        smsID = Define.getRandomString(4);
        String msg = "CONFIG";

        tmp_messages.add(device.phone_number, msg, smsID);

        // Nothing is sent yet; sending waits for the positive button of this dialog.
        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        private void selectItem(int position) {

            // Every navigation case but MENU_DEVICES passes the device id, and each finishes this
            // activity; MENU_PRINCIPAL does nothing, and unknown positions only highlight and
            // close the drawer.
            switch (position) {

                case Define.MENU_PRINCIPAL:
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
                case Define.MENU_SETTINGS:
                    Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);
                    intent_settings.putExtra("device_id", device.id);
                    startActivity(intent_settings);
                    finish();

                    break;
                case Define.MENU_DEVICES:
                    Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(intent_devices);
                    finish();

                    break;
            }

            // Highlight the selected item and close the drawer
            mDrawerList.setItemChecked(position, true);

            mDrawerLayout.closeDrawer(mDrawerList);

        }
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
        // Keeps the drawer toggle's drawable in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Reads and sends the host activity's queue, so it must be shown from a
     * ModeAirConditioningActivity or the casts fail.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        ModeAirConditioningActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Build the dialog and set up the button click handlers
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            //  set the text for the confirm message
            String content = getString(R.string.send_N_message).replace("%S", "" + ((ModeAirConditioningActivity) getActivity()).tmp_messages.size());

            builder.content(content)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The host activity is looked up at click time, so the callback acts
                            // on the activity currently attached.
                            activity = (ModeAirConditioningActivity) getActivity();
                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " + activity.tmp_messages.toString());

                            // Messages go out before the spinner appears; the spinner is not
                            // cancelable, so the user waits for a reply, a not-sent result or the
                            // timeout.
                            activity.tmp_messages.sendMessages();
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            // The task runs once after Define.sms_timeout milliseconds on the
                            // timer's own thread, so the dialog work is posted back with
                            // runOnUiThread.
                            activity.timer = new Timer();
                            activity.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If a reply or a not-sent result already cleared the
                                            // flag, the timeout does nothing.
                                            if (activity.spinnerSMSisShow) {

                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;

                                                // The timeout dialog appears only while the app is
                                                // visible; otherwise the spinner is just dismissed.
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
                            // Cancelling empties the queue, so nothing is sent and no spinner or
                            // timer starts.
                            activity = (ModeAirConditioningActivity) getActivity();
                            activity.tmp_messages.clear();
                        }
                    });

            return builder.show();
        }
    }

    /**
     * Error dialog shown when the spinner outlives the SMS timeout without any reply.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            // Builder.show() builds and displays the dialog and returns it to the fragment.
            return timeout.show();
        }
    }

    /**
     * Error dialog shown when the status receiver reports that this activity's SMS was not sent.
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
