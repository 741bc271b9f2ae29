/*
 * Lets the user switch a device's digital output on or off by SMS and keeps the on-screen power
 * icon in step with the result. onCreateView loads the device record named by the hosting
 * activity's "device_id" extra, tints the circle with the device colour, shows the stored state
 * and builds three broadcast receivers; onResume and onPause register and unregister them. A tap
 * on the circle flips digital_output, queues an "ON" or "OFF" message tagged with a random id, and
 * opens a confirmation dialog. That dialog finds this fragment through the fragment manager, sends
 * the queue and shows a spinner. The status receiver then either saves the new state to the
 * database or reverts it. State shared between the fragment and its nested dialogs is
 * digital_output, smsID, tmp_messages_queue, spinnerSms and spinnerSMSisShow.
 */
package com.selvitra.wecontrol110;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;

public class ModeTelecontrolFragment extends Fragment {

    /**
     * Placeholder record until onCreateView replaces it with the row read from the database.
     */
    Device_we110 device = new Device_we110();

    ImageView deviceCircle;
    FloatingActionButton send;

    /**
     * Working copy of the output state, compared against Define.ON; send() flips it before the SMS
     * goes out, and it is copied into device only by updateDevice after a matching "sent" result.
     */
    int digital_output;
    Activity mActivity;
    private OnMenufragListener menufragListener;

    String color = Define.DEFAULT_COLOR;

    /**
     * Created by ConfirmSMSDialogFragment on its positive button; spinnerSMSisShow makes sure only
     * the first receiver that handles a reply dismisses it.
     */
    ProgressDialog spinnerSms;
    Boolean spinnerSMSisShow = false;
    /**
     * Id of the most recently queued message; status broadcasts carrying any other id are ignored,
     * and before the first tap no real id can match the empty string.
     */
    String smsID = "";

    /**
     * Each filter is paired with one receiver below and registered with it in onResume.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);

    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume registers them.
     */
    private BroadcastReceiver smsStatusReceiver, smsGeneralReceiver, smsConfigReceiver;
    private Tmp_messages_queue tmp_messages_queue;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Receivers only listen between onResume and onPause, so a result broadcast while the
        // fragment is paused is not delivered here and the non-cancelable spinner stays up.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
        getActivity().registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Every unregister matches a register in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
        getActivity().unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // getInt returns 0 when the "device_id" key is absent, so the lookup then asks for
            // device 0.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

        getResources().getColor(R.color.material_blue_grey_700);
        getResources().getColor(R.color.material_blue_200);

        // New queue per view; the nested dialogs reach it through this field, not through
        // arguments.
        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        View view = inflater.inflate(R.layout.mode_telecontrol_fragment, container, false);

        deviceCircle = (ImageView) view.findViewById(R.id.deviceImage);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything it cannot parse.
        int deviceColor  = Color.parseColor(device.color);

