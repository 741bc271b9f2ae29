/*
 * Walks the user through registering a new SMS-controlled device. A form collects a name and a
 * '+'-prefixed phone number, and the fragment queues a "Versione" SMS. The reply decides whether
 * to go straight to a "Config" SMS or first ask for the user's own number and a password. Each
 * outgoing message goes through a confirm dialog, a static nested DialogFragment that finds this
 * fragment by R.id.add_new_device, sends the queue, shows the shared spinnerSms and starts a
 * 30-second timeout. Four broadcast receivers, registered between onResume and onPause, match
 * replies by phone number or SMS id. newDevice gathers fields across the steps, is inserted
 * unconfigured before the Config SMS, and is then marked configured on the reply or deleted on
 * timeout.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;


public class AddNewDeviceFragment extends Fragment {


    MaterialEditText name;
    MaterialEditText phoneNumber;
    MaterialEditText password;
    MaterialEditText myPhoneNumber;
    ImageView deviceCircle;
    FloatingActionButton send;
    SwitchCompat admin;
    ProgressDialog spinnerSms;
    private OnMenufragListener menufragListener;

    private BroadcastReceiver smsConfigReceiver;
    private BroadcastReceiver smsGeneralReceiver;
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsVersionReceiver;

    /**
     * Filled in across the whole flow: name, phone, color and mode in the first steps, admin and
     * password in the admin step, then id from createDevice and configured/last_update from the
     * config reply.
     */
    Device_we110 newDevice = new Device_we110();

    String color = Define.DEFAULT_COLOR;
    /**
     * True while the spinner waits for the version reply. The version receiver and the timeout
     * both check and clear it, so whichever comes first acts and the other does nothing.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * Plays the same role for the config reply, kept apart from the version flag so each receiver
     * only acts on its own step, though both steps share spinnerSms.
     */
    Boolean spinnerSMSconfigIsShow = false;
    /**
     * False while the name/phone form is showing, true once the admin/password stage is showing;
     * send() and sendConfigMessage branch on it.
     */
    Boolean showAdmin = false;
    /**
     * Four-character random id of the latest queued SMS, compared with SMS_ID in send-result
     * broadcasts; sendConfigMessage reuses it rather than drawing a new one.
     */
    String smsID = "";

    /**
     * Each filter is paired with one receiver in onResume.
     */
    IntentFilter filterVersion = new IntentFilter(Define.ACTION_RECEIVED_SMS_VERSION);
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);

    /* SMS manager */
    private Tmp_messages_queue tmp_messages_queue;

    /**
     * Set in onAttach and cleared in onDetach, so timer callbacks that fire 30 seconds later can
     * tell whether there is still an activity to post UI work to.
     */
    Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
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
     * Sets the floating label fully down when the field is empty and fully up when it holds text.
     */
    private void materialEditTextAnimation(MaterialEditText editText) {
        if (editText.getText().length() == 0) {
            editText.setFloatingLabelFraction(0f);
        } else {
            editText.setFloatingLabelFraction(1f);
        }
    }

    @Override
    public void onResume() {
        // The receivers are assigned in onCreateView, which runs before onResume, so they are
        // non-null here. Registering here and unregistering in onPause means replies that arrive
        // while the fragment is paused are not delivered to it.
        super.onResume();
        // register the receiver
        getActivity().registerReceiver(smsVersionReceiver,filterVersion);
        getActivity().registerReceiver(smsStatusReceiver,filterStatus);
        getActivity().registerReceiver(smsGeneralReceiver,filterGeneral);
        getActivity().registerReceiver(smsConfigReceiver,filterConfig);
    }

    @Override
    public void onPause() {
        // Unregisters the same four receivers registered in onResume; the 30-second timers keep
        // running regardless.
        super.onPause();
        // unregister Receiver
        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsVersionReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
        getActivity().unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
        int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);

        // Every path that opens a confirm dialog first clears this queue and adds one message, so
        // the dialogs report the size after a single add.
        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        View view = inflater.inflate(R.layout.add_new_device_fragment,container,false);
        deviceCircle = (ImageView) view.findViewById(R.id.deviceImage);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // The minimum height is the screen height less 81 dp converted to pixels.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - (int)Utils.convertDpToPixel(81, getActivity().getApplicationContext()));

        phoneNumber = (MaterialEditText) view.findViewById(R.id.phoneNumber);
        Utils.setupMaterialEditText(phoneNumber, getString(R.string.phone_number), baseEditTextColor, primaryEditTextColor);

        name = (MaterialEditText) view.findViewById(R.id.name);
        Utils.setupMaterialEditText(name, getString(R.string.name), baseEditTextColor, primaryEditTextColor);
        password = (MaterialEditText) view.findViewById(R.id.psw);
        Utils.setupMaterialEditText(password, getString(R.string.password), baseEditTextColor, primaryEditTextColor);
        myPhoneNumber = (MaterialEditText) view.findViewById(R.id.my_phone_number);
        Utils.setupMaterialEditText(myPhoneNumber, getString(R.string.my_phone_number), baseEditTextColor, primaryEditTextColor);
        admin = (SwitchCompat) view.findViewById(R.id.admin);

        // Toggling the switch only changes which fields are visible and where the send button
        // sits; nothing is sent.
        admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAdmin();
            }
        });

        send = (FloatingActionButton) view.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // showAdmin is false on a new fragment, so the form starts with name and phone; the else
        // branch covers a view recreated after the admin stage was reached.
        if (!showAdmin) {
            hideAdminAndPasswordFields();
        }
        else {
            showAdminAndPasswordFields();
        }

        // Acts only on a not-sent result whose SMS_ID equals smsID, so reports for earlier
        // messages are ignored. It closes the spinner only when the version-wait flag is set.
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                        // SMS not sent
                        AddNewDeviceFragment.SMSnotSentDialogFragment smsNotSent = new AddNewDeviceFragment.SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                        }
                    }
                }
            }
        };

        // Accepts a reply only from the number in the phone field and only while the version
        // spinner is up, so a reply that arrives after the 30-second timeout is ignored.
        smsVersionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(phoneNumber.getText().toString()) && spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                        // A "G" in the version reply selects mode 3 and asks for admin settings
                        if (intent.getExtras().getString("msg").matches("(?s)(.*)G(.*)")) {
                            newDevice.mode = Define.MODE_GATE_OPENER;
                            showAdminAndPasswordFields();
                        } else {
                            newDevice.mode = Define.MODE_HEATING;
                            sendConfigMessage();
                        }
                    }
                }
            }
        };

        // Unlike the other reply receivers it checks no wait flag, so an error-parameters message
        // from the entered number shows the dialog at any step and leaves the spinner open.
        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(phoneNumber.getText().toString())) {
                        // We received an error parameter message, so we show an AlertDialog
                        AddNewDeviceFragment.ErrorParametersDialogFragment errorParameters = new AddNewDeviceFragment.ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                    }
                }
            }
        };

        // Completes registration, only for the entered number and only while the config spinner is
        // up. Clearing the flag first makes the pending timeout do nothing. The row inserted by
        // createDevice is then updated by id with configured = 1 and the current time, and the
        // device list is opened.
        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(phoneNumber.getText().toString()) && spinnerSMSconfigIsShow) {
                        spinnerSMSconfigIsShow = false;
                        spinnerSms.dismiss();
                        // Now we can update device and save it
                        newDevice.configured = 1;
                        newDevice.last_update = Utils.getNow();
                        DatabaseHelper DB = new DatabaseHelper(getActivity().getApplicationContext());
                        DB.updateDevice_we110(newDevice);
                        DB.closeDB();
                        Intent intent_devices = new Intent(getActivity().getApplicationContext(), DevicesActivity.class);
                        startActivity(intent_devices);
                    }
                }
            }
        };

        return view;
    }

    /**
     * Handles the single send button in two stages chosen by showAdmin. In the first stage it
     * checks name and then phone, stops at the first error, and queues the version query. In the
     * admin stage it either checks and queues the Admin message or, with the switch off, goes
     * straight to the Config message.
     */
    private void send() {
        if (!showAdmin) {
            name.setError(null);
            if (name.getText().toString().length() == 0) {
                name.setError(getString(R.string.emptyStringError));
            } else {
                phoneNumber.setError(null);
                // The phone must be '+' followed by one or more digits. '+39123' passes, '39123'
                // fails the first-character test, and '+' alone fails because substring(1) is
                // empty. The empty check comes first and || short-circuits, so substring never
                // runs on an empty string.
                if (phoneNumber.getText().toString().length() == 0 || !phoneNumber.getText().toString().substring(1).matches("[0-9]+") || !phoneNumber.getText().toString().substring(0, 1).matches("\\+")) {
                    phoneNumber.setError(getString(R.string.phoneNumberError));
                } else {
                    newDevice.name = name.getText().toString();
                    newDevice.phone_number = phoneNumber.getText().toString();
                    newDevice.color = color;

                    // A new id for each first-stage send, which smsStatusReceiver compares
                    // against.
                    smsID = Define.getRandomString(4);

                    // add message to queue
                    tmp_messages_queue.clear();
                    // The reply to this text is handled by smsVersionReceiver; nothing is sent
                    // until the user presses OK in the dialog.
                    tmp_messages_queue.add(phoneNumber.getText().toString(), "Versione", smsID);

                    AddNewDeviceFragment.ConfirmMessagesSendingDialogFragment confirm = new AddNewDeviceFragment.ConfirmMessagesSendingDialogFragment();
                    confirm.show(getActivity().getFragmentManager(),"confirm");

                }
            }
        }
        else {
            if (admin.isChecked()) {
                password.setError(null);
                if (password.getText().toString().length() == 0) {
                    password.setError(getString(R.string.emptyStringError));
                } else {
                    myPhoneNumber.setError(null);
                    // Uses the same '+' and digits rule as the device phone number.
                    if (myPhoneNumber.getText().toString().length() == 0 || !myPhoneNumber.getText().toString().substring(1).matches("[0-9]+") || !myPhoneNumber.getText().toString().substring(0, 1).matches("\\+")) {
                        myPhoneNumber.setError(getString(R.string.phoneNumberError));
                    } else {
                        // These values sit on newDevice for now and reach the database only when
                        // createDevice runs from the config confirm.
                        newDevice.admin = 1;
                        newDevice.password = password.getText().toString();
                        newDevice.color = color;

                        smsID = Define.getRandomString(4);
                        tmp_messages_queue.clear();
                        // The text carries the user's own number and the password, separated by
                        // single spaces, e.g. "Admin +39123 secret". It is addressed to
                        // phoneNumber, which is hidden at this stage but still holds the device
                        // number.
                        tmp_messages_queue.add(phoneNumber.getText().toString(), "Admin " + myPhoneNumber.getText().toString() + " " + password.getText().toString(), smsID);
                        AddNewDeviceFragment.ConfirmSMSadminDialogFragment confirm = new AddNewDeviceFragment.ConfirmSMSadminDialogFragment();
                        confirm.show(getActivity().getFragmentManager(), "confirmAdmin");
                    }
                }
            } else {
               // With the switch off, no password or own number is checked before the Config
               // message is built.
               sendConfigMessage();
            }
        }
    }

    /**
     * Switches the form to its second stage. The admin switch is re-anchored under the device
     * image because name and phone take no space once gone, and setAdmin then sets the
     * password/number visibility and the send button's anchor from the switch state.
     */
    private void showAdminAndPasswordFields() {
        showAdmin = true;
        name.setVisibility(View.GONE);
        phoneNumber.setVisibility(View.GONE);

        RelativeLayout.LayoutParams adminParams = (RelativeLayout.LayoutParams)admin.getLayoutParams();
        adminParams.addRule(RelativeLayout.BELOW, R.id.deviceImage);
        admin.setVisibility(View.VISIBLE);

        setAdmin();
    }

    /**
     * Returns to the first stage and anchors both the switch and the send button under the name
     * field.
     */
    private void hideAdminAndPasswordFields() {
        showAdmin = false;
        name.setVisibility(View.VISIBLE);
        phoneNumber.setVisibility(View.VISIBLE);

        password.setVisibility(View.GONE);
        admin.setVisibility(View.GONE);
        myPhoneNumber.setVisibility(View.GONE);

        RelativeLayout.LayoutParams adminParams = (RelativeLayout.LayoutParams)admin.getLayoutParams();
        adminParams.addRule(RelativeLayout.BELOW, R.id.name);

        RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams)send.getLayoutParams();
        sendParams.addRule(RelativeLayout.BELOW, R.id.name);
    }

    /**
     * Keeps the send button just below the last visible control: below my_phone_number when admin
     * is on, below the switch otherwise.
     */
    private void setAdmin() {
        if (admin.isChecked()) {
            password.setVisibility(View.VISIBLE);
            myPhoneNumber.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams)send.getLayoutParams();
            sendParams.addRule(RelativeLayout.BELOW, R.id.my_phone_number);

        }
        else {
            password.setVisibility(View.GONE);
            myPhoneNumber.setVisibility(View.GONE);

            RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams)send.getLayoutParams();
            sendParams.addRule(RelativeLayout.BELOW, R.id.admin);
        }
    }

    /*
    * We have to send config message
    * */
    private void sendConfigMessage() {
        // Built from the current field text on every call, so a retry picks up any edits. The own
        // number and password are appended whenever showAdmin is true, regardless of the switch.
        String message = "Config";
        if (showAdmin) {
            message = message + " " + myPhoneNumber.getText().toString() + " " + password.getText().toString();
        }

        // add message to queue
        tmp_messages_queue.clear();
        // Reuses the current smsID, so a not-sent report for the Config message is still matched
        // by smsStatusReceiver.
        tmp_messages_queue.add(phoneNumber.getText().toString(), message, smsID);

        AddNewDeviceFragment.ConfirmSMSconfigDialogFragment confirm = new AddNewDeviceFragment.ConfirmSMSconfigDialogFragment();
        confirm.show(getActivity().getFragmentManager(),"confirmConfig");
    }

    /**
     * Inserts newDevice with configured = 0 and keeps the returned row id, cast from long to int,
     * in newDevice.id. Both the config receiver's update and deleteDevice rely on that id, so the
     * config confirm calls this before starting its timer.
     */
    private void createDevice() {
        Log.d(getActivity().getLocalClassName(), "Create device");

        newDevice.configured = 0;

        DatabaseHelper DB = new DatabaseHelper(getActivity());
        newDevice.id = (int)DB.createDevice_we110(newDevice);
        Log.d("Device id = ", " " + newDevice.id);
        DB.closeDB();
    }

    /*
    The added device is deleted only if its configuration was not completed
    */
    private void deleteDevice() {
        Log.d("Delete device id" , "" + newDevice.configured);
        // configured becomes 1 only in the config receiver, so a device that finished setup is
        // kept.
        if (newDevice.configured == 0) {
            Log.d(getActivity().getLocalClassName(), "Delete device " + newDevice.id);
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            DB.deleteDevice_we110(newDevice.id);
            DB.closeDB();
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

    public interface OnMenufragListener {
        void onMenufrag(String parameters);
    }

    /**
     * Confirms the Versione query. As a static class it holds no reference to the outer fragment
     * and looks the host up by R.id.add_new_device each time, which requires this fragment to be
     * added under that id.
     */
    public static class ConfirmMessagesSendingDialogFragment extends DialogFragment {
        AddNewDeviceFragment addNewDeviceFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);


            // The %S placeholder gets the queue size, e.g. 1 after send() has queued its single
            // message.
            String title = getString(R.string.send_N_message).replace("%S", "" + addNewDeviceFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            Log.d("TOTAL MESSAGES: ", addNewDeviceFragment.tmp_messages_queue.size() + " " + addNewDeviceFragment.tmp_messages_queue.toString());
                            addNewDeviceFragment.tmp_messages_queue.sendMessages();

                            // The spinner cannot be cancelled by the user, so it closes only
                            // through a reply, a not-sent report or the timeout below.
                            addNewDeviceFragment.spinnerSms = new ProgressDialog(getActivity());
                            addNewDeviceFragment.spinnerSms.setCancelable(false);
                            addNewDeviceFragment.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            addNewDeviceFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            addNewDeviceFragment.spinnerSms.show();
                            addNewDeviceFragment.spinnerSMSisShow = true;
                            // java.util.Timer runs the task on its own thread after 30000 ms, so
                            // the UI work is posted with runOnUiThread; a null mActivity means the
                            // fragment has detached and nothing is done.
                            new java.util.Timer().schedule(
                                    new java.util.TimerTask() {
                                        @Override
                                        public void run() {
                                            // If we want to do an action on ui thread
                                            if (addNewDeviceFragment.mActivity != null) {
                                                addNewDeviceFragment.mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The flag is still true only if no version reply
                                                        // came within the 30 seconds. The spinner is closed
                                                        // either way, but the timeout dialog appears only
                                                        // while MyApplication reports the activity visible.
                                                        if (addNewDeviceFragment.spinnerSMSisShow) {
                                                            addNewDeviceFragment.spinnerSms.dismiss();
                                                            addNewDeviceFragment.spinnerSMSisShow = false;
                                                            if (MyApplication.isActivityVisible()) {
                                                                AddNewDeviceFragment.TimeOutDialogFragment timeout = new AddNewDeviceFragment.TimeOutDialogFragment();
                                                                timeout.show(addNewDeviceFragment.mActivity.getFragmentManager(), "timeout");
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, 30000L
                            );
                        }
                        @Override public void onNegative(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            // Cancel only empties the queue; the form stays on its current stage.
                            addNewDeviceFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * Confirms the Admin message. On OK it sends the message and at once moves on to the Config
     * step without waiting for any reply, so the user sees a second confirm dialog.
     */
    public static class ConfirmSMSadminDialogFragment extends DialogFragment {
        AddNewDeviceFragment addNewDeviceFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);

            String title = getString(R.string.send_N_message).replace("%S", "" + addNewDeviceFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);

                            Log.d("TOTAL MESSAGES: ", addNewDeviceFragment.tmp_messages_queue.size() + " " + addNewDeviceFragment.tmp_messages_queue.toString());
                            addNewDeviceFragment.tmp_messages_queue.sendMessages();
                            // sendConfigMessage replaces the queue contents, so this call comes
                            // after sendMessages.
                            addNewDeviceFragment.sendConfigMessage();
                        }
                        @Override public void onNegative(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            addNewDeviceFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * Confirms the Config message. On OK it sends the message, inserts the unconfigured device,
     * and starts the timeout that removes the device again if no config reply arrives.
     */
    public static class ConfirmSMSconfigDialogFragment extends DialogFragment {
        AddNewDeviceFragment addNewDeviceFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);

            String title = getString(R.string.send_N_message).replace("%S", "" + addNewDeviceFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);

                            Log.d("TOTAL MESSAGES: ", addNewDeviceFragment.tmp_messages_queue.size() + " " + addNewDeviceFragment.tmp_messages_queue.toString());
                            addNewDeviceFragment.tmp_messages_queue.sendMessages();

                            addNewDeviceFragment.spinnerSms = new ProgressDialog(getActivity());
                            addNewDeviceFragment.spinnerSms.setCancelable(false);
                            addNewDeviceFragment.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            addNewDeviceFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            addNewDeviceFragment.spinnerSms.show();
                            addNewDeviceFragment.spinnerSMSconfigIsShow = true;

                            // Let's create device and if we don't receive sms, we delete device, if it wasn't configured
                            addNewDeviceFragment.createDevice();

                            // If no config reply arrives within 30 seconds, the spinner closes, a
                            // retry dialog is offered when the activity is visible, and the
                            // unconfigured row is deleted; a retry later inserts a new row through
                            // createDevice.
                            new java.util.Timer().schedule(
                                    new java.util.TimerTask() {
                                        @Override
                                        public void run() {
                                            // If we want to do an action on ui thread
                                            if (addNewDeviceFragment.mActivity != null) {
                                                addNewDeviceFragment.mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (addNewDeviceFragment.spinnerSMSconfigIsShow) {
                                                            addNewDeviceFragment.spinnerSms.dismiss();
                                                            addNewDeviceFragment.spinnerSMSconfigIsShow = false;
                                                            if (MyApplication.isActivityVisible()) {
                                                                AddNewDeviceFragment.RetryConfigDialogFragment timeout = new AddNewDeviceFragment.RetryConfigDialogFragment();
                                                                timeout.show(addNewDeviceFragment.mActivity.getFragmentManager(),"timeout");
                                                            }
                                                            // Runs whether or not the retry dialog was shown.
                                                            addNewDeviceFragment.deleteDevice();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, 30000L
                            );
                        }
                        @Override public void onNegative(MaterialDialog dialog) {
                            addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            // Cancelling here leaves no database row, because createDevice runs
                            // only on OK.
                            addNewDeviceFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * A plain error notice for the version step's timeout, with no retry option.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .theme(Theme.LIGHT)
                    .positiveText(R.string.ok);

            return timeout.show();
        }
    }

    /**
     * Offered after the config timeout. Retry rebuilds and re-confirms the Config message; Cancel
     * empties the queue.
     */
    public static class RetryConfigDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.retry)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            AddNewDeviceFragment addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            addNewDeviceFragment.sendConfigMessage();
                        }
                        @Override public void onNegative(MaterialDialog dialog) {
                            AddNewDeviceFragment addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);
                            addNewDeviceFragment.tmp_messages_queue.clear();
                        }
                    });

            return timeout.show();
        }
    }

    /**
     * Shown by smsStatusReceiver when the current message is reported as not sent.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .theme(Theme.LIGHT)
                    .positiveText(R.string.ok);

            return notSent.show();
        }
    }

    public static class ErrorParametersDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Finds the host fragment the same way the confirm dialogs do, in order to read the
            // name field.
            AddNewDeviceFragment addNewDeviceFragment = (AddNewDeviceFragment) getFragmentManager().findFragmentById(R.id.add_new_device);

            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(addNewDeviceFragment.name.getText().toString())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);

            return error.show();
        }
    }
}
