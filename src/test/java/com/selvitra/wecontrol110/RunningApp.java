package com.selvitra.wecontrol110;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Users;
import com.selvitra.wecontrol110.smsManager.WE110smsReceiver;
import com.selvitra.wecontrol110.smsManager.WE110smsSender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as a phone would: the launcher starts it, started services run,
 * the radio answers each SMS and the WE110 device replies by SMS.
 */
public class RunningApp {

    public final Application application = RuntimeEnvironment.getApplication();
    public ServiceController<WE110smsReceiver> receiver;
    public ServiceController<WE110smsSender> sender;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId = 1;

    /** Taps the launcher icon with the SMS and phone permissions granted, and runs the services. */
    public static RunningApp start() {
        RunningApp app = new RunningApp();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE);
        Intent launch = app.application.getPackageManager().getLaunchIntentForPackage(app.application.getPackageName());
        app.startActivity(launch);
        return app;
    }

    /**
     * Starts an activity from its intent as the system would: the one on top pauses, the new one
     * comes up and the one below stops; each one that has finished is destroyed. Then runs what it
     * started.
     */
    public Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            if (top != null) {
                top.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            activities.add(controller);
            if (top != null) {
                top.stop();
            }
            for (ActivityController<? extends Activity> finished : new ArrayList<>(activities)) {
                if (finished.get().isFinishing()) {
                    if (finished == controller) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    activities.remove(finished);
                }
            }
            runServices();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the app started last, started as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> activityClass) {
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return (T) startActivity(intent);
    }

    /** Hands each recorded service start to its service, creating the service the first time. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(WE110smsReceiver.class.getName())) {
                receiver = start(receiver, WE110smsReceiver.class, intent);
            } else if (service.equals(WE110smsSender.class.getName())) {
                sender = start(sender, WE110smsSender.class, intent);
            }
        }
        idle();
    }

    private <T extends Service> ServiceController<T> start(ServiceController<T> controller, Class<T> serviceClass, Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
        } else {
            controller.withIntent(intent);
        }
        return controller.startCommand(0, startId++);
    }

    /** Presses Home: the screen on top pauses, stops and saves its state. */
    public void home() {
        activities.get(activities.size() - 1).pause().stop().saveInstanceState(new Bundle());
    }

    /** The last SMS handed to the radio, or null. */
    public ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's answer to the last SMS sent: Activity.RESULT_OK or an SmsManager error. */
    public void radio(int resultCode) {
        try {
            PendingIntent sentIntent = lastSms().getSentIntent();
            sentIntent.send(application, resultCode, null);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The device's SMS reply reaching the phone. */
    public void reply(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        application.sendOrderedBroadcast(intent, null);
        idle();
    }

    /** Taps OK on the dialog shown last and hands the queued SMS to the sender. */
    public void confirm() {
        press(DialogAction.POSITIVE);
        runServices();
    }

    /** Taps the device at the given position of the device list started last and starts the screen it opens. */
    public <T extends Activity> T open(int position, Class<T> screen) {
        GridView grid = (GridView) next(DevicesActivity.class).findViewById(R.id.MyGrid);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return next(screen);
    }

    /** Opens the first device's screen, then taps the given row of its drawer and starts the screen it opens. */
    public <T extends Activity> T openFromDrawer(Class<? extends Activity> modeScreen, int row, Class<T> screen) {
        ListView drawer = (ListView) open(0, modeScreen).findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        return next(screen);
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MaterialDialog shown last, once the main looper is idle. */
    public static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog shown last. */
    public static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /** The message that the dialog shows. */
    public static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    /** Long-presses the item at the given position of a list or grid. */
    public static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    /** Taps the refresh item of the screen's menu. */
    public static void refresh(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        idle();
    }

    /** The text that a TextView of the screen shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an ImageView of the screen shows. */
    public static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A device as the app adds one, configured and in its default colour; not stored yet. */
    public static Device_we110 device(String name, String phone, int mode, int language) {
        Device_we110 device = new Device_we110();
        device.name = name;
        device.phone_number = phone;
        device.mode = mode;
        device.language = language;
        device.configured = 1;
        device.color = "#90caf9";
        return device;
    }

    /** Stores the device and returns it with its new id. */
    public static Device_we110 store(Device_we110 device) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        device.id = (int) DB.createDevice_we110(device);
        DB.closeDB();
        return device;
    }

    /** Stores the changed fields of a stored device. */
    public static void update(Device_we110 device) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        DB.updateDevice_we110(device);
        DB.closeDB();
    }

    /** The stored device with the given id. */
    public static Device_we110 stored(long id) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Device_we110 device = DB.getDevice_we110(id);
        DB.closeDB();
        return device;
    }

    /** The stored device with the given phone number. */
    public static Device_we110 stored(String phone) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Device_we110 device = DB.getDevice_we110_by_phone_number(phone);
        DB.closeDB();
        return device;
    }

    /** All stored devices. */
    public static List<Device_we110> stored() {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<Device_we110> all = DB.getAllDevices_we110();
        DB.closeDB();
        return all;
    }

    /** Stores a user of the device. */
    public static void storeUser(Device_we110 device, int number, String phone) {
        Users user = new Users();
        user.device_id = device.id;
        user.number = number;
        user.phone_number = phone;
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        DB.createUser(user);
        DB.closeDB();
    }

    /** The stored users of the device. */
    public static List<Users> storedUsers(Device_we110 device) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<Users> users = DB.getUsers(device.id);
        DB.closeDB();
        return users;
    }

    /** A 3GPP SMS-DELIVER PDU from an international number, the text in the GSM 7-bit alphabet. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.substring(1);
        out.write(0x00);
        out.write(0x04);
        out.write(digits.length());
        out.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | digits.charAt(i) - '0');
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        int bits = 0, septets = 0;
        for (char c : text.toCharArray()) {
            septets |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(septets & 0xFF);
                septets >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(septets);
        }
        return out.toByteArray();
    }
}
