/*
 * Shows the users stored for one device and adds or deletes one by sending a command SMS to the
 * device. The local database changes only after that SMS is reported sent. onCreateView loads the
 * device from the hosting activity's "device_id" extra, fills the list and registers
 * smsStatusReceiver. A long press or the add button puts the command text into tmp_messages_queue
 * under a random smsID, sets sms_type and toDelete or toCreate, then ConfirmSMSDialogFragment
 * sends the queue. smsStatusReceiver matches the result's SMS_ID against smsID, applies the
 * pending change and rebuilds the list, while smsGeneralReceiver listens only between onResume and
 * onPause.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Users;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class UsersFragment extends Fragment {
    FloatingActionButton addUser;

    MaterialEditText phoneNumber,newPassword,newAdminPhoneNumber,pulseDuration;
    SwitchCompat enableAlarms;
    ListView list;
    /**
     * The change waiting for its SMS result; smsStatusReceiver uses toDelete when sms_type is
     * "delete" and toCreate when it is "create".
     */
    Users toDelete, toCreate;
    TextView no_users;
    List<Users> usersList;
    private BroadcastReceiver smsStatusReceiver, smsGeneralReceiver;
    ProgressDialog spinnerSms;
    /**
     * Set to true by ConfirmSMSDialogFragment when it shows spinnerSms, and reset by
     * smsStatusReceiver so the spinner is dismissed only once.
     */
    Boolean spinnerSMSisShow = false;
    private OnMenufragListener menufragListener;
    public LayoutInflater inflater;
    /**
     * A blank device that onCreateView replaces with the database row named by the intent's
     * "device_id" extra.
     */
    Device_we110 device = new Device_we110();
    /**
     * Either "delete" or "create", set just before the command is queued, so the receiver knows
     * which database change the matching result confirms.
     */
    String sms_type;
    int user_position;
    /**
     * Holds the id of the last queued command; result broadcasts with any other SMS_ID are
     * ignored. After a success it is set to "0", so a repeated result carrying the old id no
     * longer matches.
     */
    String smsID = "";
    private Tmp_messages_queue tmp_messages_queue;
    /**
     * Replaced in onCreateView and after each reload by an adapter built on the application
     * context.
     */
    UsersFragment.UsersAdapter usersAdapter = new UsersFragment.UsersAdapter(getActivity());
    IntentFilter filterStatus = new IntentFilter(Define.ACTION_SMS_RESULT);
    IntentFilter filterGeneral = new IntentFilter(Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS);
    Activity mActivity;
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
        // Registered only while resumed, paired with the unregister in onPause, so error-parameter
        // dialogs appear only while this screen is in front.
        getActivity().registerReceiver(smsGeneralReceiver, filterGeneral);
    }
    @Override public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(smsGeneralReceiver);

        // Reloads users from the database and rebuilds the adapter, so the list shows any change
        // that smsStatusReceiver stored.
        DatabaseHelper DB = new DatabaseHelper(getActivity());
        usersList = DB.getUsers(device.id);
        DB.closeDB();
        usersAdapter = new UsersFragment.UsersAdapter(getActivity().getApplicationContext());
        // Adds one placeholder row per user; getView takes the text from usersList by position,
        // not from these strings.
        for (int i = 0; i <usersList.size(); i++) {
            usersAdapter.addUseritem("" + i);
        }
        usersAdapter.notifyDataSetChanged();
        list.setAdapter(usersAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            DatabaseHelper DB = new DatabaseHelper(getActivity());
            // Looks the device up by the "device_id" int extra; device.id and device.phone_number
            // are read below and by both receivers.
            device = DB.getDevice_we110(getActivity().getIntent().getExtras().getInt("device_id"));
            DB.close();
        }
        int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
        int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);
        tmp_messages_queue = new Tmp_messages_queue(getActivity());
        View view = inflater.inflate(R.layout.users_fragment, container, false);


        DatabaseHelper DB = new DatabaseHelper(getActivity());
        // usersList must be loaded before the adapter rows are added, because getView indexes into
        // it.
        usersList = DB.getUsers(device.id);
        DB.closeDB();

        no_users = (TextView) view.findViewById(R.id.no_users);

        // Stored in a field because the adapter's getView inflates its rows through this inflater.
        this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        usersAdapter = new UsersFragment.UsersAdapter(getActivity().getApplicationContext());
        list = (ListView) view.findViewById(R.id.users_list);
        list.setAdapter(usersAdapter);
        // One row per user in list order, so row position equals the usersList index; with three
        // users mData becomes "0","1","2" and getCount returns 3.
        for (int i = 0; i <usersList.size(); i++) {
            usersAdapter.addUseritem("" + i);
        }

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
                new MaterialDialog.Builder(getActivity())
                        .content(getString(R.string.delete_user))
                        .title(R.string.warning).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                String msg;
                                // Valid because each adapter row position is the same index in
                                // usersList.
                                Users user = usersList.get(position);
                                // In gate-opener mode the delete command carries the user's phone
                                // number and the device password; in any other mode it is the
                                // "UTENTE" command with only the user's slot number.
                                if(device.mode==Define.MODE_GATE_OPENER) msg= Utils.getCommand("CANC",device.language)+" "+user.phone_number+" "+device.password;
                                else msg= Utils.getCommand("UTENTE",device.language)+" "+user.number;
                                // A new id ties the coming result broadcast to this request; the
                                // confirm dialog then shows the queue size and sends the queue.
                                smsID = Define.getRandomString(4);
                                tmp_messages_queue.add(device.phone_number,msg,smsID);
                                sms_type="delete";
                                toDelete = user;
                                ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
                                confirm.show(getActivity().getFragmentManager(),"confirm");
                            }
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }
                        }).show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        addUser = (FloatingActionButton) view.findViewById(R.id.send);
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser();
            }
        });
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                        // The spinner is dismissed on any result, before the id is checked.
                        if (spinnerSMSisShow) {
                            spinnerSMSisShow = false;
                            spinnerSms.dismiss();
                        }
                        // Acts only when the result is ACTION_SMS_SENT and its SMS_ID equals the
                        // current smsID; a result for another message changes nothing.
                        if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                            smsID = "0";
                            if (sms_type.equals("delete")) {
                                DatabaseHelper DB = new DatabaseHelper(getActivity());
                                DB.deleteUser(toDelete.id);
                                DB.closeDB();
                            } else if (sms_type.equals("create")) {
                                DatabaseHelper DB = new DatabaseHelper(getActivity());
                                DB.createUser(toCreate);
                                DB.closeDB();
                            }

                            // Reloads from the database after the change so the list matches the
                            // stored users and not the in-memory state.
                            DatabaseHelper DB = new DatabaseHelper(getActivity());
                            usersList = DB.getUsers(device.id);
                            DB.closeDB();
                            usersAdapter = new UsersFragment.UsersAdapter(getActivity().getApplicationContext());
                            for (int i = 0; i <usersList.size(); i++) {
                                usersAdapter.addUseritem("" + i);
                            }
                            usersAdapter.notifyDataSetChanged();
                            list.setAdapter(usersAdapter);
                            // a dialog fragment cannot be shown once the state is saved
                            if (MyApplication.isActivityVisible()) {
                                SMSsentDialogFragment smsSent = new SMSsentDialogFragment();
                                smsSent.show(getActivity().getFragmentManager(), "smsSent");
                            }

                        } else if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_NOT_SENT) && intent.getExtras().getString(Define.SMS_ID).equals(smsID)) {
                            if (MyApplication.isActivityVisible()) {
                                SMSnotSentDialogFragment notSent = new SMSnotSentDialogFragment();
                                notSent.show(getActivity().getFragmentManager(), "smsNotSent");
                            }
                        }
                    }
            }
        };
        smsGeneralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only when the reporting number equals this device's phone number; reports
                // from other devices are ignored.
                if(intent.getExtras()!=null && intent.getExtras().getString("phoneNumber").equals(device.phone_number)) {
                    ErrorParametersDialogFragment errorParameters = new ErrorParametersDialogFragment();
                    errorParameters.show(getActivity().getFragmentManager(), "errorParameters");
                }
            }
        };
        // registered until onDestroy, so a result arriving while paused still stores the change
        getActivity().registerReceiver(smsStatusReceiver, filterStatus);

        return view;
    }
    /**
     * Builds the add dialog with autoDismiss off, so an invalid number keeps it open with the
     * error shown.
     */
    private void addUser(){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.add_new_user)
                .customView(R.layout.layout_add_user, true)
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Empties the queue first, so only this create command is sent and counted
                        // by the confirm dialog.
                        tmp_messages_queue.clear();
                        phoneNumber.setError(null);
                        // Accepts only a leading "+" followed by at least one digit: "+391234"
                        // passes, "391234" fails the first-character test, and "+" alone fails
                        // because the empty rest does not match [0-9]+.
                        if (phoneNumber.getText().toString().length()!=0 && phoneNumber.getText().toString().substring(1).matches("[0-9]+") && phoneNumber.getText().toString().substring(0,1).matches("\\+")){
                            toCreate = new Users();
                            toCreate.device_id = device.id;
                            toCreate.phone_number = phoneNumber.getText().toString();
                            DatabaseHelper DB = new DatabaseHelper(getActivity());
                            // The new slot number is one past the highest stored for this device,
                            // e.g. last 4 gives 5.
                            toCreate.number = DB.getLast_user_number(device.id) + 1;
                            DB.closeDB();
                            String msg;
                            // In gate-opener mode the create command carries the phone number and
                            // device password; otherwise it is "UTENTE" with the slot number and
                            // phone number.
                            if(device.mode==Define.MODE_GATE_OPENER) msg= Utils.getCommand("NUOVO",device.language)+" "+toCreate.phone_number+" "+device.password;
                            else msg= Utils.getCommand("UTENTE",device.language)+" "+toCreate.number+" "+toCreate.phone_number;
                            smsID = Define.getRandomString(4);
                            sms_type="create";
                            tmp_messages_queue.add(device.phone_number,msg,smsID);
                            // Dismissed by hand because autoDismiss is off; the confirm dialog
                            // shows only after a valid number.
                            dialog.dismiss();
                            ConfirmSMSDialogFragment confirm = new ConfirmSMSDialogFragment();
                            confirm.show(getActivity().getFragmentManager(),"confirm");
                        } else {
                            phoneNumber.setError(getString(R.string.phoneNumberError));
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                    }
                })
                .build();

        int baseEditTextColor = getResources().getColor(R.color.material_blue_grey_700);
        int primaryEditTextColor = getResources().getColor(R.color.material_blue_200);
        // Bound after build() and before show(); onPositive reads this field when the send button
        // is pressed.
        phoneNumber = (MaterialEditText) dialog.getCustomView().findViewById(R.id.phone_number);
        Utils.setupMaterialEditText(phoneNumber, getString(R.string.phone_number), baseEditTextColor, primaryEditTextColor);
        dialog.show();
    }


    /**
     * Gets the queue by looking up the fragment held under R.id.settings_fragment, so it works
     * only while a UsersFragment is hosted there. The title's "%S" becomes the queue size, e.g.
     * one queued command gives "1".
     */
    public static class ConfirmSMSDialogFragment extends DialogFragment {
        UsersFragment usersFragment;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            usersFragment = (UsersFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);
            String title = getString(R.string.send_N_message);
            title = title.replace("%S",""+usersFragment.tmp_messages_queue.size());
            builder .content(title)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .title(R.string.warning).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_warning_amber_24dp))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Looks the fragment up again when the button is pressed instead of
                            // reusing the one found while the dialog was built.
                            usersFragment = (UsersFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);
                            Log.d("TOTAL MESSAGES: ", usersFragment.tmp_messages_queue.size()+" "+usersFragment.tmp_messages_queue.toString());
                            // Sends the queue, then shows a spinner that cannot be cancelled;
                            // spinnerSMSisShow lets smsStatusReceiver dismiss it when the first
                            // result arrives.
                            usersFragment.tmp_messages_queue.sendMessages();
                            usersFragment.spinnerSms = new ProgressDialog(getActivity());
                            usersFragment.spinnerSms.setCancelable(false);
                            usersFragment.spinnerSms.setMessage(getString(R.string.sendingSMS));
                            usersFragment.spinnerSms.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            usersFragment.spinnerSms.show();
                            usersFragment.spinnerSMSisShow = true;
                        }
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            usersFragment = (UsersFragment)getFragmentManager().findFragmentById(R.id.settings_fragment);
                            // Cancelling empties the queue, so the discarded command is not sent
                            // later along with another one.
                            usersFragment.tmp_messages_queue.clear();
                        }
                    });
            return builder.show();
        }
    }
    public static class ErrorParametersDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity())
                    .title(R.string.error).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok);
            return error.show();
        }
    }
    /**
     * Shows an error saying that no SMS reply was received, with a single OK button.
     */
    public static class TimeOutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder timeout = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return timeout.show();
        }
    }
    public static class SMSsentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder sent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSsent))
                    .title(R.string.successful).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok);
            return sent.show();
        }
    }
    public static class SMSnotSentDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialDialog.Builder notSent = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error).icon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);
            return notSent.show();
        }
    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the status receiver registered in onCreateView; it stays active through
        // pauses until this point.
        getActivity().unregisterReceiver(smsStatusReceiver);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    ////////////////******************************  LIST MANAGER----------------------------------------------------------
    public class UsersAdapter extends BaseAdapter {
        Context MyContext;
        public UsersAdapter(Context context) {
            MyContext = context;
        }

        public ArrayList<String> mData = new ArrayList<String>();

        /**
         * Positions of separator rows; only addSeparatorItem fills it.
         */
        public TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        public TreeSet<Integer> mUserSet = new TreeSet<Integer>();

        public LayoutInflater mInflater;

        // Item view types
        public static final int TYPE_SEPARATOR = 1;
        public static final int TYPE_USER = 0;
        public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        public void addUseritem(final String item) {
            mData.add(item);

            mUserSet.add(mData.size() -1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Separator positions get TYPE_SEPARATOR and every other position gets TYPE_USER,
            // whether or not it is in mUserSet.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : mUserSet.contains(position) ? TYPE_USER : TYPE_USER;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, 0 and 1, so TYPE_MAX_COUNT is 2.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            // Switches the no_users message on as a side effect whenever the list asks for the row
            // count and there are no rows.
            if (mData.size()==0) no_users.setVisibility(View.VISIBLE);
            else no_users.setVisibility(View.GONE);
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // USER ITEM
            if (view == null) {
                // Reuses convertView when one is given; every row uses the user item layout.
                view = inflater.inflate(R.layout.layout_user_item, parent, false);
            }

            TextView phoneNumber = (TextView)view.findViewById(R.id.phone_number);

            // The text comes from usersList at the same position, not from mData.
            phoneNumber.setText(usersList.get(position).phone_number);

            return view;
        }


    }


    public interface OnMenufragListener {
        void onMenufrag(String input);
    }
}