        // The background must be a StateListDrawable whose third state (index 2) is a
        // GradientDrawable; only that state's fill is tinted, and any other drawable type fails
        // with ClassCastException.
        StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];

        normalItem.setColor(deviceColor);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // Minimum height is the full screen height minus 81dp converted to pixels, so the layout
        // fills the rest of the window.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - (int) Utils.convertDpToPixel(81.0F, getActivity().getApplicationContext()));

        // The icon starts from the stored state; later taps change digital_output before any reply
        // arrives.
        digital_output = device.digital_output;
        setDigitalOutput();

        deviceCircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                send();
            }
        });

        // set status receiver
        smsStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Any result broadcast with extras dismisses the spinner, even one for a different
                // SMS id; only the branches below check the id.
                if(intent.getExtras() != null){
                    if(spinnerSMSisShow){
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                    // The extras must carry both the result string and the SMS id string, because
                    // equals is called on each value directly.
                    if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) &&
                       intent.getExtras().getString(Define.SMS_ID).equals(smsID)){

                        SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                        smsSent.show(getActivity().getFragmentManager(), "smsSent");
                        // The database is written first, then the icon is refreshed from the
                        // confirmed state.
                        updateDevice();
                        setDigitalOutput();
                    }
                    else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) &&
                            intent.getExtras().getString(Define.SMS_ID).equals(smsID))
                    {
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                        // Going back
                        if(digital_output == Define.ON){
                            digital_output = Define.OFF;
                        }
                        else
                        {
                            digital_output = Define.ON;
                        }
                        setDigitalOutput();
                    }
                }
            }
        };

        // set general intent receiver
        smsGeneralReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null){
                    // Exact string match against the stored phone number, so the sender number
                    // must use the same format as the saved one.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number)){
                        ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                    }
                }
            }
        };

        // set config receiver
        smsConfigReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number)){
                        // A config reply only acts while a send is pending; last_update changes in
                        // memory only and is not written to the database before DevicesActivity
                        // opens.
                        if(spinnerSMSisShow){
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            device.last_update = Utils.getNow();

                            Intent intent_devices = new Intent (getActivity().getApplicationContext(), DevicesActivity.class);
                            startActivity(intent_devices);
                        }
                    }
                }
            }
        };

        return view;
    }

    /**
     * Any value other than Define.ON shows the off icon.
     */
    private void setDigitalOutput(){
        if(digital_output == Define.ON){
            deviceCircle.setImageResource(R.drawable.ic_power_on_50dp);
        }else{
            deviceCircle.setImageResource(R.drawable.ic_power_off_50dp);
        }
    }

    /**
     * Clears the queue so it holds exactly this one command, then flips the state ahead of
     * confirmation. Example: with digital_output OFF, the message is "ON" and digital_output
     * becomes ON, but the icon is left unchanged until a "sent" result calls setDigitalOutput.
     */
    private void send(){
        tmp_messages_queue.clear();
        String message;
        if(digital_output == Define.OFF) {
            message = "ON";
            digital_output = Define.ON;
        }
        else
        {
            message = "OFF";
            digital_output = Define.OFF;
        }
        // A fresh 4-character id per tap links later status broadcasts to this message; a newer
        // tap overwrites it, so replies to older messages no longer match.
        smsID = Define.getRandomString(4);
        tmp_messages_queue.add(device.phone_number, message, smsID);
        // The confirmation dialog opens only when the queue is non-empty.
        if(tmp_messages_queue.size() > 0) {
            ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
            confirm.show(getActivity().getFragmentManager(), "confirm");

        }
    }

    /**
     * Copies the working state into the record and writes the whole record back through
     * updateDevice_we110.
     */
    private void updateDevice(){
        device.digital_output = digital_output;
        // aggiornamento su db
        DatabaseHelper DB = new DatabaseHelper(getActivity());
        DB.updateDevice_we110(device);
        DB.closeDB();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * Dialog
     */

    public static class ConfirmSMSDialogFragment extends DialogFragment {
        /**
         * Re-fetched in every callback instead of being held from construction.
         */
        ModeTelecontrolFragment modeTelecontrolFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // Looks up the host by the container id R.id.mode_heating_fragment in the same
            // fragment manager; the cast fails if another fragment type sits there. The literal
            // "%S" in the string is replaced by the queue size, e.g. 1.
            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
            String title = getString(R.string.send_N_message).replace("%S", "" + modeTelecontrolFragment.tmp_messages_queue.size());

            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeTelecontrolFragment.tmp_messages_queue.size() + " " + modeTelecontrolFragment.tmp_messages_queue.toString());
                            // Messages are sent before the spinner appears; setting
                            // spinnerSMSisShow lets the status and config receivers dismiss it.
                            modeTelecontrolFragment.tmp_messages_queue.sendMessages();
                            modeTelecontrolFragment.spinnerSms = new ProgressDialog(getActivity());
                            modeTelecontrolFragment.spinnerSms.setCancelable(false);
                            modeTelecontrolFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            modeTelecontrolFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            modeTelecontrolFragment.spinnerSms.show();
                            modeTelecontrolFragment.spinnerSMSisShow = true;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Cancel empties the queue and flips digital_output back, undoing
                            // send(); smsID keeps the cancelled id.
                            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeTelecontrolFragment.tmp_messages_queue.clear();

                            if(modeTelecontrolFragment.digital_output == Define.ON){
                                modeTelecontrolFragment.digital_output = Define.OFF;
                            }
                            else
                            {
                                modeTelecontrolFragment.digital_output = Define.ON;
                            }
                        }
                    });

            return builder.show();
        }
    }

    /**
     * Same prompt as ConfirmSMSDialogFragment, but confirming only sends the queue with no
     * spinner, and cancelling only clears it without touching digital_output.
     */
    public static class ConfirmSMSadminDialogFragment extends DialogFragment {
        ModeTelecontrolFragment modeTelecontrolFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
            String title = getString(R.string.send_N_message).replace("%S", "" + modeTelecontrolFragment.tmp_messages_queue.size());

            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeTelecontrolFragment.tmp_messages_queue.size() + " " + modeTelecontrolFragment.tmp_messages_queue.toString());
                            modeTelecontrolFragment.tmp_messages_queue.sendMessages();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            modeTelecontrolFragment = (ModeTelecontrolFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeTelecontrolFragment.tmp_messages_queue.clear();
                        }
                    });

            return builder.show();
        }
    }

    /**
     * One-button error shown by the general receiver when this device reports a parameter error.
     */
    public static class ErrorParametersDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);
            return errorBuilder.show();
        }
    }

    /**
     * One-button error that shows the noSMSreceived text.
     */
    public static class TimeOutDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeOutBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return timeOutBuilder.show();
        }
    }

    /**
     * Success notice shown by the status receiver after a matching "sent" result.
     */
    public static class SMSsentDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder successfulBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);

            return successfulBuilder.show();
        }
    }

    /**
     * Error notice shown by the status receiver after a matching "not sent" result, just before
     * the toggle is reverted.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder notSentBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return notSentBuilder.show();
        }
    }

    /**
     * Callback that takes a title string.
     */
    public interface OnMenufragListener {
        public void onMenufrag(String title);
    }
}
