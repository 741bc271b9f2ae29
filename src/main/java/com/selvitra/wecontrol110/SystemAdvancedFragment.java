/*
 * Shows a device's advanced settings: an enable-all switch and a service center number, loaded
 * from the database row named by the activity's "device_id" extra. It also lets the user turn
 * changes, or a factory reset, into SMS commands to the device's phone number. send() compares the
 * form with the stored device, checks it, and adds one command per changed value to the
 * Tmp_messages_queue under one random smsID. ConfirmSMSDialogFragment finds this fragment by
 * R.id.settings_fragment, sends the queue and shows a spinner. A status receiver closes the
 * spinner and reports the result, saving the form on success; a second receiver reports parameter
 * errors.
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
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The nested dialog fragments read and write this class's package-level fields directly, so these
 * fields are shared state between the fragment and its dialogs.
 */
public class SystemAdvancedFragment extends Fragment {
    MaterialEditText serviceCenter;
    TextView factoryResetSeparator;
    View factoryResetSeparatorLine;
    Button factoryReset;
    SwitchCompat enableAll;
    FloatingActionButton send;

    /**
     * This placeholder is replaced in onCreateView. It is the baseline that send() compares
     * against, and its phone_number is the address for every command and the filter for error
     * broadcasts.
     */
    Device_we110 device = new Device_we110();

    /**
     * The outgoing batch. send() clears it first, the confirm dialog sends it or clears it on
     * cancel, and factoryReset adds to it without clearing.
     */
    private Tmp_messages_queue tmp_messages_queue;
    /**
     * It is true only from the spinner's show() until the first status broadcast. It guards
     * dismiss() so the receiver never touches a spinner that was never created.
     */
    Boolean spinnerSMSisShow = false;
    ProgressDialog spinnerSms;
    Activity mActivity;
    /**
     * This 4-character id is shared by every message of one batch. A status broadcast counts as
     * this batch's result only when its SMS_ID equals it, and each send() or reset replaces it.
     */
    String smsID = "";
    String sms_type = "";

    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    private BroadcastReceiver smsStatusReceiver;

    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    private BroadcastReceiver smsGeneralReceiver;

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The error receiver is created in onCreateView, which runs before onResume, so it is
        // non-null here. It is registered only while the fragment is resumed.
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This undoes the registration made in onResume, so parameter errors are shown only while
        // the fragment is resumed.
        getActivity().unregisterReceiver(smsGeneralReceiver);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device row comes from the int extra "device_id" of the host activity's intent. The
        // default Device_we110 stays only when there is no intent.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }


