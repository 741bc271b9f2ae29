/*
 * Lets the user change a device's password, admin phone number, alarm switch and pulse duration by
 * sending text commands to it, and saves the new values locally once the messages are reported
 * sent. The device row is loaded from the database using the "device_id" extra of the hosting
 * activity's intent, and the screen starts from its values. send() checks the fields, queues one
 * command per changed setting under a shared random ID, and asks for confirmation. The confirm
 * dialog sends the queue and shows a spinner. smsStatusReceiver counts the "sent" results for that
 * ID, then closes the spinner, reports and calls updateDevice; smsGeneralReceiver reports
 * parameter errors for this device.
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
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SettingsGateOpenerFragment extends Fragment {
	/**
	 * Replaced in onCreateView by the stored row. It holds the values send() compares against,
	 * plus the phone number and stored password that every command uses.
	 */
	Device_we110 device = new Device_we110();
	SwitchCompat enableAlarms;
	MaterialEditText newPassword;
	MaterialEditText newAdminPhoneNumber;
	MaterialEditText pulseDuration;
	FloatingActionButton send;
    ProgressDialog spinnerSms;
	/**
	 * Set when the confirm dialog shows the spinner and cleared by the status receiver, so dismiss
	 * is called once per spinner.
	 */
	Boolean spinnerSMSisShow = false;

	private Tmp_messages_queue tmp_messages_queue;

	private OnMenufragListener menufragListener;
	Activity mActivity;

	/**
	 * Random ID shared by all messages of the latest send. Results carrying another ID show no
	 * dialog and save nothing.
	 */
	String smsID = "";
	// Messages of the current send not yet reported sent. Each one reports its own result.
	int smsToSend;

	private BroadcastReceiver smsStatusReceiver, smsGeneralReceiver;
	IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
	IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);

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
		// The receiver is created in onCreateView, which runs before onResume, so it exists
		// here. It is registered only while resumed, so errors arriving while paused are missed.
		getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(smsGeneralReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();
        if(intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // Replaces the default device with the stored row whose ID the activity received;
            // every field and command below reads from it.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }

		int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
		int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);

		// Filled by send(), then sent or cleared by ConfirmSMSDialogFragment, which reaches this
		// field directly.
		tmp_messages_queue = new Tmp_messages_queue(getActivity());

		View view = inflater.inflate(R.layout.settings_gate_opener_fragment, container, false);

		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
		// Fill the screen height minus the space taken by the toolbar
		rl.setMinimumHeight(Utils.getScreenHeight(getActivity().getWindowManager()) -
				(int) Utils.convertDpToPixel(81,getActivity().getApplicationContext()));

		newPassword = (MaterialEditText) view.findViewById(R.id.new_password);
		Utils.setupMaterialEditText(newPassword, getString(R.string.new_password), baseEditTextColor, primaryEditTextColor);

		newAdminPhoneNumber = (MaterialEditText) view.findViewById(R.id.new_admin_phone_number);
		Utils.setupMaterialEditText(newAdminPhoneNumber, getString(R.string.new_admin_phone_number), baseEditTextColor, primaryEditTextColor);

		pulseDuration = (MaterialEditText) view.findViewById(R.id.pulse_duration);
		Utils.setupMaterialEditText(pulseDuration, getString(R.string.pulse_duration), baseEditTextColor, primaryEditTextColor);

		enableAlarms = (SwitchCompat) view.findViewById(R.id.enable_alarm);

        send = (FloatingActionButton) view.findViewById(R.id.send);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) send.getLayoutParams();
        // Anchors the send button under the pulse duration field.
        params.addRule(RelativeLayout.BELOW, R.id.pulse_duration);
        send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		// Pulse duration and the alarm switch start at the stored values, so send() queues their
		// commands only when the user changes them. The password and admin fields are not filled
		// here and are sent only when typed.
		pulseDuration.setText(""+device.pulse_duration);
		enableAlarms.setChecked(device.enable_alarms==Define.ENABLE);

		// With 3 queued messages smsToSend starts at 3. The first two sent results for smsID drop
		// it to 2 and 1 and return; the third drops it to 0 and goes on. Because of the
		// short-circuit &&, results for another ID never touch the count.
		smsStatusReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null) {

					// A "sent" for this send waits for the last of its messages.
					if ((intent.getExtras().getString(Define.ACTION_SMS_RESULT).
							equals(Define.ACTION_SMS_SENT)) &&
							(intent.getExtras().getString(Define.SMS_ID).equals(smsID)) && --smsToSend > 0)
						return;

					// The spinner is dismissed on any other result that has extras, even one whose
					// ID does not match. It is not cancelable, so only a broadcast closes it.
					if(spinnerSMSisShow == true) {
						spinnerSMSisShow = false;
						spinnerSms.dismiss();
					}

					if ((intent.getExtras().getString(Define.ACTION_SMS_RESULT).
							equals(Define.ACTION_SMS_SENT)) &&
							(intent.getExtras().getString(Define.SMS_ID).equals(smsID))) {
						// No dialog is shown while the screen is in the background.
						if (MyApplication.isActivityVisible()) {
							DialogFragment smsSent = new SMSsentDialogFragment();
							smsSent.show(getActivity().getFragmentManager(), "smsSent");
						}
						// Saving happens only after the last message of this send is reported
						// sent, whether or not the screen is visible. A not-sent result leaves the
						// stored settings unchanged.
						updateDevice();
					} else if ((intent.getExtras().getString(Define.ACTION_SMS_RESULT).
							equals(Define.ACTION_SMS_NOT_SENT)) &&
							(intent.getExtras().getString(Define.SMS_ID).equals(smsID)) && MyApplication.isActivityVisible()) {
						DialogFragment smsNotSent = new SMSnotSentDialogFragment();
						smsNotSent.show(getActivity().getFragmentManager(), "smsNotSent");
					}
				}
			}
		};

		smsGeneralReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null) {

					// Errors from other phone numbers are ignored; the match against the stored
					// number is exact.
					if (intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
						DialogFragment errorParameters = new ErrorParametersDialogFragment();
						errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
					}
				}
			}
		};

		// Registered until onDestroy, so a result that arrives while the screen is paused still
		// closes the spinner and saves the settings.
		getActivity().registerReceiver(smsStatusReceiver, filterStatus);

		return view;
	}

	private void send(){
		Boolean psw_message = false;
		Boolean admin_message = false;
		Boolean enable_alarms_message = false;
		Boolean pulse_duration_message = false;

		// Dropping old messages and drawing a new 4-character ID means results from an earlier
		// send no longer match smsID.
		tmp_messages_queue.clear();
		smsID = Define.getRandomString(4);

        // Any typed password queues a PASS command; it is not checked.
        if(!newPassword.getText().toString().equals(""))
			psw_message = true;

        if(newAdminPhoneNumber.getText().toString().length() != 0) {
            admin_message = true;
            newAdminPhoneNumber.setError(null);
            // The number must be "+" followed by at least one digit: "+39333" passes, while
            // "39333" or "+" alone fails. A failure returns before any message is queued, so
            // nothing from this send goes out.
            if(!newAdminPhoneNumber.getText().toString().substring(1).matches("[0-9]+") ||
               !newAdminPhoneNumber.getText().toString().substring(0,1).matches("\\+")){
                newAdminPhoneNumber.setError(getString(R.string.phoneNumberError));
                return;
            }
        }

        // The switch is mapped to ENABLE or DISABLE and compared with the stored flag; a command
        // is queued only when they differ.
        if((enableAlarms.isChecked()?Define.ENABLE:Define.DISABLE) != device.enable_alarms)
			enable_alarms_message = true;

		// An empty field or a value different from the stored one counts as a change. With 5
		// stored, typing "5" queues nothing and typing "10" queues PULSE. An empty field is then
		// rejected before anything is queued.
		if(pulseDuration.getText().toString().length() == 0 ||
				Integer.parseInt(pulseDuration.getText().toString()) != device.pulse_duration) {
			pulse_duration_message = true;
            pulseDuration.setError(null);
            if(pulseDuration.getText().toString().length() == 0){
                pulseDuration.setError(getString(R.string.emptyStringError));
                return;
            }
        }

		// Builders run in this order, so PASS is queued ahead of the commands signed with the new
		// password.
		if(psw_message)
			buildNewPswMessage();

		if(admin_message)
			buildNewAdminPhoneNumberMessage();

		if(enable_alarms_message)
			buildEnableAlarmsMessage();

		if(pulse_duration_message)
			buildPulseDurationMessage();

		// When nothing changed, the queue stays empty and no dialog appears.
		if(tmp_messages_queue.size()>0){
			DialogFragment confirm = new ConfirmSMSDialogFragment();
			confirm.show(getActivity().getFragmentManager(), "confirm");
		}
	}

	/**
	 * The format is "<PASS command> <new> <old>". With old "1234" and new "5678" the text ends
	 * "5678 1234". The device keeps the old password until updateDevice stores the new one.
	 */
	private void buildNewPswMessage() {
		String message = Utils.getCommand("PASS", device.language)+" "+newPassword.getText().toString()+" "+device.password;
		tmp_messages_queue.add(device.phone_number,
			message, smsID);
	}

	/**
	 * Signs with the typed new password when there is one, because the PASS command is queued
	 * before this one; otherwise it signs with the stored password.
	 */
	private void buildNewAdminPhoneNumberMessage() {
		String password = device.password;
		if(newPassword.getText().toString().length() != 0)
			password = newPassword.getText().toString();

		String message = Utils.getCommand("ADMIN", device.language)+ " "+
			newAdminPhoneNumber.getText().toString()+" "+password;

		tmp_messages_queue.add(device.phone_number,
			message, smsID);
	}
	
	/**
	 * Uses the same signing rule as the admin builder; the switch is sent as ON or OFF.
	 */
	private void buildEnableAlarmsMessage() {
		String password = device.password;
		if(newPassword.getText().toString().length() != 0)
			password = newPassword.getText().toString();

		String message = Utils.getCommand("ALLARME", device.language)+" "+
			(enableAlarms.isChecked()?"ON":"OFF")+" "+password;

        tmp_messages_queue.add(device.phone_number,
			message, smsID);
	}

	/**
	 * Uses the same signing rule; the field text is sent as typed, and send() has already rejected
	 * it if empty.
	 */
	private void buildPulseDurationMessage() {
		String password = device.password;
		if(newPassword.getText().toString().length() != 0)
			password = newPassword.getText().toString();

		String message = Utils.getCommand("PULSE", device.language)+" "+
			 pulseDuration.getText().toString()+" "+password;

        tmp_messages_queue.add(device.phone_number,
			message, smsID);
	}

	/**
	 * Copies the field values into the device row and writes it back. Password and pulse duration
	 * keep their stored values when their fields are empty, while the alarm flag is always taken
	 * from the switch. The admin number is not stored here.
	 */
	private void updateDevice() {

		if(newPassword.getText().toString().length() != 0)
			device.password = newPassword.getText().toString();

		device.enable_alarms = enableAlarms.isChecked()?Define.ENABLE:Define.DISABLE;

		if(pulseDuration.getText().toString().length() != 0)
			device.pulse_duration = Integer.parseInt(pulseDuration.getText().toString());

		DatabaseHelper DB = new DatabaseHelper(getActivity());
		DB.updateDevice_we110(device);
		DB.closeDB();
	}
	
	/**
	 * Pairs with the registration in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(smsStatusReceiver);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	/**
	 * Each of these dialog fragments builds a MaterialDialog and returns the dialog that the
	 * builder's show() produces.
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
	 * Being static, it reaches the settings screen through the fragment manager by
	 * R.id.settings_fragment rather than through an outer reference, and drives that fragment's
	 * queue.
	 */
	public static class ConfirmSMSDialogFragment extends DialogFragment {
		SettingsGateOpenerFragment settingsGateOpenerFragment;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Build the dialog and set up the button click handler
			MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

			settingsGateOpenerFragment = (SettingsGateOpenerFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);

			// With 3 queued messages, "%S" in the text becomes "3".
			String title = getString(R.string.send_N_message).replace("%S",""+settingsGateOpenerFragment.tmp_messages_queue.size());
			
			builder.content(title)
			.positiveText(R.string.ok)
			.negativeText(R.string.cancel)
			.title(R.string.warning)
			.icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
			.callback(new MaterialDialog.ButtonCallback() {
				
				@Override
				public void onPositive(MaterialDialog dialog) {
					settingsGateOpenerFragment = (SettingsGateOpenerFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);
					Log.d("TOTAL MESSAGES: ", settingsGateOpenerFragment.tmp_messages_queue.size()+" "+settingsGateOpenerFragment.tmp_messages_queue.toString());
					// The countdown is set from the queue size before sending, so the status
					// receiver waits for one sent result per queued message.
					settingsGateOpenerFragment.smsToSend = settingsGateOpenerFragment.tmp_messages_queue.size();
					settingsGateOpenerFragment.tmp_messages_queue.sendMessages();

					settingsGateOpenerFragment.spinnerSms = new ProgressDialog(getActivity());
					settingsGateOpenerFragment.spinnerSms.setCancelable(false);
					settingsGateOpenerFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
					settingsGateOpenerFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					settingsGateOpenerFragment.spinnerSms.show();
					settingsGateOpenerFragment.spinnerSMSisShow = true;
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					settingsGateOpenerFragment = (SettingsGateOpenerFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);
					// Cancel drops the queued messages; the fields keep their text and nothing is
					// saved.
					settingsGateOpenerFragment.tmp_messages_queue.clear();
				}
			});
			
			return builder.show();
		}		
	}	

	public interface OnMenufragListener {
		public void onMenufrag(String menu);
	}
}
