/*
 * Loads one device record by the "device_id" intent extra, shows its temperature, output state,
 * thermostat and antifreeze switches and threshold slider, and turns the user's changes into SMS
 * commands. send() compares the controls with the stored device, queues up to two messages, each
 * tagged with a random 4-character ID, and opens ConfirmSMSDialogFragment; on OK the queue is sent
 * and a non-cancelable spinner appears. Three broadcast receivers, active between onResume and
 * onPause, match send results by ID, store the new settings and show result dialogs. The nested
 * dialog fragments reach this fragment's queue and spinner through
 * findFragmentById(R.id.mode_heating_fragment), so that id must resolve to this instance.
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
import android.content.res.Resources;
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

/**
 * Keeps the loaded device, the controls and the SMS bookkeeping (queue, spinner, message IDs) that
 * the receivers and nested dialogs read and write.
 */
public class ModeHeatingFragment extends Fragment {
    private OnMenufragListener menufragListener;
    Activity mActivity;
    /**
     * Replaced in onCreateView by the database record when the activity has an intent; the empty
     * instance is used only otherwise.
     */
    Device_we110 device = new Device_we110();
    String color = Define.DEFAULT_COLOR;
    SwitchCompat antifreeze, thermostat;
    SeekBar threshold;
    TextView threshold_value, temperature;
    ImageView deviceCircle;
    ImageView heatingFlame;
    FloatingActionButton send;
    /**
     * Created and shown by ConfirmSMSDialogFragment on OK, then dismissed by the status or config
     * receiver.
     */
    ProgressDialog spinnerSms;
    /**
     * Guards every dismiss, so only the first matching broadcast closes the spinner and later ones
     * skip it.
     */
    Boolean spinnerSMSisShow  = false;
    /**
     * ID of the most recently queued message; when both messages are queued it ends up holding the
     * thermostat message's ID.
     */
    String smsID = "";
    /**
     * ID of the antifreeze message, equal to smsID when only that message is queued; it keeps its
     * value until the next antifreeze message is built.
     */
    String antifreezeID = "";
    private Tmp_messages_queue tmp_messages_queue;
    /**
     * Created in onCreateView, which runs before onResume, so the registrations in onResume never
     * see a null receiver.
     */
    private BroadcastReceiver smsStatusReceiver, smsGeneralReceiver, smsConfigReceiver;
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
    public void onResume() {
        super.onResume();
        // Each receiver is registered with its own filter here and removed in onPause, so
        // broadcasts sent while the fragment is paused are never seen by it.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus );
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral );
        getActivity().registerReceiver(smsConfigReceiver, filterConfig );
    }
    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume exactly, because each receiver is registered once per resume and
        // unregisterReceiver expects a registered receiver.
        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
        getActivity().unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        // The intent null check guards the lookup, but the extras are read again from a fresh
        // getIntent() call and must carry "device_id".
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            this.device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

        Resources res = getResources();
        int colorDeviceDisabled = res.getColor(R.color.material_blue_grey_700);
        int colorDeviceEnabled= res.getColor(R.color.material_blue_200);

        // A new queue per created view; send() and the dialogs clear it, so it never holds
        // messages from an earlier confirmation.
        tmp_messages_queue = new Tmp_messages_queue(getActivity());
        // Create view from XML
        View v = inflater.inflate(R.layout.mode_heating_fragment, container, false);


        //---------------------------------------------------------------------- Image to be customized
        deviceCircle = (ImageView) v.findViewById(R.id.deviceImage);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for any other string, so device.color must hold one.
        int deviceColor = Color.parseColor(device.color);
        StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        // The background must be a StateListDrawable whose third state child is a
        // GradientDrawable; only that child is recoloured, so the index depends on the item order
        // in the drawable resource.
        GradientDrawable normalShape = (GradientDrawable) dcs.getChildren()[2];
        normalShape.setColor(deviceColor);

        // Height relative layout
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.relativeLayout);
        // The layout is at least the screen height minus a fixed 81 converted through
        // Utils.convertDpToPixel, letting the content fill the screen below that offset.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - (int)Utils.convertDpToPixel(81, getActivity().getApplicationContext()));

        //---------------------------------------------------------------------- Image heating on/off
        heatingFlame = (ImageView) v.findViewById(R.id.heating);
        // Only Define.ON shows the lit flame; every other output value shows the off icon.
        if (device.digital_output == Define.ON) {
            heatingFlame.setImageResource(R.drawable.ic_flame_on);
        } else {
            heatingFlame.setImageResource(R.drawable.ic_flame_off);
        }
        StateListDrawable flameStateListDrawable = (StateListDrawable) heatingFlame.getBackground();
        DrawableContainer.DrawableContainerState flameDcs = (DrawableContainer.DrawableContainerState) flameStateListDrawable.getConstantState();
        // Same index-2 child lookup as for the device circle, so the flame background gets the
        // same colour as the device.
        GradientDrawable flameNormalShape = (GradientDrawable) flameDcs.getChildren()[2];
        flameNormalShape.setColor(deviceColor);

        //---------------------------------------------------------------------- Show device temperature
        temperature = (TextView) v.findViewById(R.id.temperature);
        // The stored analog input is shown as-is with a degree-Celsius suffix; no conversion is
        // applied.
        temperature.setText(device.analog_input + "\u00b0C");

        //---------------------------------------------------------------------- Thermostat
        thermostat = (SwitchCompat) v.findViewById(R.id.thermostat);
        // Checked only when the stored value equals Define.ENABLE; any other value leaves the
        // switch off.
        thermostat.setChecked(device.thermostat == Define.ENABLE);

        antifreeze = (SwitchCompat) v.findViewById(R.id.antifreeze);
        antifreeze.setChecked(device.antifreeze_enable == Define.ENABLE);

        threshold_value = (TextView) v.findViewById(R.id.thresholdValue);
        // Set straight from the stored Celsius value, because the slider listener is attached
        // after setProgress and so does not fill the label at start.
        threshold_value.setText(device.threshold + "\u00b0C");

        threshold = (SeekBar) v.findViewById(R.id.threshold);
        // The slider works in Utils' thermostat units, not Celsius: its maximum is the unit value
        // for 60 °C, and every read converts back with thermostatValue2Celsius.
        threshold.setMax(Utils.thermostatCelsius2Value(60));
        threshold.setProgress(Utils.thermostatCelsius2Value(device.threshold));

        thermostat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
            }
        });

        antifreeze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
            }
        });

        threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and programmatic changes alike, keeping the label in
                // Celsius while the progress stays in thermostat units.
                threshold_value.setText(Utils.thermostatValue2Celsius(progress) + "\u00b0C");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        //---------------------------------------------------------------------- Floating button
        send = (FloatingActionButton) v.findViewById(R.id.send);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) send.getLayoutParams();
        // Changes the button's existing layout params before the first layout pass, placing it
        // under the antifreeze switch.
        lp.addRule(RelativeLayout.BELOW, R.id.antifreeze);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        //---------------------------------------------------------------------- If sms sent show alertdialog
        this.smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without extras are ignored entirely.
                if (intent.getExtras() != null) {
                    // Any result with extras closes the spinner, even one whose ID matches neither
                    // message; with two queued messages the first result therefore closes it
                    // before the second arrives.
                    if (spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                    // A sent result for smsID stores all three controls through updateDevice; when
                    // only antifreeze changed, smsID equals antifreezeID, so this branch wins and
                    // the antifreeze branch below is never reached.
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && (intent.getExtras().getString(Define.SMS_ID).equals(smsID))) {
                        SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                        smsSent.show(getActivity().getFragmentManager(), "smsSent");
                        updateDevice();
                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && (intent.getExtras().getString(Define.SMS_ID).equals(antifreezeID))) {
                        // the antifreeze SMS goes first: store it, the thermostat SMS may still fail
                        device.antifreeze_enable = antifreeze.isChecked() == true ? Define.ENABLE : Define.DISABLE;
                        DatabaseHelper DB = new DatabaseHelper(getActivity());
                        DB.updateDevice_we110(device);
                        DB.closeDB();
                    } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && (intent.getExtras().getString(Define.SMS_ID).equals(smsID) || intent.getExtras().getString(Define.SMS_ID).equals(antifreezeID)))  {
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                    }
                }
            }
        };

        //---------------------------------------------------------------------- If error parameters sms received show alertdialog
        this.smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Only error broadcasts whose "phoneNumber" extra equals this device's number
                    // produce the dialog; others are ignored.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                        ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                    }
                }
            }
        };

        //---------------------------------------------------------------------- If sms configurazione ricevuto controllo se si chiude la paginetta spinner
        this.smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A configuration SMS from this device ends the wait only if the spinner is
                    // still up; otherwise it is ignored.
                    if ((intent.getExtras().getString("phoneNumber").equals(device.phone_number))) {
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            // last_update changes only on the in-memory device; no database write
                            // follows before DevicesActivity is started.
                            device.last_update = Utils.getNow();
                            Intent intent_devices = new Intent(getActivity().getApplicationContext(), DevicesActivity.class);
                            startActivity(intent_devices);
                        }
                    }
                }
            }
        };

        return v;
    }




    /**
     * Decides from the difference between the controls and the stored device which commands to
     * queue, then asks for confirmation. Example: stored threshold 20, thermostat enabled,
     * antifreeze disabled; moving the slider to 22 and touching nothing else sets only
     * thermostat_message, so one message is queued and the dialog shows 1.
     */
    private void send() {
        Boolean thermostat_message = false, antifreeze_message = false;

        // Clearing first makes the queue reflect only the current differences, whatever an earlier
        // unconfirmed attempt left in it.
        tmp_messages_queue.clear();
        // Either a new threshold or a changed thermostat state needs the thermostat message,
        // because that one message carries both values.
        if((device.threshold != Utils.thermostatValue2Celsius(threshold.getProgress())) || (thermostat.isChecked() == true ? Define.ENABLE : Define.DISABLE) != device.thermostat) {
            thermostat_message = true;
        }
        if((device.antifreeze_enable != (antifreeze.isChecked() == true ? Define.ENABLE : Define.DISABLE))) {
            antifreeze_message = true;
        }

        // Antifreeze is queued before the thermostat message; the status receiver relies on smsID
        // holding the thermostat ID when both exist.
        if (antifreeze_message) {
            buildAntifreezeMessage();
        }
        if (thermostat_message) {
            buildThermostatMessage();
        }

        // With no differences nothing is queued and no dialog appears, so pressing send has no
        // visible effect.
        if (tmp_messages_queue.size() > 0) {
            ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
            confirm.show(getActivity().getFragmentManager(), "confirm");
        }
    }

    /**
     * Builds the command looked up by Utils.getCommand for the device language, a space, then ON
     * or OFF from the switch, and records its new ID in both smsID and antifreezeID.
     */
    private void buildAntifreezeMessage() {
        String message = Utils.getCommand("GELO", device.language) + " ";
        smsID = Define.getRandomString(4);
        antifreezeID = smsID;
        if (antifreeze.isChecked()) {
            message += "ON";
        } else {
            message += "OFF";
        }

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }

    /**
     * Builds a message that starts with a space, then ON or OFF and a space, then the threshold in
     * Celsius, e.g. " ON 22"; it overwrites smsID but leaves antifreezeID alone.
     */
    private void buildThermostatMessage() {
        String message = " ";
        smsID = Define.getRandomString(4);
        if (thermostat.isChecked()) {
            message += "ON ";
        } else {
            message += "OFF ";
        }
        // The slider value is converted back to Celsius here, the same conversion send() used to
        // detect the change.
        message += Utils.thermostatValue2Celsius(threshold.getProgress());

        tmp_messages_queue.add(device.phone_number, message, smsID);
    }

    /**
     * Copies all three control values into the device and stores the whole record, so an earlier
     * separate antifreeze save is simply rewritten with the same value.
     */
    private void updateDevice() {
        device.threshold = Utils.thermostatValue2Celsius(threshold.getProgress());
        device.thermostat = thermostat.isChecked() == true ? Define.ENABLE : Define.DISABLE;
        device.antifreeze_enable = antifreeze.isChecked() == true ? Define.ENABLE : Define.DISABLE;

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
     * The negative button empties the host fragment's queue; the positive button only looks the
     * fragment up.
     */
    public static class RetryConfigDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder retry = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.retry)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            ModeHeatingFragment modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            ModeHeatingFragment modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            // Clearing here drops the pending messages so a later send() starts
                            // from an empty queue.
                            modeHeatingFragment.tmp_messages_queue.clear();
                        }
                    });
            return retry.show();
        }
    }

    /**
     * Confirmation shown by send(); it counts the queued messages and, on OK, sends them and shows
     * the spinner the receivers later close.
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {
        ModeHeatingFragment modeHeatingFragment;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
            // The literal "%S" in the string resource is replaced with the queue size, so the
            // resource must contain that exact uppercase token.
            String title = getString(R.string.send_N_message).replace("%S", "" + modeHeatingFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The host fragment is looked up again at click time, because the one
                            // found when the dialog was built may no longer be the attached
                            // instance.
                            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeHeatingFragment.tmp_messages_queue.size() + " " + modeHeatingFragment.tmp_messages_queue.toString());
                            // Messages go out before the spinner appears; the spinner cannot be
                            // cancelled, so only a receiver's dismiss removes it.
                            modeHeatingFragment.tmp_messages_queue.sendMessages();
                            modeHeatingFragment.spinnerSms = new ProgressDialog(getActivity());
                            modeHeatingFragment.spinnerSms.setCancelable(false);
                            modeHeatingFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            modeHeatingFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            modeHeatingFragment.spinnerSms.show();
                            // Set after show() so the receivers' guard knows a spinner exists to
                            // dismiss.
                            modeHeatingFragment.spinnerSMSisShow = true;

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeHeatingFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * Same confirmation as ConfirmSMSDialogFragment but sends without a spinner, so
     * spinnerSMSisShow stays unchanged and the config receiver neither dismisses nor navigates for
     * it.
     */
    public static class ConfirmSMSadminDialogFragment extends DialogFragment {
        ModeHeatingFragment modeHeatingFragment;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
            String title = getString(R.string.send_N_message).replace("%S", "" + modeHeatingFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            Log.d("TOTAL MESSAGES: ", modeHeatingFragment.tmp_messages_queue.size() + " " + modeHeatingFragment.tmp_messages_queue.toString());
                            modeHeatingFragment.tmp_messages_queue.sendMessages();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            modeHeatingFragment = (ModeHeatingFragment) getFragmentManager().findFragmentById(R.id.mode_heating_fragment);
                            modeHeatingFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }
    /**
     * Shown by the general receiver when a parameter-error SMS arrives from this device's number.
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
     * A single-button error dialog with the no-SMS-received text and no retry or queue action.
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
     * Shown by the status receiver when the message with ID smsID reports sent.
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
     * Shown by the status receiver when either queued message reports not sent.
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
     * Callback type of the menufragListener field, taking a single text argument.
     */
    public interface OnMenufragListener {
        public void onMenufrag(String text);
    }

}
