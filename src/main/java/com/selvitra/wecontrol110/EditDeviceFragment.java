/*
 * Edits one stored device record. onCreateView loads the record from the database using the
 * "device_id" extra of the host activity's intent, fills the form and colours the device circle.
 * send() validates the form, writes the record back and opens DevicesActivity. The admin switch
 * and password field are shown only for gate-opener devices, and the send button's layout anchor
 * moves as they appear or disappear. A broadcast receiver built in onCreateView is registered
 * between onResume and onPause, and it shows an error dialog when a parameter-error broadcast
 * names this device's phone number. The two nested dialog fragments find this fragment through the
 * fragment manager under R.id.edit_device and work on its fields directly.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

public class EditDeviceFragment extends Fragment {

    /**
     * Record being edited: onCreateView replaces it with the database copy, then the colour dialog
     * and send() change it in place before updateDevice writes it back.
     */
    Device_we110 device = new Device_we110();
    MaterialEditText name;
    MaterialEditText phoneNumber;
    MaterialEditText password;
    SwitchCompat admin;
    ImageView deviceCircle;
    ColorPicker colorPicker;
    FloatingActionButton send;
    String color = Define.DEFAULT_COLOR;
    /**
     * Spinner created by ConfirmSMSconfigDialogFragment after the queued messages are sent;
     * spinnerSMSconfigIsShow records whether it is still up, so the timer dismisses it at most
     * once.
     */
    ProgressDialog spinnerSms;
    Boolean spinnerSMSisShow = false;
    Boolean spinnerSMSconfigIsShow = false;
    Boolean showAdmin = false;
    String smsID = "";
    /**
     * Queue of outgoing messages: ConfirmSMSconfigDialogFragment reports its size, sends it on OK
     * and clears it on Cancel.
     */
    private Tmp_messages_queue tmp_messages_queue;
    private BroadcastReceiver smsGeneralReceiver;
    /**
     * While smsGeneralReceiver is registered, only parameter-error broadcasts reach it.
     */
    IntentFilter filterGeneral = new IntentFilter (Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    Activity mActivity;

    private OnMenufragListener menufragListener;

    public interface OnMenufragListener{
        public void onMenufrag(String menuItem);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity=activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity=null;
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
     * Sets the floating label fraction from the current text: 0.0 for empty text and 1.0 for any
     * text, so "Gate" gives 1.0.
     */
    private void materialEditTextAnimation(MaterialEditText materialEditText){
        if (materialEditText.getText().length() == 0){
            materialEditText.setFloatingLabelFraction(0.0f);
        }
        else{
            materialEditText.setFloatingLabelFraction(1.0f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having already built smsGeneralReceiver, since onCreateView runs
        // before onResume; each registration here is paired with the unregister in onPause.
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause means no parameter-error dialog is raised while the fragment is
        // not resumed.
        getActivity().unregisterReceiver(smsGeneralReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the id under the "device_id" extra; every field below comes from the returned
        // record, and its color and mode are used without further checks.
        if (getActivity().getIntent() != null){
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

        // Variable for changing style of material EditText
        int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
        int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);

        // Create instance of Tmp_messages_queue
        tmp_messages_queue = new Tmp_messages_queue(getActivity());

        View editDeviceView = inflater.inflate(R.layout.edit_device_fragment, container, false);

        deviceCircle = (ImageView)editDeviceView.findViewById(R.id.deviceImage);
        deviceCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor();
            }
        });

        // CODE TO CHANGE COLOR TO THE CIRCLE
        int color = Color.parseColor(device.color);
        // Assumes the circle background is a StateListDrawable whose third child is a
        // GradientDrawable; only that child's fill is recoloured.
        StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
        normalItem.setColor(color);
        // NOTE index [2]: normal state

        RelativeLayout rl = (RelativeLayout)editDeviceView.findViewById(R.id.relativeLayout);
        // The minimum height is the screen height in pixels less 81dp converted to pixels.
        rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager())-(int)Utils.convertDpToPixel(81,getActivity().getApplicationContext()));

        // NAME
        name = (MaterialEditText)editDeviceView.findViewById(R.id.name);
        Utils.setupMaterialEditText(name, getString(R.string.name), baseEditTextColor, primaryEditTextColor);
        name.setText(device.name);

        // PHONE NUMBER
        phoneNumber = (MaterialEditText)editDeviceView.findViewById(R.id.phoneNumber);
        Utils.setupMaterialEditText(phoneNumber, getString(R.string.phone_number), baseEditTextColor, primaryEditTextColor);
        phoneNumber.setText(device.phone_number);

        // PASSWORD
        password = (MaterialEditText)editDeviceView.findViewById(R.id.psw);
        Utils.setupMaterialEditText(password, getString(R.string.password), baseEditTextColor, primaryEditTextColor);
        password.setText(device.password);

        // ADMIN
        admin = (SwitchCompat)editDeviceView.findViewById(R.id.admin);
        // Every toggle runs setAdmin again, so the password field and the FAB anchor follow the
        // switch.
        admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAdmin();
            }
        });

        // FAB SEND ICON

        send = (FloatingActionButton) editDeviceView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Only gate-opener devices offer admin and password. setChecked runs before
        // showAdminAndPasswordFields so that setAdmin reads the stored admin value, where 1 means
        // checked.
        if (device.mode == Define.MODE_GATE_OPENER){
            showAdmin = true;
            admin.setChecked(device.admin==1);
            showAdminAndPasswordFields();
        }else{
            hideAdminAndPasswordFields();
        }

        // CREATE THE BROADCAST RECEIVER
        this.smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The match is an exact string comparison with the stored phone number, so the
                // dialog opens only for broadcasts about this device; "+39 123" does not match
                // "+39123".
                if (intent.getExtras()!=null){
                    if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)){
                        ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                        errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                    }
                }
            }
        };

        return editDeviceView;
    }

    /**
     * Checks run in the order name, phone, password, and the first failure shows its error and
     * stops there; the record is saved and DevicesActivity started only when every check passes.
     */
    private void send(){

        name.setError(null);

            // CHECK IF NAME FIELD IS EMPTY
        if (name.getText().toString().length() == 0){
            name.setError(getString(R.string.emptyStringError));
        }else{
            phoneNumber.setError(null);
                // CHECK IF PHONE NUMBER FIELD IS EMPTY (OR INVALID)
            if (phoneNumber.getText().toString().length() == 0 || !phoneNumber.getText().toString().substring(1).matches("[0-9]+") || !phoneNumber.getText().toString().substring(0,1).matches("\\+")){
                phoneNumber.setError(getString(R.string.phoneNumberError));
            }else{
                device.name = name.getText().toString();
                // The password is validated and stored only while the switch is on; with the
                // switch off, the record keeps the password it already had.
                if (admin.isChecked()){
                    password.setError(null);
                        // CHECK IF PASSWORD FIELD IS EMPTY
                    if (password.getText().toString().length() == 0){
                        password.setError(getString(R.string.emptyStringError));
                        return;
                    }
                    device.admin = (admin.isChecked()) ? 1 : 0;
                    device.password = password.getText().toString();
                }
                // admin is stored as 1 when the switch is on and 0 otherwise, whatever the
                // switch's visibility.
                device.admin = (admin.isChecked()) ? 1 : 0;
                // The stored name has all whitespace removed, so "Front Gate" is saved as
                // "FrontGate".
                device.name = name.getText().toString().replaceAll("\\s+","");
                device.phone_number = phoneNumber.getText().toString();

                updateDevice();

                Intent intent_devices = new Intent(getActivity().getApplicationContext(), DevicesActivity.class);
                startActivity(intent_devices);
            }
        }
    }

    /**
     * Calls setAdmin so the password field and the FAB anchor match the switch state at the moment
     * the switch is shown.
     */
    private void showAdminAndPasswordFields(){
        showAdmin = true;
        admin.setVisibility(View.VISIBLE);
        setAdmin();
    }

    /**
     * Anchors both the hidden switch and the FAB below the phone number, so the FAB sits directly
     * under the last visible field.
     */
    private void hideAdminAndPasswordFields(){
        showAdmin = false;
        password.setVisibility(View.GONE);
        admin.setVisibility(View.GONE);

        RelativeLayout.LayoutParams adminParams = (RelativeLayout.LayoutParams) admin.getLayoutParams();
        adminParams.addRule(RelativeLayout.BELOW, R.id.phoneNumber);
        RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) send.getLayoutParams();
        fabParams.addRule(RelativeLayout.BELOW, R.id.phoneNumber);
    }

    /**
     * The FAB follows the last visible field: it goes below the password when the switch is on and
     * below the switch when it is off.
     */
    private void setAdmin(){
        if (admin.isChecked()){
            password.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) send.getLayoutParams();
            fabParams.addRule(RelativeLayout.BELOW, R.id.psw);
        }else{
            password.setVisibility(View.GONE);
            RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) send.getLayoutParams();
            fabParams.addRule(RelativeLayout.BELOW, R.id.admin);
        }
    }

    /**
     * Opens a colour picker seeded with device.color as both the old and the current colour.
     * autoDismiss is off, so each button callback must dismiss the dialog itself.
     */
    private void setColor(){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_a_color)
                .customView(R.layout.set_color, true)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Masking drops the alpha byte, and %06X writes six uppercase hex
                                // digits, so picker colour 0xFF3366CC is stored as "#3366CC"; the
                                // circle is then repainted from that string.
                                device.color = String.format("#%06X", (0xFFFFFF & colorPicker.getColor()));

                                // CODE TO CHANGE COLOR TO THE CIRCLE
                                StateListDrawable stateListDrawable = (StateListDrawable)deviceCircle.getBackground();
                                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                                GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
                                normalItem.setColor(Color.parseColor(device.color));
                                // NOTE index [2]: normal state

                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .build();

        //noinspection ConstantConditions
        View view = dialog.getCustomView();
        // Kept in a field so onPositive can read the chosen colour after the dialog has been
        // shown.
        colorPicker = (ColorPicker)view.findViewById(R.id.picker);
        SVBar svBar = (SVBar)view.findViewById(R.id.svbar);
        colorPicker.addSVBar(svBar);
        colorPicker.setOldCenterColor(Color.parseColor(device.color));
        colorPicker.setColor(Color.parseColor(device.color));
        dialog.show();
    }

    /**
     * Writes the whole in-memory record back through DatabaseHelper, then closes that helper.
     */
    private void updateDevice(){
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
     * Asks for confirmation before sending the queue of the EditDeviceFragment under
     * R.id.edit_device. OK sends the messages and shows a spinner that cannot be cancelled, and
     * Cancel empties the queue.
     */
    public static class ConfirmSMSconfigDialogFragment extends DialogFragment {

        EditDeviceFragment editDeviceFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            editDeviceFragment = (EditDeviceFragment) getFragmentManager().findFragmentById(R.id.edit_device);

            // The "%S" placeholder is replaced by the queue size, so 3 queued messages turn "%S"
            // into "3".
            String title = getString(R.string.send_N_message).replace("%S", ""+editDeviceFragment.tmp_messages_queue.size());

            builder.content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            editDeviceFragment = (EditDeviceFragment) getFragmentManager().findFragmentById(R.id.edit_device);

                            Log.d("TOTAL MESSAGES: ",editDeviceFragment.tmp_messages_queue.size()+" "+editDeviceFragment.tmp_messages_queue.toString());
                            editDeviceFragment.tmp_messages_queue.sendMessages();

                            editDeviceFragment.spinnerSms = new ProgressDialog(getActivity());
                            // Because the spinner cannot be cancelled, the user cannot close it;
                            // the timer below is the path that removes it.
                            editDeviceFragment.spinnerSms.setCancelable(false);
                            editDeviceFragment.spinnerSms.setMessage(getString(R.string.waiting_sms));
                            editDeviceFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            editDeviceFragment.spinnerSms.show();
                            editDeviceFragment.spinnerSMSconfigIsShow = true;

                            // Hide the spinner after 30 seconds if it is still shown
                            final Timer timer = new Timer();
                            // TimerTask runs on the Timer's background thread, so the dismissal is
                            // posted to the UI thread; cancelling the timer inside the task lets
                            // its thread end after this single run.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    // mActivity is set in onAttach and cleared in onDetach, so
                                    // nothing is posted once the fragment has left its activity.
                                    if( editDeviceFragment.mActivity != null ) {
                                        editDeviceFragment.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The flag prevents a second dismissal and is
                                                // cleared together with the dismissal.
                                                if (editDeviceFragment.spinnerSMSconfigIsShow) {
                                                    editDeviceFragment.spinnerSms.dismiss();
                                                    editDeviceFragment.spinnerSMSconfigIsShow = false;
                                                }
                                            }
                                        });
                                    }
                                }
                            }, 30000);
                        }
                        @Override
                        public void onNegative(MaterialDialog dialog) {

                            editDeviceFragment = (EditDeviceFragment) getFragmentManager().findFragmentById(R.id.edit_device);
                            // Cancel empties the queue without sending anything.
                            editDeviceFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }

    /**
     * Shown by smsGeneralReceiver: a one-button error dialog with the error_parameters text, built
     * for the fragment found under R.id.edit_device.
     */
    public static class ErrorParametersDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            EditDeviceFragment editDeviceFragment = (EditDeviceFragment) getFragmentManager().findFragmentById(R.id.edit_device);

            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(editDeviceFragment.name.getText().toString())
                    .title(R.string.error)
                    .icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);

            return error.show();

        }
    }
}
