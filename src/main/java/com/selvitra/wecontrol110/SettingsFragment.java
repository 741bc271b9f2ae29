/*
 * Edits one device's stored settings and sends each changed group to the device as a text message.
 * onCreateView loads the device row named by the activity intent's "device_id" extra, fills the
 * form, and setMode shows the fields for the chosen mode. send() compares the form with the stored
 * values, validates the changed groups, and queues one command per group under a shared smsID;
 * ConfirmSMSDialogFragment then sends the queue and shows a spinner. smsStatusReceiver counts the
 * sent results for that smsID and saves the form through updateDevice once all are sent.
 * smsGeneralReceiver shows an error dialog when a parameter-error broadcast arrives for this
 * device's phone number.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
 * ConfirmSMSDialogFragment finds this fragment with findFragmentById(R.id.settings_fragment), so
 * it must be hosted under that id for the confirmation dialog to reach its queue and fields.
 */
public class SettingsFragment extends Fragment {

    private OnMenufragListener menufragListener;

    /**
     * Starts as an empty Device_we110 and is replaced in onCreateView by the stored row. send()
     * compares the form against it, and updateDevice() writes the form back into it before saving.
     */
    Device_we110 device = new Device_we110();
    /**
     * Parsed with Color.parseColor to tint the normal state of the mode circle here and of the
     * three choices in the mode dialog.
     */
    String color = Define.DEFAULT_COLOR;
    Activity mActivity;

    /**
     * True only while spinnerSms is showing. The status receiver checks it so dismiss() runs once
     * and never on a spinner that was not created.
     */
    Boolean spinnerSMSisShow = false;
    ProgressDialog spinnerSms;
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsGeneralReceiver;
    /**
     * Set to a new random 4-character string at each send() and attached to every queued message.
     * Only results carrying the same id show the sent or not-sent dialog or save the settings.
     */
    String smsID = "";
    /**
     * Messages of the current send not yet reported sent. Each one reports its own result.
     */
    int smsToSend;

    /**
     * Mode picked in the form. It starts equal to device.mode and is changed only by the mode
     * dialog. setMode, the change checks in send() and the message builders all read it.
     */
    int newMode;
    /**
     * Read only by setAlarm to choose between the open and the close alarm values.
     */
    int newCondition;

    /**
     * Alarm values captured from the form by send(). They are kept as fields so the message
     * builders and updateDevice, which runs later when the result arrives, use the same values
     * that were sent.
     */
    int enable_open_alarm;
    int enable_close_alarm;
    int delay_open_alarm;
    int delay_close_alarm;
    String message_open_alarm;
    String message_close_alarm;

    /**
     * Commands of the current send. It is cleared at the start of each send() and on cancel, and
     * its size becomes smsToSend when the user confirms.
     */
    private Tmp_messages_queue tmp_messages_queue;

    /**
     * Views bound in onCreateView. setMode shows, hides and repositions them according to newMode.
     */
    TextView threshold_label;
    TextView threshold_value;
    TextView separator_antifreeze;
    View separator_antifreeze_line;
    TextView separator_alarms;


    MaterialEditText hysteresis;
    MaterialEditText delay;
    MaterialEditText offset;
    MaterialEditText message_h;
    MaterialEditText message_l;
    MaterialEditText messageAntifreeze;
    MaterialEditText delayAlarm_h;
    MaterialEditText delayAlarm_l;
    SwitchCompat enable_h;
    SwitchCompat enable_l;

    ImageView modeCircle;

    SeekBar threshold;

    FloatingActionButton send;

    RelativeLayout alarm_high;
    RelativeLayout alarm_low;

