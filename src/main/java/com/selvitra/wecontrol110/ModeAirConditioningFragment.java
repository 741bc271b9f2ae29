/*
 * Shows one stored device's cooling state, lets the user change its thermostat on/off, threshold
 * and antifreeze setting, and sends the changes to the device as SMS commands. onCreateView loads
 * the device by the activity's "device_id" extra, fills the views and builds three broadcast
 * receivers, which onResume registers and onPause unregisters. Pressing send queues up to two
 * messages in tmp_messages_queue, keeps their random IDs in smsID and antifreezeID, and shows
 * ConfirmSMSDialogFragment, whose OK button sends the queue and raises a spinner. The status
 * receiver matches sent-results against those IDs and saves settings only for messages reported as
 * sent, while the other receivers react to replies from the device's phone number. The nested
 * dialog fragments reach this fragment through the fragment manager to read, send or clear the
 * queue.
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
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;

public class ModeAirConditioningFragment extends Fragment {
    private OnMenufragListener menufragListener;
    /**
     * Created in onCreateView and registered only between onResume and onPause, so broadcasts
     * arriving while the fragment is paused are not handled here.
     */
    private BroadcastReceiver smsStatusReceiver,smsGeneralReceiver, smsConfigReceiver;

    TextView temperature;
    SwitchCompat thermostat;
    TextView threshold_value;
    SwitchCompat antifreeze;
    ImageView heatingFlame;
    ImageView deviceCircle;

    SeekBar threshold;
    FloatingActionButton send;

    Activity mActivity;
    /**
     * Starts as an empty device and is replaced from the database in onCreateView when the
     * activity has an intent; send() compares the switches and seek bar against this copy to
     * decide what changed.
     */
    Device_we110 device = new Device_we110();
    ProgressDialog spinnerSms;

    String color=Define.DEFAULT_COLOR;
    /**
     * True while the non-cancelable sending spinner is up; set by ConfirmSMSDialogFragment's OK
     * button and cleared by whichever receiver dismisses the spinner, so each receiver dismisses
     * it only if it is still marked as shown.
     */
    Boolean spinnerSMSisShow=false;
    private Tmp_messages_queue tmp_messages_queue;
    /**
     * ID of the last message queued by send(); when both messages are built it holds the
     * thermostat message's ID, and when only antifreeze is built it equals antifreezeID.
     */
    String smsID = "";
    /**
     * ID of the antifreeze message, kept apart from smsID so its sent-result can be stored on its
     * own before the thermostat message's result arrives.
     */
    String antifreezeID = "";

    // We use different broadcast for filter more easy.
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);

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
    public void onResume(){
        // The receivers are built in onCreateView, which runs before onResume, so they are set by
        // the time they are registered here.
        super.onResume();

        // register generic receiver
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
        getActivity().registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onPause(){
        // Each register in onResume is matched by an unregister here; unregistering a receiver
        // that is not registered throws IllegalArgumentException, so the two methods must stay
        // paired.
        super.onPause();

        // unregister generic receiver
        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
        getActivity().unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get the information about selected device
        Intent intent = getActivity().getIntent();
        // The device_id extra is read through getExtras() and looked up in the database; the
        // loaded Device_we110 drives every view set up below.
        if (intent != null) {
            // get current device
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

        // Get colors
        int color_drawer_CaldoFreddoSelected = getResources().getColor(R.color.material_blue_grey_700);
        int color_drawer_CaldoFreddoUNselected = getResources().getColor(R.color.material_blue_200);

        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        View v = inflater.inflate(R.layout.mode_air_conditioning_fragment, container, false);

        // Device Color
        deviceCircle = (ImageView) v.findViewById(R.id.deviceImage);
        // Color.parseColor throws IllegalArgumentException when the stored string is not in a
        // format it accepts, such as #RRGGBB.
        int deviceColor = Color.parseColor(device.color);
        StateListDrawable stateListDrawable = (StateListDrawable)deviceCircle.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        // The background is a StateListDrawable; child 2 of its constant state is the
        // GradientDrawable recolored here, so the selector must keep a GradientDrawable at that
        // index or the cast fails.
        GradientDrawable normalItem = (GradientDrawable)drawableContainerState.getChildren()[2];
        normalItem.setColor(deviceColor);

        // adjust the height of layout, to padding the gray background in full screen
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.relativeLayout);

        // Minimum height is the screen height less 81 dp; for example, on a 1920 px screen where
        // 81 dp comes to 243 px, the layout is at least 1677 px tall.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager())
                -(int) Utils.convertDpToPixel(81, getActivity().getApplicationContext()));

        // if the digital output is on, show the active snow icon
        heatingFlame = (ImageView) v.findViewById(R.id.heating);
        // The active snow icon marks the digital output as Define.ON; any other value shows the
        // inactive icon.
        if (device.digital_output==Define.ON)
            heatingFlame.setImageResource(R.drawable.ic_snow_on_24dp);
        else
            heatingFlame.setImageResource(R.drawable.ic_snow);

        // Same recoloring as the device circle, applied to this icon's selector background.
        stateListDrawable = (StateListDrawable)heatingFlame.getBackground();
        drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        normalItem = (GradientDrawable)drawableContainerState.getChildren()[2];
        normalItem.setColor(deviceColor);


        // device temperature
        temperature = (TextView) v.findViewById(R.id.temperature);
        temperature.setText(device.analog_input+"°C");

        // Thermostat is enabled?
        thermostat = (SwitchCompat) v.findViewById(R.id.thermostat);
        // The switches mirror the stored flags; send() and updateDevice() map them back to
        // Define.ENABLE or Define.DISABLE.
        thermostat.setChecked(device.thermostat == Define.ENABLE);

        // Antifreeze is enabled?
        antifreeze = (SwitchCompat) v.findViewById(R.id.antifreeze);
        antifreeze.setChecked(device.antifreeze_enable == Define.ENABLE);

        // Device threshold
        threshold_value = (TextView) v.findViewById(R.id.thresholdValue);
        threshold_value.setText(device.threshold+"°C");
        threshold = (SeekBar) v.findViewById(R.id.threshold);
        // The seek bar runs in the converted value scale, not in degrees: its maximum is the value
        // for 60 °C and its progress the value for the stored threshold, and the label and send()
        // convert back with thermostatValue2Celsius.
        threshold.setMax(Utils.thermostatCelsius2Value(60));
        threshold.setProgress(Utils.thermostatCelsius2Value(device.threshold));

        // Both switch listeners do nothing, so toggling a switch only takes effect through send().
        thermostat.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        antifreeze.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });



        threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; the device fields change only after a
                // sent-result reaches updateDevice().
                threshold_value.setText(Utils.thermostatValue2Celsius(progress)+"°C");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        send = (FloatingActionButton) v.findViewById(R.id.send);

        // change the FAB icon point position
        RelativeLayout.LayoutParams layoutParamsSend = (RelativeLayout.LayoutParams)send.getLayoutParams();
        // Anchors the FAB below the antifreeze switch by adding a BELOW rule to its RelativeLayout
        // params.
        layoutParamsSend.addRule(RelativeLayout.BELOW, antifreeze.getId());

        // onclick send
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                send();

            }
        });


        // Receiver to handle the result of the SMS sending
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts without extras are ignored; any result with extras dismisses a shown
                // spinner before its ID is checked.
                if (intent.getExtras() != null) {

                    // remove spinning dialog
                    if (spinnerSMSisShow) {
                        // hide the spinner
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }

                    /**
                     * Check if sent SMS is received from this fragment.
                     * If SMS is sent correctly, update the status of device.
                     * If SMS is not sent correctly, tell the user.
                     */
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)
                            && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {

                        // smsID is tested first: when only antifreeze changed, smsID equals
                        // antifreezeID, so this branch wins and all three settings are stored;
                        // when both messages were queued, the antifreeze result falls through to
                        // the next branch.
                        SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                        smsSent.show(getActivity().getFragmentManager(), "smsSent");

                        // Copies the current switch and seek bar state into the device and saves
                        // it to the database.
                        updateDevice();

                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)
                            && intent.getExtras().getString(Define.SMS_ID).equals(antifreezeID)) {

                        // the antifreeze SMS goes first: store it, the thermostat SMS may still fail
                        device.antifreeze_enable = antifreeze.isChecked() ? Define.ENABLE : Define.DISABLE;
                        // Saves only the antifreeze flag, so if the thermostat message then fails,
                        // the stored threshold and thermostat keep their old values.
                        DatabaseHelper DB = new DatabaseHelper(getActivity());
                        DB.updateDevice_we110(device);
                        DB.closeDB();

                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT)
                            && (intent.getExtras().getString(Define.SMS_ID).equals(smsID) || intent.getExtras().getString(Define.SMS_ID).equals(antifreezeID))) {

                        // A failure of either message shows the error and stores nothing for that
                        // message.
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");

                    }

                }


            }
        };

        // Receiver to handle parameter errors reported by the device
        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only broadcasts whose phoneNumber extra matches this device show the error
                // dialog.
                if (intent.getExtras()!=null && intent.getExtras().getString("phoneNumber").equals(device.phone_number)){

                    ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                    errorParameters.show(getActivity().getFragmentManager(),"errorParameters");

                }


            }
        };

        // Receiver to go back to the device list when a new config is received
        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Acts only while the spinner is up, so a config reply is followed only after this
                // fragment sent messages through the confirm dialog.
                if (intent.getExtras() != null && intent.getExtras().getString("phoneNumber").equals(device.phone_number) &&  spinnerSMSisShow) {

                    // hide the spinner
                    spinnerSMSisShow = false;
                    spinnerSms.dismiss();

                    // update the last update for this device
                    device.last_update = Utils.getNow();

                    // go to the main activity
                    Intent intent_devices = new Intent(getActivity().getApplicationContext(), DevicesActivity.class);
                    // Leaves for DevicesActivity after the flag and spinner were cleared;
                    // last_update above is set on this fragment's device object.
                    startActivity(intent_devices);


                }

            }
        };

        return v;
    }

    private void send() {
        Boolean thermostat_message = false;
        Boolean antifreeze_message = false;

        // Clearing first drops messages left from an earlier send, so the queue holds only what
        // this call builds. Example: stored threshold 20 with thermostat enabled, user drags to 22
        // and leaves the switches alone: only the thermostat message is queued.
        tmp_messages_queue.clear();

        // check which parameters were edited
        if ((device.threshold != Utils.thermostatValue2Celsius(threshold.getProgress())
                || (thermostat.isChecked() ? Define.ENABLE : Define.DISABLE) != device.thermostat))
            thermostat_message = true;

        // Antifreeze is compared on its own, so flipping only that switch queues a single message.
        if (device.antifreeze_enable != (antifreeze.isChecked() ? Define.ENABLE : Define.DISABLE))
            antifreeze_message = true;

        // build the messages
        if (antifreeze_message)
            buildAntifreezeMessage();
        // Antifreeze is built first, so it sits first in the queue, and buildThermostatMessage()
        // then overwrites smsID while antifreezeID keeps the first ID.
        if (thermostat_message)
            buildThermostatMessage();


        // check if user want to edit some parameters and ask confirm
        // if no parameters are edited anything happen
        if (tmp_messages_queue.size() > 0) {
            // With an empty queue nothing is shown; otherwise the dialog reads the queue size for
            // its text and sends on OK.
            ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
            confirm.show(getActivity().getFragmentManager(), "confirm");
        }
    }

    private void buildAntifreezeMessage() {
        // The message is the GELO command for the device's language, a space, and ON or OFF from
        // the antifreeze switch.
        String message = Utils.getCommand("GELO", device.language) + " ";

        // generate randomly SMSid
        smsID = Define.getRandomString(4);
        // Both IDs are set here; smsID stays equal to antifreezeID unless a thermostat message
        // follows.
        antifreezeID = smsID;


        if (antifreeze.isChecked())
            message += "ON";
        else
            message += "OFF";

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }

    private void buildThermostatMessage() {
        // The message starts with a space, then ON or OFF and a space, then the degrees converted
        // from the seek bar, so an enabled thermostat yields " ON " followed by the threshold.
        String message = " ";

        // generate randomly SMSid
        smsID = Define.getRandomString(4);

        if (thermostat.isChecked())
            message += "ON ";
        else
            message += "OFF ";

        message += Utils.thermostatValue2Celsius(threshold.getProgress());

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }

    private void updateDevice() {
        // Called on a sent-result for smsID; it reads the views at that moment rather than the
        // queued message text.
        device.threshold = Utils.thermostatValue2Celsius(threshold.getProgress());
        device.thermostat = thermostat.isChecked() ? Define.ENABLE : Define.DISABLE;
        device.antifreeze_enable = antifreeze.isChecked() ? Define.ENABLE : Define.DISABLE;

        // update the device to the database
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

    /**
     * Callback type of the menufragListener field, taking a menu string.
     */
    public interface OnMenufragListener {
        void onMenufrag(final String menu);
    }

    /**
     * Shown by smsGeneralReceiver when a parameter-error broadcast arrives for this device; a
     * single OK closes it.
     */
    public static class ErrorParametersDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);

            // The builder shows the dialog itself, and the same instance is returned to
            // DialogFragment.
            MaterialDialog mDialog = mBuilder.show();


            return mDialog;
        }



    }

    /**
     * Confirms sending for the ModeAirConditioningFragment found under R.id.mode_heating_fragment,
     * reading, sending or clearing its queue.
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {
        ModeAirConditioningFragment modeAirConditioningFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity());
            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);

            // The %S placeholder in the string resource is replaced with the queue size, for
            // example 2 when both antifreeze and thermostat changed.
            String title = getString(R.string.send_N_message).replace("%S", "" + modeAirConditioningFragment.tmp_messages_queue.size());
            mBuilder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The fragment is looked up again at click time instead of reusing the
                            // one found when the dialog was built.
                            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeAirConditioningFragment.tmp_messages_queue.size() + " " + modeAirConditioningFragment.tmp_messages_queue.toString());
                            modeAirConditioningFragment.tmp_messages_queue.sendMessages();

                            // spin a progress bar
                            modeAirConditioningFragment.spinnerSms = new ProgressDialog(getActivity());
                            modeAirConditioningFragment.spinnerSms.setCancelable(false);
                            modeAirConditioningFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            modeAirConditioningFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            modeAirConditioningFragment.spinnerSms.show();
                            // Set after show() so the receivers know there is a spinner to
                            // dismiss; the spinner is not cancelable, so only they close it.
                            modeAirConditioningFragment.spinnerSMSisShow = true;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // clear temp struct
                            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            // Cancel empties the queue, so nothing is sent and the stored device
                            // stays as it was.
                            modeAirConditioningFragment.tmp_messages_queue.clear();
                        }
                    });

            MaterialDialog mDialog = mBuilder.show();

            return mDialog;
        }
    }

    /**
     * Same confirmation as ConfirmSMSDialogFragment, but OK sends without a spinner and does not
     * set spinnerSMSisShow.
     */
    public static class ConfirmSMSadminDialogFragment extends DialogFragment {
        ModeAirConditioningFragment modeAirConditioningFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity());
            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);

            String title = getString(R.string.send_N_message).replace("%S", "" + modeAirConditioningFragment.tmp_messages_queue.size());
            mBuilder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeAirConditioningFragment.tmp_messages_queue.size() + " " + modeAirConditioningFragment.tmp_messages_queue.toString());
                            modeAirConditioningFragment.tmp_messages_queue.sendMessages();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // clear temp struct
                            modeAirConditioningFragment = (ModeAirConditioningFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeAirConditioningFragment.tmp_messages_queue.clear();
                        }
                    });

            MaterialDialog mDialog = mBuilder.show();

            return mDialog;
        }
    }

    // Show a dialog if SMS is sent successfully
    public static class SMSsentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);

            MaterialDialog mDialog = mBuilder.show();


            return mDialog;
        }


    }

    /**
     * Shown when either queued message is reported as not sent.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            MaterialDialog mDialog = mBuilder.show();


            return mDialog;
        }
    }

    /**
     * Reports that no SMS reply arrived and offers retry or cancel; cancel clears the host
     * fragment's queue.
     */
    public static class RetryConfigDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.retry)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            ModeAirConditioningFragment fragment = (ModeAirConditioningFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            ModeAirConditioningFragment modeAirConditioningFragment = (ModeAirConditioningFragment)getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeAirConditioningFragment.tmp_messages_queue.clear();
                        }
                    });

            MaterialDialog mDialog = mBuilder.show();

            return mDialog;
        }
    }

    /**
     * Same no-reply message as RetryConfigDialogFragment, with only an OK button and no effect on
     * the queue.
     */
    public static class TimeOutDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);


            MaterialDialog mDialog = mBuilder.show();

            return mDialog;
        }
    }
}
