/*
 * Shows the stored devices in a grid whose last cell is an "add" placeholder, opens the matching
 * mode screen when a device is tapped, offers edit or delete on long press, and walks a new device
 * through a chain of dialogs. The chain goes model, language, type, then name and phone number;
 * gate openers then also get an admin question, a password, and an optional admin SMS. Each step
 * calls the next one from its callback and writes into the shared newDevice. saveDevice stores
 * newDevice and rebuilds devices with the placeholder appended, so the adapter and the click
 * handlers treat the last index as the add cell. When an admin SMS is queued, smsStatusReceiver
 * matches the broadcast's id against smsID before saving, and the dialog fragments read devices
 * and helpPosition straight from the activity.
 */
package com.selvitra.wecontrol110;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class DevicesActivity extends ActionBarActivity {
	GridView DeviceGrid;

	/**
	 * Stored devices followed by one placeholder entry. getView, onItemClick and onItemLongClick
	 * all treat index size() - 1 as the add cell.
	 */
	List<Device_we110> devices;
	/**
	 * The adapter reads devices directly instead of keeping a copy, so every reload or removal
	 * must be followed by notifyDataSetChanged.
	 */
	ImageAdapter imageAdapter = new ImageAdapter(this);

	//NewDevice fragment
	MaterialEditText phoneNumber;
	/**
	 * These fields are reassigned each time setNamePhoneNumber or setPassword builds its dialog.
	 * The button callbacks read the fields rather than locals, so they validate the inputs of the
	 * dialog built most recently.
	 */
	MaterialEditText name;
	MaterialEditText password;
	MaterialEditText adminPhoneNumber;
	/**
	 * The colored circle in the name/phone dialog. setColor repaints it after a color is picked.
	 */
	ImageView deviceCircle;
	/**
	 * Set by each setColor call and read by that dialog's OK callback.
	 */
	ColorPicker colorPicker;

	/**
	 * The device being built by the dialog chain. A fresh one is created on each tap of the add
	 * cell, and saveDevice inserts it.
	 */
	Device_we110 newDevice;
	/**
	 * Index of the long-pressed cell. PressDeviceDialogFragment and DeleteDeviceDialogFragment
	 * read it from the activity because they receive no arguments.
	 */
	int helpPosition;
	/**
	 * Hex color given to each new device, also used as the fill of the add cell.
	 */
	String color = Define.DEFAULT_COLOR;

	/**
	 * Tracks whether spinnerSms is on screen, so the receiver dismisses the spinner only once.
	 */
	Boolean spinnerSMSisShow=false;
	ProgressDialog spinnerSms;

	public static final int REQ_CODE_PERMISSION_SEND_SMS = 1;
	public static final int REQ_CODE_PERMISSION_CALL_PHONE = 2;

	/**
	 * Holds outgoing SMS until the user confirms them. setDeviceAdmin clears it before queuing the
	 * admin command.
	 */
	private Tmp_messages_queue tmp_messages_queue;
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause, so SMS results are
	 * handled only while this screen is in the foreground.
	 */
	private BroadcastReceiver smsStatusReceiver;
	/**
	 * Id of the admin message most recently queued. Broadcasts carrying any other id still dismiss
	 * the spinner but trigger no dialog and no save.
	 */
	String smsID="";

	IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();

		//reload DeviceList
		DatabaseHelper DB = new DatabaseHelper(this);
		devices = DB.getAllDevices_we110();
		DB.closeDB();
		//Append the "add device" placeholder item
		Device_we110 addDevice = new Device_we110();
		addDevice.name = getString(R.string.add_new_device_we110);
		addDevice.image = "";
		// The placeholder must stay the last element, because every position check compares
		// against size() - 1.
		devices.add(addDevice);
		//Notify adapter
		imageAdapter.notifyDataSetChanged();
		DeviceGrid.setAdapter(imageAdapter);

		// Registering here and unregistering in onPause keeps the register and unregister calls
		// paired across resume cycles.
		registerReceiver(smsStatusReceiver, filterStatus);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(smsStatusReceiver);
		MyApplication.activityPaused();
	}


	/**
	 * Loads the list, wires up the grid and its listeners, builds the SMS result receiver, and
	 * starts the permission requests.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices);
		tmp_messages_queue = new Tmp_messages_queue(this);

		DatabaseHelper DB = new DatabaseHelper(this);
		devices = DB.getAllDevices_we110();
		DB.closeDB();

		Device_we110 addDevice = new Device_we110();
			addDevice.name = getString(R.string.add_new_device_we110);
			addDevice.image="";
			devices.add(addDevice);




		DeviceGrid = (GridView) findViewById(R.id.MyGrid);
		DeviceGrid.setAdapter(imageAdapter);

		DeviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the last cell starts the new-device chain. Any other position is a
				// stored device.
				if (position == devices.size() - 1) {
					//Add new device
					if (position != devices.size() - 1
							&& devices.get(position).configured == 0)
						return;

					// A fresh object each time, so values from a dialog chain that was abandoned
					// earlier do not carry over.
					newDevice = new Device_we110();
					newDevice.color = color;

					setDeviceModelDialog();

				} else {
					//Go to the device
					Device_we110 device = devices.get(position);

					// 0 heating, 1 air conditioning, 2 telecontrol, 3 gate opener
					switch (device.mode) {
						// Each known mode opens its own activity with the device's database id
						// under "device_id" and finishes this one.
						case Define.MODE_HEATING:
							Intent modeHeatingIntent = new Intent(getApplicationContext(), ModeHeatingActivity.class);
							modeHeatingIntent.putExtra("device_id", device.id);
							startActivity(modeHeatingIntent);
							finish();
							break;
						case Define.MODE_AIRCONDITIONING:
							Intent modeAirConditioningIntent = new Intent(getApplicationContext(), ModeAirConditioningActivity.class);
							modeAirConditioningIntent.putExtra("device_id", device.id);
							startActivity(modeAirConditioningIntent);
							finish();
							break;
						case Define.MODE_TELECONTROL:
							Intent modeTelecontrolIntent = new Intent(getApplicationContext(), ModeTelecontrolActivity.class);
							modeTelecontrolIntent.putExtra("device_id", device.id);
							startActivity(modeTelecontrolIntent);
							finish();
							break;
						case Define.MODE_GATE_OPENER:
							Intent modeGateOpenerIntent = new Intent(getApplicationContext(), ModeGateOpenerActivity.class);
							modeGateOpenerIntent.putExtra("device_id", device.id);
							startActivity(modeGateOpenerIntent);
							finish();
							break;
						default:
							break;
					}
					// Reached for every device tap, so this screen also closes when the mode
					// matches none of the cases.
					finish();
				}

			}

		});
		DeviceGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder has no long-press menu, so helpPosition only ever points at a
				// stored device.
				if(position!=devices.size() - 1) {
					helpPosition = position;
					PressDeviceDialogFragment pressDevice = new PressDeviceDialogFragment();
					pressDevice.show(getFragmentManager(), "test");
				}
				return true;
			}
		});


		smsStatusReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Broadcasts without extras are ignored entirely.
				if(intent.getExtras()!=null) {
					// The spinner is dismissed for any broadcast with extras, before the id is
					// compared.
					if (spinnerSMSisShow) {
						spinnerSMSisShow = false;
						spinnerSms.dismiss();
					}

					// Sent, with the matching id: the success dialog is shown and the device is
					// saved with its admin number kept.
					if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)
							&& intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
						SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
						smsSent.show(getFragmentManager(), "smsSent");
						saveDevice();
					}
					else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT)
							&& intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
						// Not sent, with the matching id: the admin number is cleared, so the
						// device is stored as if no admin was set, though password and admin flag
						// remain.
						SMSnotSentDialogFragment smsNotSent = new SMSnotSentDialogFragment();
						smsNotSent.show(getFragmentManager(), "smsNotSent");
						newDevice.admin_phone_number = "";
						saveDevice();
					}
				}

			}
		};


		// Permissions are requested one at a time. onRequestPermissionsResult chains to the other
		// request, and any refusal finishes the activity. The receiver is registered in onResume only.
		Log.d("DevicesActivity()", "Check SMS permission");
		// If the first check passes, only CALL_PHONE is checked. The following branches mirror the
		// chain in onRequestPermissionsResult.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.SEND_SMS},
					REQ_CODE_PERMISSION_SEND_SMS);
		}
		else {
			Log.d("DevicesActivity()", "Check phone permission");
			permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CALL_PHONE},
						REQ_CODE_PERMISSION_CALL_PHONE);
			}
		}


	}

	/**
	 * Maps positions in devices to grid cells. Position i shows devices.get(i), and the last
	 * position shows the add icon.
	 */
	public class ImageAdapter extends BaseAdapter {

		Context MyContext;

		public ImageAdapter(Context _MyContext) {
			MyContext = _MyContext;
		}

		public int getCount() {
			return devices.size();
		}

		public Device_we110 getItem(int i) {
			return devices.get(i);
		}

		public long getItemId(int i) {
			// The item id is the list position, not the device's database id.
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {


			View MyView = convertView;
			// The view is inflated only when none is recycled; text, color and icon are set on
			// every call, so a recycled convertView shows the device of its new position.
			if (convertView == null)// if it's not recycled, initialize some
			{

				LayoutInflater li = getLayoutInflater();
				MyView = li.inflate(R.layout.gridview_layout, null);

				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Each cell is half the shorter screen side after subtracting 16 px. For example,
				// on 1080x1920 the width is 1064, the height is 1904, circleSize is 1064, and the
				// cell is 532x532 px.
				int width = size.x-16;
				int height = size.y-16;
				int circleSize = width;
				if(height<width) circleSize = height;


				MyView.setLayoutParams(new GridView.LayoutParams(circleSize / 2, circleSize / 2));
			}

			TextView text = (TextView) MyView.findViewById(R.id.grid_item_text);
			text.setText(devices.get(position).name);

			ImageView deviceCircle = (ImageView) MyView.findViewById(R.id.grid_item_circle);
			int device_color;

			// Only stored devices with a non-empty color get a fill and a mode icon. The
			// placeholder at the last index is skipped here and drawn below.
			if (position < devices.size() - 1 && devices.get(position).color != null
					&& !devices.get(position).color.equals("")) {

				// The stored string must be in a form Color.parseColor accepts, such as the
				// "#RRGGBB" that setColor writes.
				device_color = Color.parseColor(devices.get(position).color);

				StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
				DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
				// Child 2 of the background selector is taken to be the normal-state shape.
				// Setting its color changes the circle's resting fill, so reordering the
				// selector's items would recolor a different state.
				GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
				normalItem.setColor(device_color);
				switch (devices.get(position).mode) {
					case Define.MODE_HEATING:
						deviceCircle.setImageResource(R.drawable.ic_flame_36dp);
						break;
					case Define.MODE_AIRCONDITIONING:
						deviceCircle.setImageResource(R.drawable.ic_snow_36dp);
						break;
					case Define.MODE_TELECONTROL:
						deviceCircle.setImageResource(R.drawable.ic_settings_applications_white_36dp);
						break;
					case Define.MODE_GATE_OPENER:
						deviceCircle.setImageResource(R.drawable.ic_vpn_key_white_36dp);
						break;
					default:
						break;
				}
			}

			if (position == devices.size() - 1) {
				// The add icon sits in a fixed 56 dp square converted to pixels, rather than the
				// size the layout gives device icons.
				deviceCircle.setLayoutParams(new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(56,getApplicationContext()), (int) Utils.convertDpToPixel(56, getApplicationContext())));

				// The icon to display an add item
				deviceCircle.setImageResource(R.drawable.ic_add_white_24dp);


				// The add cell uses the activity's color field, which matches the default color of
				// new devices.
				device_color = Color.parseColor(color);
				StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
				DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
				GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
				normalItem.setColor(device_color);
			}

			return MyView;
		}
	}


	/**
	 * Both images set the model and advance to the language dialog. Closing the dialog any other
	 * way ends the chain with nothing saved.
	 */
	private void setDeviceModelDialog() {
		// 1 black model, 0 white model
		newDevice.model = Define.MODEL_BLACK;

		MaterialDialog deviceModelDialog = new MaterialDialog.Builder(this)
				.title(R.string.select_device_model)
				.customView(R.layout.select_device_model, true)
				.build();

		View view = deviceModelDialog.getCustomView();

		ImageView black = (ImageView) view.findViewById(R.id.we110_black);
		ImageView white = (ImageView) view.findViewById(R.id.we110_white);

		black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newDevice.model = Define.MODEL_BLACK;
				setFwLangDialog();
				deviceModelDialog.dismiss();
			}
		});

		white.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newDevice.model = Define.MODEL_WHITE;
				setFwLangDialog();
				deviceModelDialog.dismiss();
			}
		});

		deviceModelDialog.show();
	}

	/**
	 * Italian is preset; the list's index 0 maps to LANG_IT and index 1 to LANG_EN. Choosing an
	 * item moves straight to the type dialog.
	 */
	private void setFwLangDialog() {
		// 0 italian, 1 english
		newDevice.language = Define.LANG_IT;

		new MaterialDialog.Builder(this)
				.title(R.string.select_device_language)
				.items(getString(R.string.italian), getString(R.string.english))
				.itemsCallbackSingleChoice(
						-1,
						new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								switch (which) {
									case 0:
										newDevice.language = Define.LANG_IT;
										break;
									case 1:
										newDevice.language = Define.LANG_EN;
										break;
									default:
										break;
								}

								setFwTypeDialog();

								return true;
							}
						})
				.show();
	}

	/**
	 * The list offers three types with no air-conditioning entry. Index 0 maps to heating, 1 to
	 * telecontrol and 2 to gate opener, and gate opener is preset.
	 */
	private void setFwTypeDialog() {
		newDevice.mode = Define.MODE_GATE_OPENER;

		new MaterialDialog.Builder(this)
				.title(R.string.select_device_type)
				.items(getString(R.string.thermostat), getString(R.string.telecontrol), getString(R.string.gate_opener))
				.itemsCallbackSingleChoice(
						-1,
						new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								switch (which) {
									case 0:
										newDevice.mode = Define.MODE_HEATING;
										break;
									case 1:
										newDevice.mode = Define.MODE_TELECONTROL;
										break;
									case 2:
										newDevice.mode = Define.MODE_GATE_OPENER;
										break;
									default:
										break;
								}

								setNamePhoneNumber();

								return true;
							}
						})
				.show();
	}

	/**
	 * Reached only for gate openers. Yes asks for a password and admin number; No clears both and
	 * saves at once.
	 */
	private void setUserType() {
		new MaterialDialog.Builder(this)
				.content(R.string.are_you_admin)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						newDevice.admin = 1;
						setPassword();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						newDevice.admin = 0;
						newDevice.password = "";
						newDevice.admin_phone_number = "";
						saveDevice();
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * autoDismiss(false) keeps the dialog open while fields show errors. Only valid input
	 * dismisses it, and only after the next step has started.
	 */
	private void setNamePhoneNumber() {

		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.device_information)
				.customView(R.layout.set_name_phone_number, true)
				.positiveText(R.string.save)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						name.setError(null);
						if (name.getText().toString().length() == 0) {
							name.setError(getString(R.string.emptyStringError));
						}
						else {
							phoneNumber.setError(null);
							// The number must be "+" followed by one or more digits. "+391234567"
							// passes, "391234567" fails on its first character, and "+" alone
							// fails because the empty rest does not match [0-9]+. The length check
							// runs first, so substring never sees an empty string.
							if (phoneNumber.getText().toString().length() == 0 || !phoneNumber.getText().toString().substring(1).matches("[0-9]+") || !phoneNumber.getText().toString().substring(0, 1).matches("\\+"))
								phoneNumber.setError(getString(R.string.phoneNumberError));
							else {
								// All whitespace is removed from the name, so "My Gate" is stored
								// as "MyGate".
								newDevice.name = name.getText().toString().replaceAll("\\s+","");
								newDevice.phone_number = phoneNumber.getText().toString();

								// Heating, air conditioning and telecontrol are saved now, and
								// gate openers continue to the admin question. Any other mode
								// saves nothing, though the dialog still closes.
								switch (newDevice.mode) {
									case Define.MODE_HEATING:
									case Define.MODE_AIRCONDITIONING:
									case Define.MODE_TELECONTROL:
										saveDevice();
										break;
									case Define.MODE_GATE_OPENER:
										setUserType();
										break;
									default:
										break;
								}
								dialog.dismiss();
							}
						}


					}

					@Override
					public void onNegative(MaterialDialog dialog) {
					}
				})
				.build();

		int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
		int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);
		View view = dialog.getCustomView();
		phoneNumber = (MaterialEditText) view.findViewById(R.id.phoneNumber);
		Utils.setupMaterialEditText(phoneNumber,getString(R.string.device_phone_number),baseEditTextColor,primaryEditTextColor);

		name = (MaterialEditText) view.findViewById(R.id.name);
		Utils.setupMaterialEditText(name,getString(R.string.device_name),baseEditTextColor,primaryEditTextColor);

		deviceCircle = (ImageView) view.findViewById(R.id.deviceImage);
		StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();

		DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
		GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
		// The circle starts with newDevice.color. Tapping it opens setColor, which can change that
		// color before saving.
		normalItem.setColor(Color.parseColor(newDevice.color));

		deviceCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColor();
			}
		});


		dialog.show();
	}



	/**
	 * Validation follows the same rules as setNamePhoneNumber. Here the admin number comes from
	 * the view with id phoneNumber inside set_password.
	 */
	private void setPassword() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.insert_the_password)
				.customView(R.layout.set_password, true)
				.positiveText(R.string.next)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						password.setError(null);
						if (password.getText().toString().length() == 0) {
							password.setError(getString(R.string.emptyStringError));
						}
						else {
							adminPhoneNumber.setError(null);
							if (adminPhoneNumber.getText().toString().length() == 0 || !adminPhoneNumber.getText().toString().substring(1).matches("[0-9]+") || !adminPhoneNumber.getText().toString().substring(0, 1).matches("\\+"))
								adminPhoneNumber.setError(getString(R.string.phoneNumberError));
							else {
								newDevice.password = password.getText().toString();
								newDevice.admin_phone_number = adminPhoneNumber.getText().toString();
								// Password and admin number are already stored on newDevice, so
								// every outcome of setDeviceAdmin saves them or clears the number.
								setDeviceAdmin();
								dialog.dismiss();
							}
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
					}
				})
				.build();

		int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
		int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);
		View view = dialog.getCustomView();
		password = (MaterialEditText) view.findViewById(R.id.psw);
		Utils.setupMaterialEditText(password,getString(R.string.password),baseEditTextColor,primaryEditTextColor);

		adminPhoneNumber = (MaterialEditText) view.findViewById(R.id.phoneNumber);
		Utils.setupMaterialEditText(adminPhoneNumber,getString(R.string.admin_phone_number),baseEditTextColor,primaryEditTextColor);

		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQ_CODE_PERMISSION_SEND_SMS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.d("DevicesActivity()", "onRequestPermissionsResult() - Check phone permission");
					int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.CALL_PHONE},
								REQ_CODE_PERMISSION_CALL_PHONE);
					}

				} else {
					finish();
				}
				break;
			}
			case REQ_CODE_PERMISSION_CALL_PHONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.d("DevicesActivity()", "onRequestPermissionsResult() - Check SMS permission");
					int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.SEND_SMS},
								REQ_CODE_PERMISSION_SEND_SMS);
					}
				} else {
					finish();
				}
				break;
			}

		}
	}

	/**
	 * Declared static so the framework can recreate the fragment. It holds no reference to the
	 * activity beyond getActivity().
	 */
	public static class SMSsentDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog.Builder sent = new MaterialDialog.Builder(getActivity())

					.content(getString(R.string.SMSsent))
					.title(R.string.successful)
					.icon(ContextCompat.getDrawable(getActivity().
									getApplicationContext(),
							R.drawable.ic_done_green_24dp))
					.positiveText(R.string.ok);



			// show() builds and displays the MaterialDialog, which then serves as this fragment's
			// dialog.
			return sent.show();
		}
	}


	public static class SMSnotSentDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
					.content(getString(R.string.SMSnotSent))
					.title(R.string.error)
					.icon(ContextCompat.getDrawable(getActivity().getApplicationContext(),
							R.drawable.ic_error_red_24dp))
					.positiveText(R.string.ok);


			return notSent.show();
		}
	}


	/**
	 * Yes queues the admin command and asks for SMS confirmation. No saves the device without an
	 * admin number.
	 */
	private void setDeviceAdmin() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.content(R.string.set_this_number_as_admin_into_device)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Clearing first leaves this command as the only queued message, so the
						// confirmation shows a count of 1.
						tmp_messages_queue.clear();
						// A random 4-character id is kept in smsID, so the receiver can tell this
						// message's result from others.
						smsID = Define.getRandomString(4);
						// The message is the command word for the device's language, the admin
						// number and the password, separated by single spaces, for example "<word>
						// +391234567 1234".
						String msg = Utils.getCommand("ADMIN",newDevice.language) + " " + newDevice.admin_phone_number + " " + newDevice.password;
						tmp_messages_queue.add(newDevice.phone_number,msg,smsID);
						confirmSMSDialogFragment();
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						newDevice.admin_phone_number = "";
						saveDevice();

						dialog.dismiss();
					}
				})
				.build();
		dialog.show();
	}



	/**
	 * The final step of every branch of the chain. It marks the device configured, inserts it,
	 * keeps the returned row id, then rebuilds devices from the database with the placeholder
	 * appended.
	 */
	private void saveDevice() {
		Log.d(getLocalClassName(), "Create device");
		newDevice.configured = 1;
		DatabaseHelper DB = new DatabaseHelper(this);
		// The row id returned by the insert is narrowed to int to fit the id field.
		newDevice.id = (int) DB.createDevice_we110(newDevice);
		Log.d("Device id = ", " " + newDevice.id);
		DB.closeDB();

		//reload DeviceList
		DatabaseHelper DBreload = new DatabaseHelper(this);
		devices = DBreload.getAllDevices_we110();
		DBreload.closeDB();
		//Append the "add device" placeholder item
		Device_we110 addDevice = new Device_we110();
		addDevice.image = "";
		devices.add(addDevice);
		//Notify adapter
		imageAdapter.notifyDataSetChanged();
		DeviceGrid.setAdapter(imageAdapter);




	}

	/**
	 * The picker opens on the current color. OK stores the new color and repaints the dialog's
	 * circle; Cancel leaves newDevice.color unchanged.
	 */
	private void setColor() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.select_a_color)
				.customView(R.layout.set_color, true)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Masking drops the alpha byte, so 0xFF3366CC is formatted as "#3366CC", a
						// string Color.parseColor reads back.
						newDevice.color = String.format("#%06X", (0xFFFFFF & colorPicker.getColor()));

						StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
						DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
						GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
						normalItem.setColor(Color.parseColor(newDevice.color));
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				})
				.build();

		View view = dialog.getCustomView();
		colorPicker = (ColorPicker) view.findViewById(R.id.picker);
		SVBar svBar = (SVBar) view.findViewById(R.id.svbar);

		colorPicker.addSVBar(svBar);

		// Setting both the old center and the current color lets the picker show the previous
		// color beside the new choice.
		colorPicker.setOldCenterColor(Color.parseColor(newDevice.color));
		colorPicker.setColor(Color.parseColor(newDevice.color));
		dialog.show();
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default handling finishes the activity, System.exit(1) ends the whole process.
		System.exit(1);
	}

	/**
	 * Deletes the long-pressed device and its users from the database, then removes it from
	 * devices and refreshes the grid.
	 */
	public static class DeleteDeviceDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog.Builder delete = new MaterialDialog.Builder(getActivity())
					.title(((DevicesActivity) getActivity()).devices.get((
							(DevicesActivity) getActivity()).
							helpPosition).name)
					.content(getString(R.string.delete_this_device))
					.positiveText(R.string.ok)
					.negativeText(R.string.cancel)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {

							int position = ((DevicesActivity) getActivity()).helpPosition;
							DatabaseHelper DB = new DatabaseHelper(getActivity().getApplicationContext());


							// The device id is read from devices before the element is removed
							// below, so both deletes use the same id.
							DB.deleteDevice_we110(((DevicesActivity) getActivity()).devices.get(position).id);
							DB.deleteUser_by_device(((DevicesActivity) getActivity()).devices.get(position).id);
							DB.closeDB();

							((DevicesActivity) getActivity()).devices.remove(position);
							((DevicesActivity) getActivity()).imageAdapter.notifyDataSetChanged();
							((DevicesActivity) getActivity()).DeviceGrid.setAdapter(((DevicesActivity) getActivity()).imageAdapter);

						}

						@Override
						public void onNegative(MaterialDialog dialog) {

						}
					})
					;

			return delete.show();
		}
	}

	/**
	 * Edit opens EditDeviceActivity with the device id and finishes this screen. Delete opens the
	 * delete confirmation, and the neutral button only closes the menu.
	 */
	public static class PressDeviceDialogFragment extends DialogFragment {



		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog.Builder press = new MaterialDialog.Builder(getActivity())
					.title(((DevicesActivity) getActivity()).devices.get(((DevicesActivity) getActivity()).
							helpPosition).name)

					.content(getString(R.string.select_an_action))

					.positiveText(R.string.edit)
					.negativeText(R.string.delete)
					.neutralText(R.string.cancel)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Intent editIntent = new Intent(getActivity().getApplicationContext(), EditDeviceActivity.class);
							int position = ((DevicesActivity) getActivity()).helpPosition;
							editIntent.putExtra("device_id",
									((DevicesActivity) getActivity()).devices.get(position).id);
							startActivity(editIntent);
							((DevicesActivity) getActivity()).finish();

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							DeleteDeviceDialogFragment deleteDevice = new DeleteDeviceDialogFragment();
							deleteDevice.show(getFragmentManager(), "delete");
						}
					});

			return press.show();
		}
	}

	public void confirmSMSDialogFragment()
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		// The "%S" in the string resource is replaced with the queue size, giving "1" for the
		// single admin command.
		String title = getString(R.string.send_N_message).replace("%S", "" + tmp_messages_queue.size());
		builder.content(title)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.title(R.string.warning)
				.icon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Sends the queued messages, then shows a non-cancelable spinner that
						// stays until the receiver gets a result broadcast.
						tmp_messages_queue.sendMessages();

						spinnerSms = new ProgressDialog(DevicesActivity.this);
						spinnerSms.setCancelable(false);
						spinnerSms.setMessage(getString(R.string.sendingSMS));
						spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						spinnerSms.show();
						spinnerSMSisShow=true;
					}
					@Override
					public void onNegative(MaterialDialog dialog) {
						// Cancel drops the queued command and saves the device without an admin
						// number.
						tmp_messages_queue.clear();
						newDevice.admin_phone_number = "";
						saveDevice();
					}
				});

		builder.show();
	}

}
