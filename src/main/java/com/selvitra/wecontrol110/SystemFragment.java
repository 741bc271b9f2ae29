/*
 * Shows a device's firmware version, hardware version and signal value, loaded from the local
 * database by the "device_id" extra of the host activity's intent, and links to an advanced
 * settings screen. Commands are put in a temporary message queue and only sent once the user
 * confirms in ConfirmSMSDialogFragment. That dialog finds this fragment by the settings_fragment
 * id and drives its spinner fields. Results come back as broadcasts: the status receiver matches
 * them against the id of the last queued message, closes the spinner and shows a sent or not-sent
 * dialog, and the general receiver shows a parameter error for this device's phone number. Both
 * receivers are built in onCreateView and registered only between onResume and onPause.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;

public class SystemFragment extends Fragment {

    private OnMenufragListener menufragListener;

    /**
     * Replaced in onCreateView by the database row for the intent's device_id; the receivers and
     * the factory reset read its phone number, mode, password and language from this object.
     */
    Device_we110 device = new Device_we110();

    Activity mActivity;

    /**
     * Created and shown by ConfirmSMSDialogFragment on confirmation; spinnerSMSisShow is set true
     * alongside it so the status receiver dismisses it only once.
     */
    ProgressDialog spinnerSms;
    Boolean spinnerSMSisShow = false;
    /**
     * Four-character id of the last queued command; status broadcasts whose SMS_ID differs do not
     * trigger the sent or not-sent dialogs.
     */
    String smsID = "";
    String sms_type = "";

    /**
     * Holds commands until the user answers the confirm dialog, which either sends them or clears
     * them.
     */
    private Tmp_messages_queue tmp_messages_queue;

    /**
     * Status broadcasts go to smsStatusReceiver and parameter-error broadcasts to
     * smsGeneralReceiver.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);

    TextView fwVersionValue;
    TextView hwVersionValue;
    TextView signalvalue;
    TextView factoryResetSeparator;
    TextView toAdvanced;
    View factoryResetSeparatorLine;
    RelativeLayout group_advanced;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public SystemFragment() {
    }

    public interface OnMenufragListener {
        public void onMenufrag(String title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Assigned in onCreateView, so registration in onResume relies on the view having been created
     * before the fragment resumes.
     */
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsGeneralReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so dialogs are only raised while the
        // fragment is in the foreground.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // Loads the device whose id the launching activity put under "device_id"; toAdvanced
            // passes the id on under the same key.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

        getResources().getColor(R.color.material_blue_grey_700);
        getResources().getColor(R.color.material_blue_200);

        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        View view = inflater.inflate(R.layout.system_fragment, container, false);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // Minimum height is the screen height minus 81dp; for example, a 1920 px screen at density
        // 3 gives 1920 - 243 = 1677 px.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - (int) Utils.convertDpToPixel(81f, getActivity().getApplicationContext()));

        fwVersionValue = (TextView) view.findViewById(R.id.fwVersionValue);
        hwVersionValue = (TextView) view.findViewById(R.id.hwVersionValue);
        signalvalue = (TextView) view.findViewById(R.id.signalValue);
        factoryResetSeparator= (TextView) view.findViewById(R.id.separator_factory_reset);
        factoryResetSeparatorLine= view.findViewById(R.id.separator_factory_reset_line);
        group_advanced = (RelativeLayout) view.findViewById(R.id.group_advanced);
        // The advanced group is hidden only for a gate-opener device whose admin flag is not 1;
        // every other combination shows it.
        if (device.admin != 1 && device.mode == Define.MODE_GATE_OPENER) {
            group_advanced.setVisibility(View.GONE);
        } else {
            group_advanced.setVisibility(View.VISIBLE);
        }

        toAdvanced = (TextView)view.findViewById(R.id.advanced);
        toAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAdvanced();
            }
        });

        fwVersionValue.setText(device.sw_version);
        hwVersionValue.setText(device.hw_version);
        // Concatenating with "" turns the signal value into a String, so setText receives text.
        signalvalue.setText(""+device.signal);

        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The spinner is dismissed for any result that has extras, before the message id
                // is checked, so a result for another message also ends the wait.
                if (intent.getExtras() != null) {
                    if (spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                    // Both the result kind and the message id must match; on a sent result for the
                    // current smsID, updateDevice writes the in-memory device back to the
                    // database.
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                        SystemFragment.SMSsentDialogFragment smsSent = new SystemFragment.SMSsentDialogFragment();
                        smsSent.show(getActivity().getFragmentManager(), "smsSent");
                        updateDevice();
                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                        SystemFragment.SMSnotSentDialogFragment smsNotSent = new SystemFragment.SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                    }
                }
            }
        };

        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The error dialog appears only when the broadcast's phoneNumber equals this
                // device's number, so errors for other devices are ignored.
                if (intent.getExtras() != null && intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                    SystemFragment.ErrorParametersDialogFragment errorParameters = new SystemFragment.ErrorParametersDialogFragment();
                    errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                }
            }
        };

        return view;
    }

    /**
     * Asks for confirmation, then builds the DEFAULT command in the device's language followed by
     * a space. In gate-opener mode the password is appended, so a password of 1234 gives the
     * command word followed by " 1234"; other modes keep the trailing space. The command is queued
     * with a fresh id, then the send confirmation is shown.
     */
    private void factoryReset(){
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.do_factory_reset))
                .title(R.string.factory_reset)
                .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String msg  = Utils.getCommand("DEFAULT", device.language)+" ";
                        if(device.mode == Define.MODE_GATE_OPENER) {
                            msg = msg+device.password;
                        }
                        // A new id overwrites the previous one, so a late result for an earlier
                        // message no longer matches.
                        smsID = Define.getRandomString(4);

                        sms_type = "default";
                        tmp_messages_queue.add(device.phone_number, msg, smsID);

                        SystemFragment.ConfirmSMSDialogFragment confirm = new SystemFragment.ConfirmSMSDialogFragment();
                        confirm.show(getActivity().getFragmentManager(), "confirm");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                })
                .show();
    }

    /**
     * Writes the whole device object, with every field as it is currently held in memory.
     */
    private void updateDevice() {
        DatabaseHelper DB = new DatabaseHelper(getActivity());

        DB.updateDevice_we110(device);

        DB.closeDB();
    }

    /**
     * Opens SystemAdvancedActivity for the same device by passing its id under "device_id".
     */
    private void toAdvanced(){
        Intent intent = new Intent(getActivity().getApplicationContext(), SystemAdvancedActivity.class);

        intent.putExtra("device_id", device.id);

        startActivity(intent);
    }

    /**
     * Static dialog that looks this fragment up by R.id.settings_fragment at creation and again in
     * each button callback. It works only while the fragment is attached under that id.
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {

        SystemFragment systemFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            systemFragment = (SystemFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);

            // Replaces the "%S" placeholder with the queue size; with one queued command the text
            // shows "1".
            String title = getString(R.string.send_N_message).replace("%S", "" + systemFragment.tmp_messages_queue.size());

            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            systemFragment = (SystemFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);

                            Log.d("TOTAL MESSAGES: ", systemFragment.tmp_messages_queue.size() + " " + systemFragment.tmp_messages_queue.toString());
                            // Sends every queued message, then shows a non-cancelable spinner that
                            // stays until a status broadcast reaches the fragment's receiver.
                            systemFragment.tmp_messages_queue.sendMessages();

                            systemFragment.spinnerSms = new ProgressDialog(getActivity());
                            systemFragment.spinnerSms.setCancelable(false);
                            systemFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            systemFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            systemFragment.spinnerSms.show();

                            systemFragment.spinnerSMSisShow = true;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            systemFragment = (SystemFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);

                            // Cancelling empties the queue, so the declined command is not sent
                            // with a later confirmation.
                            systemFragment.tmp_messages_queue.clear();
                        }
                    });

            return builder.show();
        }
    }

    /**
     * Shown by smsGeneralReceiver when the device reports an error in the parameters it received.
     */
    public static class ErrorParametersDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);
            return error.show();
        }
    }

    /**
     * Shows the noSMSreceived error text with a single OK button.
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
     * Shown by smsStatusReceiver after a successful send of the current message, just before the
     * device is saved.
     */
    public static class SMSsentDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder sent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);
            return sent.show();
        }
    }

    /**
     * Shown by smsStatusReceiver when the current message could not be sent; the device is not
     * saved in this case.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