        int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
        int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);
        tmp_messages_queue = new Tmp_messages_queue(getActivity());



        View view = inflater.inflate(R.layout.system_advanced_fragment, container, false);


        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // The minimum height is the screen height minus Utils.convertDpToPixel(161). This lets the
        // layout reach at least the space left below whatever takes those 161 units.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - ((int) Utils.convertDpToPixel(161, getActivity().getApplicationContext())));


        serviceCenter = (MaterialEditText) view.findViewById(R.id.service_center);
        Utils.setupMaterialEditText(serviceCenter, getString(R.string.service_center), baseEditTextColor, primaryEditTextColor);

        factoryResetSeparator = (TextView) view.findViewById(R.id.separator_factory_reset);
        factoryResetSeparatorLine = view.findViewById(R.id.separator_factory_reset_line);
        factoryReset = (Button) view.findViewById(R.id.factory_reset);

        enableAll = (SwitchCompat) view.findViewById(R.id.enable_all);

        send = (FloatingActionButton) view.findViewById(R.id.send);
        // The switch, the text field, the reset controls and the button are all made visible here,
        // whatever visibility the layout file gives them.
        enableAll.setVisibility(View.VISIBLE);
        serviceCenter.setVisibility(View.VISIBLE);
        factoryReset.setVisibility(View.VISIBLE);
        factoryResetSeparatorLine.setVisibility(View.VISIBLE);
        factoryResetSeparator.setVisibility(View.VISIBLE);
        send.setVisibility(View.VISIBLE);


        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });

        factoryReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                factoryReset();
            }
        });


        // fill screen with values
        enableAll.setChecked(device.all_enabled == Define.ENABLE);
        // The text field starts from the stored value. So send() queues a service center command
        // only after the user edits it.
        serviceCenter.setText(device.service_center);

        // This receiver handles delivery results. Every result with extras closes the spinner,
        // even one whose SMS_ID belongs to another batch, but only a matching id leads to a dialog
        // or to saving.
        smsStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {

                    if (spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }

                    // A matching SENT result saves the form and shows the success dialog. A
                    // matching NOT_SENT result only shows the failure dialog, so the stored device
                    // keeps its old values and the same changes are queued again on the next
                    // send().
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {


                        // A dialog fragment cannot be shown once the state is saved, so in the
                        // background the dialogs are skipped.
                        if (MyApplication.isActivityVisible()) {
                            SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                            smsSent.show(getActivity().getFragmentManager(), "smsSent");
                        }

                        // The form values are read now, when the result arrives, not when the
                        // batch was built. They become the new baseline for later comparisons.
                        updateDevice();

                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                        if (MyApplication.isActivityVisible()) {
                            SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                            smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                        }

                    }



                }
            }
        };


        smsGeneralReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only error broadcasts whose "phoneNumber" extra equals this device's number show
                // a dialog. Unlike the status dialogs, this one has no visibility check, because
                // the receiver is registered only while the fragment is resumed.
                if (intent.getExtras() != null && intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {


                    ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                    errorParameters.show(getActivity().getFragmentManager(), "errorParameters");



                }
            }
        };

        // Registered here and unregistered in onDestroy, so a result arriving while the screen is
        // paused still closes the spinner and stores the settings.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);

        return view;
    }


    /**
     * After the warning is accepted, one DEFAULT command is queued under a fresh smsID. It then
     * goes through the same confirm dialog, spinner and status receiver as send().
     */
    private void factoryReset() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.do_factory_reset))
                .title(R.string.factory_reset)
                .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {


                        // The message is the language-specific command from Utils.getCommand, then
                        // a space, then the password in gate-opener mode. In any other mode it
                        // keeps the trailing space.
                        String msg = Utils.getCommand("DEFAULT", device.language) + " ";
                        // in mode 3 the password is appended to the command
                        if (device.mode == Define.MODE_GATE_OPENER) {
                            msg += device.password;
                        }

                        smsID = Define.getRandomString(4);
                        sms_type = "default";

                        tmp_messages_queue.add(
                                device.phone_number,
                                msg,
                                smsID
                        );


                        DialogFragment confirm = new ConfirmSMSDialogFragment();
                        confirm.show(getActivity().getFragmentManager(), "confirm");

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();
    }

    /**
     * This copies the switch and text field into device and writes the row back. A receiver calls
     * it only after a matching SENT result.
     */
    private void updateDevice() {
        device.all_enabled = enableAll.isChecked() ? Define.ENABLE : Define.DISABLE;
        device.service_center = serviceCenter.getText().toString();

        DatabaseHelper DB = new DatabaseHelper(getActivity());

        DB.updateDevice_we110(device);
        DB.closeDB();
    }

    /**
     * This rebuilds the batch from scratch: it validates the service center, detects which values
     * differ from the stored device, queues one command each, and asks for confirmation only if
     * anything was queued.
     */
    private void send() {
        Boolean service_center_message = false,
                enable_all_message = false;

        tmp_messages_queue.clear();
        // A new id here means a late result from an earlier batch no longer matches smsID, so it
        // cannot save this form.
        smsID = Define.getRandomString(4);


        // SERVICE CENTER check

        serviceCenter.setError(null);

        // Case by case: text equal to the stored value queues nothing. Empty text with a null
        // stored value also queues nothing. Empty text with a stored value stops with the
        // empty-string error. Any other text must be "+" followed by digits only: "+391234"
        // passes, "391234" fails the first check, "+39 12" fails the digit check, and "+" alone
        // fails because substring(1) is empty and [0-9]+ needs at least one digit.
        if (!serviceCenter.getText().toString().equals(device.service_center)) {
            if (!(serviceCenter.getText().toString().length() == 0 && device.service_center == null)) {
                service_center_message = true;

                if (serviceCenter.getText().toString().length() == 0) {
                    serviceCenter.setError(getString(R.string.emptyStringError));
                    return;
                }

                if ((serviceCenter.getText().toString().length() == 0) || (!serviceCenter.getText().toString().substring(1).matches("[0-9]+")) || (!serviceCenter.getText().toString().substring(0, 1).matches("\\+"))) {
                    serviceCenter.setError(getString(R.string.serviceCenterError));
                    return;
                }
            }
        }


        // ALL ENABLED check
        int enable_all_updated = enableAll.isChecked() ? Define.ENABLE : Define.DISABLE;

        if (device.all_enabled != enable_all_updated)
            enable_all_message = true;




        // The enable-all command is added before the service center command, so it comes first in
        // the batch.
        if (enable_all_message)
            buildEnableAllMessage();

        if (service_center_message)
            buildServiceCenterMessage();



        // With no changes the queue stays empty and nothing is shown, so pressing send just clears
        // it and renews smsID.
        if (tmp_messages_queue.size() > 0) {
            DialogFragment confirm = new ConfirmSMSDialogFragment();
            confirm.show(getActivity().getFragmentManager(), "confirm");
        }

    }


    private void buildEnableAllMessage() {
        // For example, with the switch on and gate-opener mode, this gives the TUTTI command text,
        // " ON ", then the password. Without that mode the message ends in "ON " with a trailing
        // space.
        String message = Utils.getCommand("TUTTI", device.language) + " " + (enableAll.isChecked() ? "ON" : "OFF") + " ";

        if (device.mode == Define.MODE_GATE_OPENER) {
            message += device.password;
        }

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }

    private void buildServiceCenterMessage() {
        // The number is sent as typed, after the format check in send(), between the CENTRO
        // command text and the optional password.
        String message = Utils.getCommand("CENTRO", device.language) + " " + serviceCenter.getText().toString() + " ";

        if (device.mode == Define.MODE_GATE_OPENER) {
            message += device.password;
        }

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }


    /**
     * This dialog reaches the settings fragment through the fragment manager by
     * R.id.settings_fragment instead of holding a reference. It therefore works only while
     * SystemAdvancedFragment sits in that container.
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {
        SystemAdvancedFragment systemAdvancedFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            systemAdvancedFragment = (SystemAdvancedFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);

            // The literal "%S" in the string resource is replaced with the queue size. With both
            // values changed, it shows 2.
            String title = (getString(R.string.send_N_message)).replace("%S", "" + systemAdvancedFragment.tmp_messages_queue.size());

            builder
                    .content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            // The fragment is looked up again at click time rather than relying on
                            // the field set when the dialog was built.
                            systemAdvancedFragment = (SystemAdvancedFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
                            Log.d("TOTAL MESSAGES: ", systemAdvancedFragment.tmp_messages_queue.size() + " " + systemAdvancedFragment.tmp_messages_queue.toString());
                            systemAdvancedFragment.tmp_messages_queue.sendMessages();


                            // The spinner cannot be cancelled by the user. It stays until the
                            // status receiver dismisses it on the next result broadcast.
                            systemAdvancedFragment.spinnerSms = new ProgressDialog(getActivity());
                            systemAdvancedFragment.spinnerSms.setCancelable(false);
                            systemAdvancedFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            systemAdvancedFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            systemAdvancedFragment.spinnerSms.show();
                            // The flag is set only after show(), so the receiver dismisses a
                            // spinner that actually exists.
                            systemAdvancedFragment.spinnerSMSisShow = true;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            systemAdvancedFragment = (SystemAdvancedFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
                            // Cancelling drops the queued messages. Without this, a factory reset
                            // would carry them into its batch, since it adds without clearing.
                            systemAdvancedFragment.tmp_messages_queue.clear();

                        }
                    });

            return builder.show();
        }

    }

    /**
     * This is shown by smsGeneralReceiver when the device's number reports a parameter error.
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
     * This is an error dialog with the noSMSreceived text and the red error icon.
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
     * This is shown by smsStatusReceiver for a matching SENT result, and only while the app's
     * activity is visible.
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
     * This is shown by smsStatusReceiver for a matching NOT_SENT result, again only while visible.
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
        // This pairs with the registration in onCreateView. Results keep arriving while the
        // fragment is paused, and registration stops only when the fragment is destroyed.
        getActivity().unregisterReceiver(smsStatusReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This is a callback contract that takes a single string message.
     */
    public interface OnMenufragListener {

        public void onMenufrag(String message);
    }

    private OnMenufragListener menufragListener;
}
