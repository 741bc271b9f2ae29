/*
 * Shows the stored users of one device and refreshes them by SMS. onCreate loads the device named
 * by the "device_id" extra, builds the title and navigation drawer, and registers two receivers:
 * one for send results and one for user-list replies. refresh queues one request and asks for
 * confirmation; the dialog fragments then send the queue, show a spinner and start a reply
 * timeout. A reply either restarts this screen or, for gate openers with more parts pending, asks
 * whether to request the next numbered part. The receivers, dialogs and timer share
 * spinnerSMSisShow, smsID, list_number and timer; the first of reply, failure or timeout clears
 * the flag, so the others then do nothing.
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

public class UsersActivity extends ActionBarActivity {


    /**
     * Loaded once in onCreate; every later step (title, commands, phone matching, drawer targets)
     * reads its fields.
     */
    private Device_we110 device;
    /**
     * True only while the reply spinner is on screen; the reply receiver, the failure receiver and
     * the timeout act only while it is set, and each clears it before dismissing.
     */
    Boolean spinnerSMSisShow = false;
    ProgressDialog spinnerSms;
    private BroadcastReceiver smsStatusReceiver, smsUsersReceiver;
    /**
     * Random four-character id of the most recent queued message; send results carrying another id
     * are ignored.
     */
    String smsID = "";
    /**
     * Number of the next list part to request from a gate opener; refresh sets it to 2 after
     * queuing part 1, and each confirmed UsersListPart sends this number and then adds one.
     */
    int list_number = 0;
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    /**
     * Replaced in onCreate for gate opener devices, before registration, so each device type
     * listens on exactly one users broadcast.
     */
    IntentFilter filterUsers = new IntentFilter(Define.ACTION_RECEIVED_SMS_USERS);

    //Drawer
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    //SMS
    WE110smsSender mService;
    boolean mBound = false;
    /**
     * Outgoing queue that the confirmation dialogs send; refresh and both cancel buttons clear it.
     */
    private Tmp_messages_queue tmp_messages = new Tmp_messages_queue(this);
    /**
     * Reply timeout of the current wait. A new wait cancels the one before, so an earlier timer
     * cannot end it early; the last one is cancelled at destroy.
     */
    Timer timer;

    @Override
    public void onBackPressed() {
        // Opens the device list explicitly and finishes, so going back always lands on the device
        // list.
        Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(intent_devices);
        finish();
        super.onBackPressed();
    }


    /**
     * The visibility flag is read by the reply timeouts and the receivers, so no dialog is shown
     * while this screen is in the background.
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

        Intent intent = this.getIntent();
        if (intent != null){
            DatabaseHelper DB = new DatabaseHelper(this.getApplicationContext());
            // The device id must be present in the extras and found in the database, since every
            // line below dereferences device.
            device = DB.getDevice_we110(this.getIntent().getExtras().getInt("device_id"));
            DB.closeDB();
        }

        // gate opener devices report their users on a dedicated broadcast
        if(device.mode==Define.MODE_GATE_OPENER) filterUsers = new IntentFilter(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER);


        // The layout must be set before the drawer views are looked up below.
        setContentView(R.layout.activity_users);


        getSupportActionBar().setTitle(device.name);
        String last_update = device.last_update_user;
        // A device that never received a user list shows the "never" text after the last update
        // label.
        if(device.last_update_user==null) last_update = getString(R.string.never);
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " +last_update);

        // The arrow is forced to left-to-right layout whatever the system direction.
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };


        mTitle = mDrawerTitle = device.name;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(new MenuAdapter(getApplicationContext(), device, 0));
        // Drawer clicks go to DrawerItemClickListener, which leaves this screen for the chosen
        // one.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon

        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // The toggle animates drawerArrow and handles the home button; it is synced in
        // onPostCreate and handed configuration changes.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                drawerArrow,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }


            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Handles send results. A successful send does nothing, because the wait ends on the reply
        // or the timeout; a failed send for the current smsID ends the wait early.
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null)  {
                    // The result extra must be present whenever extras exist, since its value is
                    // compared without a null check.
                    if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)){
                        if(intent.getExtras().getString(Define.SMS_ID).equals(smsID)){

                        }
                    }else if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT)){
                        if(intent.getExtras().getString(Define.SMS_ID).equals(smsID)){

                            // A dialog fragment cannot be shown once the state is saved, so in
                            // the background only the spinner closes.
                            if(MyApplication.isActivityVisible()){
                                SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                                smsNotSent.show(getFragmentManager(), "smsNotSent");
                            }

                            // The flag check keeps a late failure, after a reply or timeout, from
                            // dismissing a spinner that is already gone.
                            if(spinnerSMSisShow){
                                spinnerSMSisShow = false;
                                spinnerSms.dismiss();
                            }
                        }
                    }


                }

            }
        };


        // Handles the device's user-list reply. Only messages from this device's phone number
        // count, and only while a wait is running, so replies after a timeout or without a request
        // are dropped.
        smsUsersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {

                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number)){

                        if(spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            // An "extra" value marks a multi-part gate opener reply: the finished
                            // marker reloads the screen, any other value means further parts
                            // remain.
                            if (intent.hasExtra("extra")) {
                                if(intent.getExtras().getString("extra").equals(Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED)){
                                    // Restarting the activity with the same device_id rebuilds the
                                    // screen from the database, and finish removes the old copy so
                                    // only one stays on the back stack.
                                    Intent users_intent = new Intent(getApplicationContext(), UsersActivity.class);
                                    users_intent.putExtra("device_id", device.id);
                                    startActivity(users_intent);
                                    finish();
                                }else{
                                    // more parts of the users list are pending; the question
                                    // cannot be shown once the state is saved
                                    if(MyApplication.isActivityVisible()){
                                        UsersListPart usersListPart = new UsersListPart();
                                        usersListPart.show(getFragmentManager(), "usersListPart");
                                    }
                                }
                            } else {

                                //Refresh users activity
                                Intent users_intent = new Intent(getApplicationContext(), UsersActivity.class);
                                users_intent.putExtra("device_id", device.id);
                                startActivity(users_intent);
                                finish();
                            }
                        }
                    }
                }
            }
        };

        // Registered here and unregistered in onDestroy, so both receivers keep running while the
        // screen is paused; that is why they check visibility before showing dialogs.
        registerReceiver(smsStatusReceiver, filterStatus);
        registerReceiver(smsUsersReceiver, filterUsers);

    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        unregisterReceiver(smsStatusReceiver);
        unregisterReceiver(smsUsersReceiver);
        // Stops a pending timeout so it cannot touch this activity's dialogs after destruction.
        if(timer != null) timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The drawer toggle gets the home button first; other items fall through to the switch.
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
     * Starts a full refresh with a single queued message. For a gate opener it asks for part 1
     * with "LISTA 1" (command word translated to the device language), leaving list_number at 2
     * for the next part; other modes send the "UTENTE" command without a part number.
     */
    private void refresh() {

        // Clearing first drops messages left from an earlier cancelled request, so the
        // confirmation counts only this one.
        tmp_messages.clear();
        list_number = 1;
        smsID = Define.getRandomString(4);
        String msg = "";
        if(device.mode == Define.MODE_GATE_OPENER){
            msg += Utils.getCommand("LISTA", device.language) + " 1";
        }else{
            msg += Utils.getCommand("UTENTE", device.language);
        }

        tmp_messages.add(device.phone_number, msg, smsID);

        // Nothing is sent yet; sending, deleting local users and starting the wait all happen on
        // the dialog's positive button.
        ConfirmMessagesSendingDialogFragment confirmSending = new ConfirmMessagesSendingDialogFragment();
        confirmSending.show(getFragmentManager(), "ConfirmSending");

        list_number++;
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
        mDrawerToggle.onConfigurationChanged(newConfig);
    }






    /**
     * Asks whether to fetch the next part of a gate opener's user list; shown by the users
     * receiver when a reply says more parts remain.
     */
    public static class UsersListPart extends DialogFragment {
        UsersActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // The prompt shows the part number about to be requested; for example after refresh
            // list_number is 2, so the text names part 2.
            String content = getString(R.string.users_list_part).replace("%S", "" + ((UsersActivity) getActivity()).list_number);
            builder.content(content)
                    .positiveText(R.string.ok).negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            // The activity is read at click time, not stored when the dialog is
                            // created.
                            activity = (UsersActivity) getActivity();

                            //Invia SMS
                            activity.smsID = Define.getRandomString(4);
                            // Uses the current part number before incrementing: with list_number 2
                            // this sends "LISTA 2" and leaves 3 for the next prompt.
                            String msg = Utils.getCommand("LISTA", activity.device.language) + " " + activity.list_number;
                            activity.list_number++;
                            activity.tmp_messages.add(activity.device.phone_number, msg, activity.smsID);

                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " + activity.tmp_messages.toString());

                            activity.tmp_messages.sendMessages();

                            //Mostra dialog di attesa
                            //Mostra progress dialog
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            //start timer count down
                            if(activity.timer != null) activity.timer.cancel();
                            activity.timer = new Timer();
                            activity.timer.schedule(new TimerTask() {
                                public void run() {

                                    // TimerTask runs on the timer's own thread, so dismissing and
                                    // showing dialogs is posted to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            // If a reply or send failure already cleared the flag,
                                            // the timeout does nothing.
                                            if (activity.spinnerSMSisShow) {

                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;
                                                if(MyApplication.isActivityVisible()){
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

                            // Cancel drops the queued request; list_number was not increased, so
                            // the same part is offered again on the next prompt.
                            activity = (UsersActivity) getActivity();
                            activity.tmp_messages.clear();



                        }
                    });

            return builder.show();
        }
    }


    /**
     * Confirms sending the queued messages for a refresh and then starts the reply wait with the
     * same spinner and timeout as UsersListPart.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {

        UsersActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // The prompt shows how many messages are queued; after refresh this is 1.
            String content = getString(R.string.send_N_message).replace("%S", ""+((UsersActivity)getActivity()).tmp_messages.size());

            builder.content(content)
                    .positiveText(R.string.ok).negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            activity = (UsersActivity) getActivity();

                            //Cancella utenti locali
                            DatabaseHelper DB = new DatabaseHelper(activity.getApplicationContext());
                            // The stored users of this device are removed before the request goes
                            // out, so the reloaded screen never mixes the old list with the new
                            // one.
                            DB.deleteUser_by_device(activity.device.id);
                            DB.closeDB();

                            Log.d("TOTAL MESSAGES: ", activity.tmp_messages.size() + " " + activity.tmp_messages.toString());

                            // The queue is sent only after the local delete, the same order every
                            // refresh follows.
                            activity.tmp_messages.sendMessages();


                            //Mostra dialog di attesa
                            //Mostra progress dialog
                            activity.spinnerSms = new ProgressDialog(getActivity());
                            // As in UsersListPart, only the reply, a send failure or the timeout
                            // closes this spinner.
                            activity.spinnerSms.setCancelable(false);
                            activity.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            activity.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            activity.spinnerSms.show();
                            activity.spinnerSMSisShow = true;

                            //start timer count down
                            if(activity.timer != null) activity.timer.cancel();
                            activity.timer = new Timer();
                            // Same 100 s reply timeout as for list parts, and likewise the error
                            // shows only while the app is in the foreground.
                            activity.timer.schedule(new TimerTask() {
                                public void run() {

                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            // A reply that arrived first has already cleared the
                                            // flag, leaving the timeout with nothing to do.
                                            if (activity.spinnerSMSisShow) {

                                                activity.spinnerSms.dismiss();
                                                activity.spinnerSMSisShow = false;

                                                if(MyApplication.isActivityVisible()){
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

                            activity = (UsersActivity) getActivity();
                            // Cancelling clears the queue and leaves the stored users untouched,
                            // since deletion happens only on the positive button.
                            activity.tmp_messages.clear();



                        }
                    });

            return builder.show();
        }
    }


    /**
     * Error shown when the reply timeout fires while the screen is visible.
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
     * Error shown when the send result for the current smsID reports failure while the screen is
     * visible.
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
     * Maps drawer positions to screens for this device; every handled entry finishes this activity
     * after starting the next one.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
        /** Opens the activity for the selected drawer entry */
        private void selectItem(int position) {

            Intent intent_principal;

            switch(position) {
                case Define.MENU_PRINCIPAL:
                    // The heating screen is the fallback, so an unknown mode still opens a screen.
                    intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class); // default heating
                    switch(device.mode){
                        case Define.MODE_HEATING: // heating
                            intent_principal = new Intent(getApplicationContext(), ModeHeatingActivity.class);
                            break;
                        case Define.MODE_AIRCONDITIONING: // air conditioning
                            intent_principal = new Intent(getApplicationContext(), ModeAirConditioningActivity.class);
                            break;
                        case Define.MODE_TELECONTROL: // telecontrol
                            intent_principal = new Intent(getApplicationContext(), ModeTelecontrolActivity.class);
                            break;
                        case Define.MODE_GATE_OPENER: // gate opener
                            intent_principal = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
                            break;
                        default:
                            break;
                    }
                    // The target screen gets the same device_id so it loads this device.
                    intent_principal.putExtra("device_id", device.id);
                    startActivity(intent_principal);
                    finish();

                    break;
                case Define.MENU_SETTINGS:
                    //SETTINGS

                    Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);
                    // Gate opener devices use their own settings screen.
                    if(device.mode==Define.MODE_GATE_OPENER) intent_settings = new Intent(getApplicationContext(), SettingsGateOpenerActivity.class);
                    intent_settings.putExtra("device_id", device.id);
                    startActivity(intent_settings);
                    finish();

                    break;

                case Define.MENU_SYSTEM:
                    //SYSTEM

                    Intent intent_system = new Intent(getApplicationContext(), SystemActivity.class);
                    intent_system.putExtra("device_id", device.id);
                    startActivity(intent_system);
                    finish();



                    break;

                case Define.MENU_DEVICES: //Back To devices

                    // The device list is opened without a device id, as it is not tied to one
                    // device.
                    Intent intent_devices = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(intent_devices);
                    finish();

                    break;

                default:
                    break;
            }

            // The entry is marked and the drawer closed after the switch, including for positions
            // no case handles.
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

}