    public interface OnMenufragListener {
        public void onMenufrag(String set);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The status filter matches SMS result broadcasts for smsStatusReceiver. The general filter
     * matches the parameter-error broadcasts handled by smsGeneralReceiver.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle SavedInstanceState) {
        super.onActivityCreated(SavedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created in onCreateView, which runs before onResume, so it is non-null
        // here.
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. No error dialog is shown while the fragment is
        // paused.
        getActivity().unregisterReceiver(smsGeneralReceiver);

    }

    /**
     * Order matters here. The device must be loaded before the fields are filled, every view must
     * be bound before setMode touches them, and the receivers are created before the status
     * receiver is registered and before onResume registers the general one.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        //DATABASE
        Intent intent = getActivity().getIntent();
        // Only the intent is checked. Its extras are read without a check and are expected to
        // carry "device_id".
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // The stored row for "device_id" replaces the empty default, so every later comparison
            // and save works on this device.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();

        }

        // These two tints are passed to Utils.setupMaterialEditText for every text field, here and
        // again in setMode.
        int color_tint_edit_text_input = getResources().getColor(R.color.material_blue_grey_700); // get color from layout, not from MaterialEditText
        int color_tint_edit_text_error = getResources().getColor(R.color.material_blue_200); // get color from layout, not from MaterialEditText


        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        // Starting from the stored mode means send() sees no mode change unless the user picks
        // another mode or edits the mode fields.
        newMode = device.mode;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        modeCircle = (ImageView) view.findViewById(R.id.mode);
        modeCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode();
            }
        });

        // The circle's background is a StateListDrawable. Its child at index 2 is taken as a
        // GradientDrawable and recolored, so the drawable resource must keep a gradient shape at
        // that position.
        StateListDrawable modeBackground = (StateListDrawable) modeCircle.getBackground();
        DrawableContainer.DrawableContainerState modeDrawableContainerState = (DrawableContainer.DrawableContainerState) modeBackground.getConstantState();

        Drawable[] modeDrawableList = modeDrawableContainerState.getChildren();
        GradientDrawable modeNormalItem = (GradientDrawable) modeDrawableList[2];

        modeNormalItem.setColor(Color.parseColor(color));


        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // The layout is at least the screen height minus 81 dp. For example, at a density of 3 on
        // a 1920 px tall screen, 81 dp is 243 px and the minimum height is 1677 px.
        rl.setMinimumHeight(
                Utils.getScreenHeight(getActivity().getWindowManager()) - (int) Utils.convertDpToPixel(81,getActivity().getApplicationContext()));


        hysteresis = (MaterialEditText) view.findViewById(R.id.hysteresis);
        Utils.setupMaterialEditText(hysteresis, getString(R.string.hysteresis), color_tint_edit_text_input,color_tint_edit_text_error);

        offset = (MaterialEditText) view.findViewById(R.id.offset);
        Utils.setupMaterialEditText(offset, getString(R.string.offset), color_tint_edit_text_input,color_tint_edit_text_error);

        delay = (MaterialEditText) view.findViewById(R.id.delay);
        Utils.setupMaterialEditText(delay, getString(R.string.activation_delay), color_tint_edit_text_input,color_tint_edit_text_error);

        message_l = (MaterialEditText) view.findViewById(R.id.message);
        Utils.setupMaterialEditText(message_l, getString(R.string.message), color_tint_edit_text_input,color_tint_edit_text_error);

        message_h = (MaterialEditText) view.findViewById(R.id.message_h);
        Utils.setupMaterialEditText(message_h, getString(R.string.message), color_tint_edit_text_input,color_tint_edit_text_error);

        messageAntifreeze = (MaterialEditText) view.findViewById(R.id.messageAntifreeze);
        Utils.setupMaterialEditText(messageAntifreeze, getString(R.string.message), color_tint_edit_text_input,color_tint_edit_text_error);

        delayAlarm_l = (MaterialEditText) view.findViewById(R.id.delayAlarm);
        Utils.setupMaterialEditText(delayAlarm_l, getString(R.string.delay), color_tint_edit_text_input,color_tint_edit_text_error);
        delayAlarm_h = (MaterialEditText) view.findViewById(R.id.delayAlarm_h);
        Utils.setupMaterialEditText(delayAlarm_h, getString(R.string.delay), color_tint_edit_text_input,color_tint_edit_text_error);

        alarm_high = (RelativeLayout) view.findViewById(R.id.alarm_high);
        alarm_low = (RelativeLayout) view.findViewById(R.id.alarm_low);

        enable_l = (SwitchCompat) view.findViewById(R.id.enable);
        enable_h= (SwitchCompat) view.findViewById(R.id.enable_h);

        // A switch is checked only when the stored flag equals Define.ENABLE. Any other stored
        // value shows it off.
        enable_l.setChecked(device.alarm_open_enable == Define.ENABLE);
        enable_h.setChecked(device.alarm_close_enable == Define.ENABLE);

        delayAlarm_l.setText(device.alarm_open_delay+"");
        delayAlarm_h.setText(device.alarm_close_delay+"");
        // Null stored messages are shown as empty text. send() treats an empty field against a
        // null stored message as unchanged, so merely opening the screen queues nothing.
        message_l.setText(device.alarm_open_message == null ? "" : device.alarm_open_message);
        message_h.setText(device.alarm_close_message == null ? "" : device.alarm_close_message);

        threshold_label = (TextView) view.findViewById(R.id.thresholdLabel);
        threshold_value = (TextView) view.findViewById(R.id.thresholdValue);

        // With no stored antifreeze message, the field keeps whatever the layout gives it.
        if (device.antifreeze_message != null)
            messageAntifreeze.setText(device.antifreeze_message);

        separator_alarms = (TextView) view.findViewById(R.id.separator_alarms);

        separator_antifreeze = (TextView) view.findViewById(R.id.separator_antifreeze);
        separator_antifreeze_line = view.findViewById(R.id.separator_antifreeze_line);

        threshold = (SeekBar) view.findViewById(R.id.threshold);

        // The seek bar works in Utils thermostat units, not degrees. Its maximum is the unit value
        // of 60 °C, and the stored Celsius value is converted into the same units for the starting
        // position.
        threshold.setMax(Utils.thermostatCelsius2Value(60));
        threshold.setProgress(Utils.thermostatCelsius2Value(device.antifreeze_value));

        threshold_value.setText(device.antifreeze_value + "°C");

        threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is converted back to Celsius on every change, whether the user dragged
                // the bar or the code moved it.
                threshold_value.setText(Utils.thermostatValue2Celsius(progress) + "°C");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        send = (FloatingActionButton) view.findViewById(R.id.send);
        // The send button starts below the antifreeze message. setMode changes this rule again for
        // each mode.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) send.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.messageAntifreeze);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Applies the stored mode to the freshly bound views. It also refills hysteresis, offset
        // and delay from device.
        setMode();

        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any result with extras closes the spinner, even one for a different smsID, but
                // a "sent" for this send waits for the last of its messages. The dialogs and the
                // database update need a matching smsID.
                if (intent.getExtras() != null) {
                    // Short-circuit evaluation means the counter drops only for a "sent" result
                    // with this smsID. With 3 queued messages, the first two such results bring
                    // smsToSend to 2 and then 1 and return early. The third brings it to 0 and
                    // falls through to dismiss the spinner, show the dialog and save.
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)
                            && intent.getExtras().getString(Define.SMS_ID).equals(smsID) && --smsToSend > 0) {
                        return;
                    }
                    if (spinnerSMSisShow) {
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT)
                            .equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                        // The result can arrive while the screen is in the background, where no
                        // dialog may be shown.
                        if (MyApplication.isActivityVisible()) {
                            SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                            smsSent.show(getActivity().getFragmentManager(), "smsSent");
                        }
                        // Settings are saved only once every SMS of the send is sent. A "not sent"
                        // result leaves the database unchanged.
                        updateDevice();
                    } else if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID) && MyApplication.isActivityVisible()){
                        SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                    }
                }
            }
        };

        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts whose "phoneNumber" extra differs from this device's number are
                // ignored.
                if (intent.getExtras() != null && intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {

                        ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                }
            }
        };

        // Registered until onDestroy, so a result that arrives while the screen is paused still
        // closes the spinner and saves the settings.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);

        return view;
    }


    /**
     * Refills hysteresis, offset and delay from the stored device values each time it runs, so
     * switching modes discards unsent edits in those fields. In heating and air conditioning,
     * MODEL_BLACK devices hide both alarm sections; in telecontrol they are always shown. A
     * newMode matching no case leaves the views as they are.
     */
    private void setMode(){

        int color_tint_edit_text_input = getResources().getColor(R.color.material_blue_grey_700); // get color from layout, not from MaterialEditText
        int color_tint_edit_text_error = getResources().getColor(R.color.material_blue_200); // get color from layout, not from MaterialEditText
        switch(newMode){
            case Define.MODE_HEATING:
                modeCircle.setImageResource(R.drawable.ic_flame_off);
                // The same threshold section serves as antifreeze in heating and as
                // overtemperature in air conditioning, so only its heading changes.
                separator_antifreeze.setText(R.string.antifreeze);

                if (device.model == Define.MODEL_BLACK){
                    alarm_low.setVisibility(View.GONE);
                    alarm_high.setVisibility(View.GONE);
                }else{
                    alarm_low.setVisibility(View.VISIBLE);
                    alarm_high.setVisibility(View.VISIBLE);
                }

                hysteresis.setVisibility(View.VISIBLE);
                delay.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) offset.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.hysteresis);
                ((RelativeLayout.LayoutParams) separator_alarms.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.delay);
                hysteresis.setText(""+((int)device.hysteresis));
                offset.setText(""+device.offset);
                delay.setText(""+device.delay);
                // The offset field keeps its offset label here. Telecontrol relabels it as the
                // pulse duration, so it has to be reset when leaving that mode.
                Utils.setupMaterialEditText(offset, getString(R.string.offset), color_tint_edit_text_input,color_tint_edit_text_error);
                separator_antifreeze.setVisibility(View.VISIBLE);
                separator_antifreeze_line.setVisibility(View.VISIBLE);
                threshold.setVisibility(View.VISIBLE);
                threshold_value.setVisibility(View.VISIBLE);
                threshold_label.setVisibility(View.VISIBLE);
                messageAntifreeze.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) send.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.messageAntifreeze);


                break;
            case Define.MODE_AIRCONDITIONING:
                modeCircle.setImageResource(R.drawable.ic_snow);
                separator_antifreeze.setText(R.string.overtemp);

                if (device.model == Define.MODEL_BLACK) {
                    alarm_low.setVisibility(View.GONE);
                    alarm_high.setVisibility(View.GONE);
                }else{
                    alarm_low.setVisibility(View.VISIBLE);
                    alarm_high.setVisibility(View.VISIBLE);
                }


                hysteresis.setVisibility(View.VISIBLE);
                delay.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) offset.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.hysteresis);
                ((RelativeLayout.LayoutParams) separator_alarms.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.delay);
                hysteresis.setText(""+((int)device.hysteresis));
                offset.setText(""+device.offset);
                delay.setText(""+device.delay);
                Utils.setupMaterialEditText(offset, getString(R.string.offset), color_tint_edit_text_input,color_tint_edit_text_error);
                separator_antifreeze.setVisibility(View.VISIBLE);
                separator_antifreeze_line.setVisibility(View.VISIBLE);
                threshold.setVisibility(View.VISIBLE);
                threshold_value.setVisibility(View.VISIBLE);
                threshold_label.setVisibility(View.VISIBLE);
                messageAntifreeze.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams) send.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.messageAntifreeze);
                break;

            case Define.MODE_TELECONTROL:
                modeCircle.setImageResource(R.drawable.ic_settings_applications_white_24dp);
                alarm_low.setVisibility(View.VISIBLE);
                alarm_high.setVisibility(View.VISIBLE);

                hysteresis.setVisibility(View.GONE);
                delay.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) offset.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.mode);
                ((RelativeLayout.LayoutParams) separator_alarms.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.offset);
                offset.setText(""+device.offset);
                Utils.setupMaterialEditText(offset, getString(R.string.pulse_duration), color_tint_edit_text_input,color_tint_edit_text_error);

                separator_antifreeze.setVisibility(View.GONE);
                separator_antifreeze_line.setVisibility(View.GONE);
                threshold.setVisibility(View.GONE);
                threshold_value.setVisibility(View.GONE);
                threshold_label.setVisibility(View.GONE);
                messageAntifreeze.setVisibility(View.GONE);

                ((RelativeLayout.LayoutParams) send.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.message_h);


                break;

        }
    }

    /**
     * Only changes newMode and the visible form; nothing is sent or saved until send() runs. Each
     * choice icon is tinted like the main circle, and each click closes the dialog before applying
     * the new mode.
     */
    private void changeMode(){
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_device_mode)
                .customView(R.layout.set_mode, true)
                .build();

        View view = dialog.getCustomView();


        final ImageView modeHeating = (ImageView) view.findViewById(R.id.modeHeating);
        final ImageView modeAirConditioning = (ImageView) view.findViewById(R.id.modeAirConditioning);
        final ImageView modeTelecontrol = (ImageView) view.findViewById(R.id.modeTelecontrol);

        StateListDrawable modeHeatingBackground = (StateListDrawable) modeHeating.getBackground();
        DrawableContainer.DrawableContainerState modeHeatingDrawableContainerState = (DrawableContainer.DrawableContainerState) modeHeatingBackground.getConstantState();
        Drawable[] modeHeatingDrawableList = modeHeatingDrawableContainerState.getChildren();
        // Same index 2 assumption as the main mode circle: the dialog icons must use a background
        // with a gradient shape at that position.
        GradientDrawable modeHeatingNormalItem = (GradientDrawable) modeHeatingDrawableList[2];
        modeHeatingNormalItem.setColor(Color.parseColor(color));

        StateListDrawable modeAirConditioningBackground = (StateListDrawable) modeAirConditioning.getBackground();
        DrawableContainer.DrawableContainerState modeAirConditioningDrawableContainerState = (DrawableContainer.DrawableContainerState) modeAirConditioningBackground.getConstantState();
        Drawable[] modeAirConditioningDrawableList = modeAirConditioningDrawableContainerState.getChildren();
        GradientDrawable modeAirConditioningNormalItem = (GradientDrawable) modeAirConditioningDrawableList[2];
        modeAirConditioningNormalItem.setColor(Color.parseColor(color));

        StateListDrawable modeTelecontrolBackground = (StateListDrawable) modeTelecontrol.getBackground();
        DrawableContainer.DrawableContainerState modeTelecontrolDrawableContainerState = (DrawableContainer.DrawableContainerState) modeTelecontrolBackground.getConstantState();
        Drawable[] modeTelecontrolDrawableList = modeTelecontrolDrawableContainerState.getChildren();
        GradientDrawable modeTelecontrolNormalItem = (GradientDrawable) modeTelecontrolDrawableList[2];
        modeTelecontrolNormalItem.setColor(Color.parseColor(color));

        modeHeating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                newMode = Define.MODE_HEATING;
                setMode();

            }
        });

        modeAirConditioning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                newMode = Define.MODE_AIRCONDITIONING;
                setMode();
            }
        });

        modeTelecontrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                newMode = Define.MODE_TELECONTROL;
                setMode();
            }
        });

        dialog.show();
    }

    /**
     * Copies the captured open or close alarm values into the low alarm fields. A null message
     * leaves message_l as it is, while the switch and the delay are always overwritten.
     */
    private void setAlarm(){
        // newCondition 0 = apertura, 1 = chiusura

        if (newCondition == Define.OPEN) {
            enable_l.setChecked(enable_open_alarm == Define.ENABLE);
            delayAlarm_l.setText(delay_open_alarm+"");
            if (message_open_alarm != null) {
                message_l.setText(message_open_alarm);
            }
        }else{
            enable_l.setChecked(enable_close_alarm == Define.ENABLE);
            delayAlarm_l.setText(delay_close_alarm+"");
            if (message_close_alarm != null) {
                message_l.setText(message_close_alarm);
            }
        }
    }

    /**
     * Runs the four change checks in order: mode, close alarm, open alarm, antifreeze. A changed
     * group with an empty required field gets an error on that field and ends the send with
     * nothing built. Only when every check passes are the messages built and confirmation asked
     * for.
     */
    private void send(){
        Boolean mode_message = false;
        Boolean alarm_open_message = false;
        Boolean alarm_close_message = false;
        Boolean antifreeze_message = false;
        Boolean send = false;

        // Drops any messages left from an earlier attempt, so a failed or partial run cannot leak
        // into this send.
        tmp_messages_queue.clear();

        // A new id is drawn even when nothing ends up queued.
        smsID = Define.getRandomString(4);

        // an empty field counts as changed, so the checks below can flag it
        if (newMode != device.mode || offset.getText().toString().equals("") || Integer.parseInt(offset.getText().toString()) != device.offset ||
                newMode != Define.MODE_TELECONTROL
                        && (hysteresis.getText().toString().equals("") || Integer.parseInt(hysteresis.getText().toString()) != (int) device.hysteresis ||
                        delay.getText().toString().equals("") || Integer.parseInt(delay.getText().toString()) != device.delay)){
            // Example in heating with stored offset 2, delay 5 and hysteresis 1: fields "2", "10",
            // "1" flag the group because the delay differs. In telecontrol only the mode and the
            // offset are compared. The empty tests come before each parseInt, so an empty field
            // flags the group instead of being parsed.
            mode_message = true;

            // Each field's old error is cleared before it is checked, so an error from a previous
            // attempt does not stay once the field is filled.
            hysteresis.setError(null);
            if(newMode != Define.MODE_TELECONTROL && hysteresis.getText().toString().equals("")) {
                hysteresis.setError(getString(R.string.emptyStringError));
                return;
            }

            delay.setError(null);
            if(newMode != Define.MODE_TELECONTROL && delay.getText().toString().equals("")) {
                delay.setError(getString(R.string.emptyStringError));
                return;
            }

            offset.setError(null);
            if(offset.getText().toString().equals("")) {
                offset.setError(getString(R.string.emptyStringError));
                return;
            }
        }


        // An empty delay field leaves the delay field of this fragment at its previous value,
        // which is 0 before the first send, rather than failing here.
        enable_open_alarm = enable_l.isChecked() ? Define.ENABLE : Define.DISABLE;
        if (delayAlarm_l.getText().toString() != null && !delayAlarm_l.getText().toString().equals("")) delay_open_alarm = Integer.parseInt(delayAlarm_l.getText().toString());
        message_open_alarm = message_l.getText().toString();
        enable_close_alarm = enable_h.isChecked() ? Define.ENABLE : Define.DISABLE;
        if (delayAlarm_h.getText().toString() != null && !delayAlarm_h.getText().toString().equals("")) delay_close_alarm = Integer.parseInt(delayAlarm_h.getText().toString());
        message_close_alarm = message_h.getText().toString();

        // A message counts as changed when its text differs from the stored one, except that empty
        // text against a null stored message counts as unchanged. For example, stored null and
        // field "" is no change, while stored "Open" and field "" is a change and then fails the
        // empty check.
        if (enable_close_alarm != device.alarm_close_enable ||
                delay_close_alarm!=device.alarm_close_delay ||
                !message_close_alarm.equals(device.alarm_close_message) && (message_close_alarm.length()!=0 || device.alarm_close_message != null)){
            alarm_close_message = true;

            delayAlarm_h.setError(null);
            if(delayAlarm_h.getText().toString() == null || delayAlarm_h.getText().toString().equals("") || delayAlarm_h.getText().toString().equals("")) {
                delayAlarm_h.setError(getString(R.string.emptyStringError));
                return;
            }

            message_h.setError(null);
            if(message_h.getText().toString().equals("")) {
                message_h.setError(getString(R.string.emptyStringError));
                return;
            }
        }

        // Same rules as the close alarm, applied to the low fields and the open values.
        if (enable_open_alarm != device.alarm_open_enable ||
                delay_open_alarm!=device.alarm_open_delay ||
                !message_open_alarm.equals(device.alarm_open_message) && (message_open_alarm.length()!=0 || device.alarm_open_message != null)){
            alarm_open_message = true;

            delayAlarm_l.setError(null);
            if(delayAlarm_l.getText().toString() == null || delayAlarm_l.getText().toString().equals("") || delayAlarm_l.getText().toString().equals("")) {
                delayAlarm_l.setError(getString(R.string.emptyStringError));
                return;
            }

            message_l.setError(null);
            if(message_l.getText().toString().equals("")) {
                message_l.setError(getString(R.string.emptyStringError));
                return;
            }
        }

        // The threshold is compared only outside telecontrol. The antifreeze message is compared
        // in every mode, using the same empty-against-null rule as the alarm messages.
        if ((newMode != Define.MODE_TELECONTROL && Utils.thermostatValue2Celsius(threshold.getProgress()) != device.antifreeze_value) ||
                (!messageAntifreeze.getText().toString().equals(device.antifreeze_message) && (messageAntifreeze.getText().toString().length()!=0 || device.antifreeze_message != null))){
            antifreeze_message = true;

            messageAntifreeze.setError(null);
            if(messageAntifreeze.getText().toString().equals("")) {
                messageAntifreeze.setError(getString(R.string.emptyStringError));
                return;
            }
        }

        // Messages are queued in this fixed order, and all of them carry the same smsID so the
        // status receiver can count them as one send.
        if (mode_message) {
            buildModeMessage();
        }
        if (alarm_close_message){
            buildAlarmCloseMessage();
        }
        if (alarm_open_message) {
            buildAlarmOpenMessage();
        }
        if (antifreeze_message) {
            buildAntifreezeMessage();
        }


        // With nothing changed the queue is empty and no dialog appears.
        if(tmp_messages_queue.size() > 0) {
            ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
            confirm.show(getActivity().getFragmentManager(), "confirm");
        }

    }

    /**
     * Builds the command from the word Utils.getCommand returns for the device language, then the
     * mode number and its values. Example in heating with offset 2, delay 5, hysteresis 1:
     * "<command> 1 2 5 1". In telecontrol with offset 2 the command is "<command> 3 2". A mode
     * matching no case sends the command word alone.
     */
    private void buildModeMessage(){
        String message = Utils.getCommand("IMPOSTA",device.language)+" ";
        switch(newMode){
            case Define.MODE_HEATING:
                message+="1 ";
                message+=offset.getText().toString();
                message+=" "+delay.getText().toString();
                message+=" "+hysteresis.getText().toString();


                break;
            case Define.MODE_AIRCONDITIONING:
                message+="2 ";
                message+=offset.getText().toString();
                message+=" "+delay.getText().toString();
                message+=" "+hysteresis.getText().toString();


                break;

            case Define.MODE_TELECONTROL:
                message+="3 ";
                message+=offset.getText().toString();


                break;
        }
        tmp_messages_queue.add(device.phone_number,message, smsID);
    }

    /**
     * The close alarm uses index 1 with the high fields. Example, enabled with delay 30 and
     * message "Closed": "<command> 1 ON 30 Closed".
     */
    private void buildAlarmCloseMessage(){

        String message = Utils.getCommand("ALLARME",device.language) + " 1 ";

        if (enable_close_alarm == Define.ENABLE) message+="ON ";
        else message+="OFF ";

        message += delay_close_alarm;

        message += " "+message_close_alarm;

        tmp_messages_queue.add(device .phone_number,message, smsID);

    }

    /**
     * The open alarm uses index 0 with the low fields. Example, disabled with delay 10 and message
     * "Opened": "<command> 0 OFF 10 Opened".
     */
    private void buildAlarmOpenMessage(){

        String message = Utils.getCommand("ALLARME",device.language) + " 0 ";

        if (enable_open_alarm == Define.ENABLE) message+="ON ";
        else message+="OFF ";

        message += delay_open_alarm;

        message += " "+message_open_alarm;

        tmp_messages_queue.add(device.phone_number,message, smsID);

    }

    /**
     * Heating uses the antifreeze command word and every other mode the overtemperature one.
     * Example at 5 °C with message "Cold": "<command> 5 Cold", with the degrees converted back
     * from the seek bar units.
     */
    private void buildAntifreezeMessage(){
        String message;

        if (newMode == Define.MODE_HEATING) {
            message = Utils.getCommand("ANTIGELO",device.language)+ " ";
        }else{
            message = Utils.getCommand("OVERTEMP",device.language)+ " ";
        }

        message += Utils.thermostatValue2Celsius(threshold.getProgress());

        message+=" "+messageAntifreeze.getText().toString();

        tmp_messages_queue.add(device.phone_number,message, smsID);

    }


    /**
     * Asks the user to confirm the queued messages. OK sends them and shows the blocking spinner;
     * Cancel empties the queue so nothing from this attempt remains.
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {

        SettingsFragment settingsFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            // The settings fragment is found by its id in the same fragment manager, and its queue
            // size fills the dialog text.
            settingsFragment = (SettingsFragment) getFragmentManager()
                    .findFragmentById(R.id.settings_fragment);
            String title = getString(R.string.send_N_message);
            // The "%S" marker in the string resource is replaced by the message count, for example
            // 3 when three groups changed.
            title =  title.replace("%S",""+settingsFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Looked up again when the button is pressed rather than reusing the
                            // reference taken when the dialog was built.
                            settingsFragment = (SettingsFragment) getFragmentManager()
                                    .findFragmentById(R.id.settings_fragment);
                            Log.d("TOTAL MESSAGES: ",settingsFragment.tmp_messages_queue.size()+" "+settingsFragment.tmp_messages_queue.toString());
                            // The counter is set before sendMessages so that every result of this
                            // send is counted against the full total.
                            settingsFragment.smsToSend = settingsFragment.tmp_messages_queue.size();
                            settingsFragment.tmp_messages_queue.sendMessages();
                            // The non-cancelable spinner stays up until smsStatusReceiver sees the
                            // last result, which clears spinnerSMSisShow.
                            settingsFragment.spinnerSms = new ProgressDialog(getActivity());
                            settingsFragment.spinnerSms.setCancelable(false);
                            settingsFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            settingsFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            settingsFragment.spinnerSms.show();
                            settingsFragment.spinnerSMSisShow = true;

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            settingsFragment = (SettingsFragment) getFragmentManager()
                                    .findFragmentById(R.id.settings_fragment);
                            settingsFragment.tmp_messages_queue.clear();
                        }
                    });


            return builder.show();
        }
    }

    /**
     * Shown by smsGeneralReceiver when a parameter-error broadcast for this device's number
     * arrives while the fragment is resumed.
     */
    public static class ErrorParametersDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);
            return error.show();

        }
    }

    /**
     * Error dialog using the "no SMS received" text, built the same way as the other error
     * dialogs.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return timeout.show();

        }
    }

    /**
     * Shown by the status receiver once the last message of the current send is reported sent, and
     * only while the activity is visible.
     */
    public static class SMSsentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder sent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);
            return sent.show();

        }
    }

    /**
     * Shown for a "not sent" result with the current smsID while the activity is visible. The
     * counter and the stored settings are left unchanged.
     */
    public static class SMSnotSentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return notSent.show();

        }
    }

    /**
     * Hysteresis, delay, offset, threshold and antifreeze message are read from the views at save
     * time, while the alarm values come from the fields captured in send(). In telecontrol,
     * hysteresis, delay and the antifreeze values keep their stored values.
     */
    private void updateDevice(){
        device.mode = newMode;
        if (device.mode != Define.MODE_TELECONTROL) {
            device.hysteresis = Integer.parseInt(hysteresis.getText().toString());
            device.delay = Integer.parseInt(delay.getText().toString());
            device.antifreeze_value = Utils.thermostatValue2Celsius(threshold.getProgress());
            device.antifreeze_message = messageAntifreeze.getText().toString();
        }
        device.offset=Integer.parseInt(offset.getText().toString());
        device.alarm_close_enable = enable_close_alarm;
        device.alarm_close_delay = delay_close_alarm;
        device.alarm_close_message = message_close_alarm;
        device.alarm_open_enable = enable_open_alarm;
        device.alarm_open_delay = delay_open_alarm;
        device.alarm_open_message = message_open_alarm;
        DatabaseHelper DB = new DatabaseHelper(getActivity());
        // The whole device row is written back, including the alarm values even when they did not
        // change.
        DB.updateDevice_we110(device);
        DB.closeDB();
    }

    /**
     * Matches the registration at the end of onCreateView. Results that arrive after this are no
     * longer received.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        getActivity().unregisterReceiver(smsStatusReceiver);

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

    }
}
