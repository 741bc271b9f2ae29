/*
 * Shows one device as a coloured circle that places a phone call to the device's number when
 * tapped, and tracks the SMS traffic sent to and received from that device. onCreateView loads the
 * device from the database, tints the circle and builds three broadcast receivers, which onResume
 * registers and onPause unregisters, so results arrive only while the fragment is in the
 * foreground. The nested dialog fragments find this fragment through the fragment manager by
 * R.id.mode_gate_opener_fragment, then send or clear its message queue and may show a spinner that
 * the receivers later dismiss. The spinner, its flag and the queue are the state shared between
 * the dialogs and the receivers.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;

public class ModeGateOpenerFragment extends Fragment {
    //components
    ImageView deviceCircle;
    /**
     * Replaced in onCreateView by the record loaded from the database whenever the activity intent
     * is non-null; the receivers and the call action read its phone_number and color.
     */
    Device_we110 device = new Device_we110();
    String color = Define.DEFAULT_COLOR;
    private OnMenufragListener menufragListener;
    /**
     * Set in onAttach to the activity the fragment is attached to.
     */
    Activity mActivity;
    //For SMS sending
    ProgressDialog spinnerSms;
    /**
     * True only from the moment ConfirmSMSDialogFragment shows spinnerSms until a receiver
     * dismisses it, so the spinner is dismissed once and never while it is absent.
     */
    Boolean spinnerSMSisShow = false;
    /**
     * The status receiver shows a result dialog only when the broadcast's SMS_ID extra equals this
     * value.
     */
    String smsID = "";
    private BroadcastReceiver smsStatusReceiver;
    private BroadcastReceiver smsGeneralReceiver;
    private BroadcastReceiver smsConfigReceiver;
    /**
     * Each filter matches a single action and is registered with its matching receiver in
     * onResume.
     */
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    IntentFilter filterConfig = new IntentFilter(Define.ACTION_RECEIVED_SMS_CONFIG);

    /**
     * Created in onCreateView; the dialog fragments reach it through the fragment manager to send
     * or discard the queued messages.
     */
    private Tmp_messages_queue tmp_messages_queue;


    public interface OnMenufragListener {
        void onMenufrag(String s);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the attached activity.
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
        // The receivers are built in onCreateView, which the fragment lifecycle runs before
        // onResume, so they are already non-null here.
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
        getActivity().registerReceiver(smsConfigReceiver, filterConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the three registrations in onResume; a receiver registered without a matching
        // unregister call would stay tied to the activity.
        getActivity().unregisterReceiver(smsStatusReceiver);
        getActivity().unregisterReceiver(smsGeneralReceiver);
        getActivity().unregisterReceiver(smsConfigReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        if(intent!=null){
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // Needs the activity intent to carry an extras bundle; if the "device_id" key is
            // absent, Bundle.getInt yields 0 and that id is looked up.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            // The helper is needed only for this single read, so it is closed straight away.
            DB.close();
        }
        int onColor = getResources().getColor(R.color.material_blue_grey_700);
        int offColor = getResources().getColor(R.color.material_blue_200);

        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mode_gate_opener_fragment, container, false);

        deviceCircle = (ImageView) view.findViewById(R.id.deviceImage);
        // device.color must be a string Color.parseColor accepts, such as "#RRGGBB" or
        // "#AARRGGBB"; otherwise it throws IllegalArgumentException.
        int deviceColor = Color.parseColor(device.color);

        // The circle's background must be a StateListDrawable whose child at index 2 is a
        // GradientDrawable; that child is the layer tinted with the device colour.
        StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
        deviceCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace in the stored number is trimmed before building the tel:
                // URI; ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                String uri ="tel:"+ device.phone_number.trim();
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse(uri));
                startActivity(intent);
            }
        });
        normalItem.setColor(deviceColor);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // The layout is at least the screen height minus 81 dp in pixels; for example, on a 1920
        // px tall screen where 81 dp comes to 243 px, the minimum is 1677 px.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) - (int) Utils.convertDpToPixel(81, getActivity().getApplicationContext()));


        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored, since every branch reads its data from
                // them.
                if (intent.getExtras() != null) {
                    //It close the sms progress dialog spinner, it shown when sms sending
                    //It close when any sms is sent(for a matter of code semplicity)
                    if(spinnerSMSisShow){
                        spinnerSMSisShow = false;
                        spinnerSms.dismiss();
                    }
                    // Both the result value and the id must match; a matching id with a result
                    // other than ACTION_SMS_SENT or ACTION_SMS_NOT_SENT shows no dialog, though
                    // the spinner has already been dismissed.
                    if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)){

                        ModeGateOpenerFragment.SMSsentDialogFragment smsSent = new ModeGateOpenerFragment.SMSsentDialogFragment();
                        // Shown through the activity's fragment manager under the tag "smsSent".
                        smsSent.show(getActivity().getFragmentManager(), "smsSent");
                    }else if(intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)){
                        ModeGateOpenerFragment.SMSnotSentDialogFragment smsNotSent = new ModeGateOpenerFragment.SMSnotSentDialogFragment();
                        smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
                    }
                }
            }
        };
        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Compares against the stored number exactly as saved, without the trim used
                    // for the call URI, so only broadcasts from this device raise the error
                    // dialog.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                        ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                    }

                }
            }
        };
        smsConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)){
                        // A configuration reply counts only while the spinner is up, that is,
                        // after ConfirmSMSDialogFragment sent the queue; it then dismisses the
                        // spinner and opens DevicesActivity, and a reply arriving with no spinner
                        // is ignored.
                        if(spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                            Intent intent_devices = new Intent(getActivity().getApplicationContext(), DevicesActivity.class);
                            startActivity(intent_devices);
                        }
                    }
                }
            }
        };



        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Retry dialog in case of no SMS received
    public static class RetryConfigDialogFragment extends DialogFragment {
        /**
         * Builds a MaterialDialog with retry and cancel buttons; show() both displays it and
         * returns it as the Dialog this fragment manages.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.retry)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            ModeGateOpenerFragment modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            //Cancel the sms sending
                            ModeGateOpenerFragment modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                            // Discarding the queued messages means nothing from this batch is
                            // sent.
                            modeGateOpenerFragment.tmp_messages_queue.clear();
                        }
                    });
            return timeout.show();
        }
    }

    // SMS Confirm
    public static class ConfirmSMSDialogFragment extends DialogFragment {
        /**
         * Looked up again in each button callback instead of reusing the value found in
         * onCreateDialog.
         */
        ModeGateOpenerFragment modeGateOpenerFragment;
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // The fragment manager must hold a ModeGateOpenerFragment under this id;
            // findFragmentById returns null otherwise and the next line dereferences it.
            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
            // Literal text replacement, not formatting: with three messages queued, every "%S" in
            // the resource becomes "3".
            String title = getString(R.string.send_N_message)
                    .replace("%S", ""+modeGateOpenerFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                            Log.d("TOTAL MESSAGES: ",modeGateOpenerFragment.tmp_messages_queue.size()+" " + modeGateOpenerFragment.tmp_messages_queue.toString());
                            // The messages are sent before the spinner appears; the spinner cannot
                            // be cancelled, so only the status receiver (on any result broadcast)
                            // or the config receiver (on a reply from the device's number) takes
                            // it down.
                            modeGateOpenerFragment.tmp_messages_queue.sendMessages();
                            //SHOW SPINNER SMS SENDING
                            modeGateOpenerFragment.spinnerSms = new ProgressDialog(getActivity());
                            modeGateOpenerFragment.spinnerSms.setCancelable(false);
                            modeGateOpenerFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            modeGateOpenerFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            modeGateOpenerFragment.spinnerSms.show();
                            // Set after show() so a receiver that sees the flag always finds a
                            // spinner to dismiss.
                            modeGateOpenerFragment.spinnerSMSisShow = true;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                            // Cancelling empties the queue so the batch is not sent later.
                            modeGateOpenerFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    //SMS Confirm without the sending spinner
    public static class ConfirmSMSadminDialogFragment extends DialogFragment {
        ModeGateOpenerFragment modeGateOpenerFragment;
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            // Same lookup precondition as ConfirmSMSDialogFragment: a fragment must be registered
            // under R.id.mode_gate_opener_fragment.
            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
            String title = getString(R.string.send_N_message)
                    .replace("%S", ""+modeGateOpenerFragment.tmp_messages_queue.size());
            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                            Log.d("TOTAL MESSAGES: ",modeGateOpenerFragment.tmp_messages_queue.size()+" " + modeGateOpenerFragment.tmp_messages_queue.toString());
                            // Unlike ConfirmSMSDialogFragment, no spinner is shown and
                            // spinnerSMSisShow stays false, so a later configuration reply does
                            // not open DevicesActivity.
                            modeGateOpenerFragment.tmp_messages_queue.sendMessages();
                        }
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            modeGateOpenerFragment = (ModeGateOpenerFragment) getFragmentManager().findFragmentById(R.id.mode_gate_opener_fragment);
                            // Cancelling empties the queue so the batch is not sent later.
                            modeGateOpenerFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    //Dialog shown when the device reports wrong parameters
    public static class ErrorParametersDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);

            return error.show();
        }
    }
    // Error Dialog in case of no SMS received
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return timeout.show();
        }
    }
    // Dialog show successful result of sending SMS
    public static class SMSsentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder sent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);

            return sent.show();
        }
    }

    // Dialog show error result of sending SMS
    public static class SMSnotSentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return notSent.show();
        }
    }
}
