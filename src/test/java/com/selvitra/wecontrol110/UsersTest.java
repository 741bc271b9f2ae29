package com.selvitra.wecontrol110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/* Job 14: the users of a device, reached from the drawer of its screen. */

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    static final String PHONE = "+393331112222";

    /** Stores a configured device; mode 3 is a gate opener with password 1234. */
    static Device_we110 storeDevice(int mode, int admin, int language) {
        Device_we110 device = new Device_we110();
        device.name = "Casa";
        device.phone_number = PHONE;
        device.mode = mode;
        device.admin = admin;
        device.language = language;
        device.password = "1234";
        device.color = "#90caf9";
        device.configured = 1;
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        device.id = (int) DB.createDevice_we110(device);
        DB.closeDB();
        return device;
    }

    static void storeUser(Device_we110 device, int number, String phone) {
        Users user = new Users();
        user.device_id = device.id;
        user.number = number;
        user.phone_number = phone;
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        DB.createUser(user);
        DB.closeDB();
    }

    static List<Users> storedUsers(Device_we110 device) {
        DatabaseHelper DB = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<Users> users = DB.getUsers(device.id);
        DB.closeDB();
        return users;
    }

    /** From the launcher: taps the device in the grid, then the drawer item at the given row. */
    static <T extends Activity> T openFromDrawer(RunningApp app, Class<? extends Activity> modeScreen, int row, Class<T> screen) {
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity mode = app.next(modeScreen);
        ListView drawer = (ListView) mode.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        return app.next(screen);
    }

    /** The MaterialDialog shown last. */
    static MaterialDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps OK on the dialog shown last and hands the queued SMS to the sender. */
    static void confirm(RunningApp app) {
        press(dialog(), DialogAction.POSITIVE);
        app.runServices();
    }

    static UsersActivity openUsers(RunningApp app, Device_we110 device) {
        if (device.mode == 3) {
            return openFromDrawer(app, ModeGateOpenerActivity.class, 2, UsersActivity.class);
        }
        return openFromDrawer(app, ModeHeatingActivity.class, 2, UsersActivity.class);
    }

    static ListView list(Activity users) {
        return (ListView) users.findViewById(R.id.users_list);
    }

    /** Taps the add button, types the number and taps Send; returns the add dialog. */
    static MaterialDialog addUser(UsersActivity users, String number) {
        users.findViewById(R.id.send).performClick();
        MaterialDialog add = dialog();
        ((MaterialEditText) add.getCustomView().findViewById(R.id.phone_number)).setText(number);
        press(add, DialogAction.POSITIVE);
        return add;
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        press(dialog(), DialogAction.POSITIVE);
    }

    static void refresh(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addSendsUtenteAndStoresTheUserOnSent() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);
        assertEquals(View.VISIBLE, users.findViewById(R.id.no_users).getVisibility());

        addUser(users, "+393334445555");
        confirm(app);
        assertEquals(PHONE, app.lastSms().getDestinationAddress());
        assertEquals("UTENTE 1 +393334445555", app.lastSms().getText());
        assertEquals(0, storedUsers(device).size());

        app.radio(Activity.RESULT_OK);
        assertEquals("+393334445555", storedUsers(device).get(0).phone_number);
        assertEquals(1, storedUsers(device).get(0).number);
        assertEquals(1, list(users).getAdapter().getCount());
        assertEquals(View.GONE, users.findViewById(R.id.no_users).getVisibility());
    }

    @Test
    public void addIsNotStoredWhenTheSmsIsNotSent() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        addUser(users, "+393334445555");
        confirm(app);
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(0, storedUsers(device).size());
        assertEquals(users.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());
    }

    @Test
    public void deleteSendsCancWithPasswordAndRemovesTheUserOnSent() {
        Device_we110 device = storeDevice(3, 1, 0);
        storeUser(device, 1, "+393334445555");
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);
        assertEquals(1, list(users).getAdapter().getCount());

        longPress(list(users), 0);
        confirm(app);
        assertEquals("CANC +393334445555 1234", app.lastSms().getText());
        assertEquals(1, storedUsers(device).size());

        app.radio(Activity.RESULT_OK);
        assertEquals(0, storedUsers(device).size());
        assertEquals(0, list(users).getAdapter().getCount());
    }

    /** A page of ten numbers after the first line is a full page: more may follow. */
    static String page(int first, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = first; i < first + count; i++) {
            text.append("\n+3933300000").append(i < 10 ? "0" + i : "" + i);
        }
        return text.toString();
    }

    @Test
    public void refreshAsksTheGateOpenerForEachPartUntilFinished() {
        Device_we110 device = storeDevice(3, 1, 0);
        storeUser(device, 1, "+390000000000");
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        refresh(users);
        confirm(app);
        assertEquals(0, storedUsers(device).size());
        assertEquals("LISTA 1", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        app.reply(PHONE, page(1, 10));
        assertEquals(10, storedUsers(device).size());
        assertNull(shadowOf(app.application).peekNextStartedActivity());
        confirm(app);
        assertEquals("LISTA 2", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        app.reply(PHONE, page(11, 2));
        users = app.next(UsersActivity.class);
        assertEquals(12, list(users).getAdapter().getCount());
        assertEquals(12, storedUsers(device).get(11).number);
    }

    @Test
    public void pagingStopsOnNoRegisteredUser() {
        Device_we110 device = storeDevice(3, 1, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        refresh(users);
        confirm(app);
        app.radio(Activity.RESULT_OK);
        app.reply(PHONE, "NESSUN UTENTE MEMORIZZATO");
        users = app.next(UsersActivity.class);
        assertEquals(View.VISIBLE, users.findViewById(R.id.no_users).getVisibility());
    }

    @Test
    public void addRefusesNumbersThatAreNotPlusAndDigits() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        for (String wrong : new String[]{"", "+", "393334445555", "+39 333444", "+39a"}) {
            MaterialDialog add = addUser(users, wrong);
            MaterialEditText number = (MaterialEditText) add.getCustomView().findViewById(R.id.phone_number);
            assertEquals(wrong, users.getString(R.string.phoneNumberError), number.getError());
            assertSame(wrong, add, dialog());
            add.dismiss();
        }
        assertNull(shadowOf(app.application).peekNextStartedService());
    }

    @Test
    public void thermostatDeletesAndRefreshesByUtente() {
        Device_we110 device = storeDevice(0, 0, 1);
        storeUser(device, 2, "+393334445555");
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        longPress(list(users), 0);
        confirm(app);
        assertEquals("USER 2", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        refresh(users);
        confirm(app);
        assertEquals("USER", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        app.reply(PHONE, "Users:\n01) +393330000001\n03) +393330000003");
        users = app.next(UsersActivity.class);
        assertEquals(2, list(users).getAdapter().getCount());
        assertEquals(3, storedUsers(device).get(1).number);
    }

    @Test
    public void gateOpenerAddsByNuovoWithPassword() {
        Device_we110 device = storeDevice(3, 1, 1);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        addUser(users, "+393334445555");
        confirm(app);
        assertEquals("ADD +393334445555 1234", app.lastSms().getText());
    }
}
