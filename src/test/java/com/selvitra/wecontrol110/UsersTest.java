/*
 * Robolectric tests of the users screen, driven through RunningApp helpers. Each test stores a
 * device, starts the app, opens UsersActivity from the mode screen's drawer, then adds, deletes or
 * refreshes users. After confirming, it checks the SMS text and where it went, and then feeds a
 * radio result or a reply from the device. In the add and delete tests the stored users change
 * only once the radio result is RESULT_OK.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.content;
import static com.selvitra.wecontrol110.RunningApp.dialog;
import static com.selvitra.wecontrol110.RunningApp.idle;
import static com.selvitra.wecontrol110.RunningApp.longPress;
import static com.selvitra.wecontrol110.RunningApp.press;
import static com.selvitra.wecontrol110.RunningApp.refresh;
import static com.selvitra.wecontrol110.RunningApp.storeUser;
import static com.selvitra.wecontrol110.RunningApp.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The users of a device, reached from the drawer of its screen. */

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * The device's own number: outgoing SMS are checked to go here, and replies in the refresh
     * tests come from it.
     */
    static final String PHONE = "+393331112222";

    /** Stores a configured device; mode 3 is a gate opener with password 1234. */
    static Device_we110 storeDevice(int mode, int admin, int language) {
        Device_we110 device = RunningApp.device("Casa", PHONE, mode, language);
        device.admin = admin;
        device.password = "1234";
        return RunningApp.store(device);
    }

    /**
     * Mode 3 opens through the gate opener screen and any other mode through the heating screen;
     * both use drawer entry 2.
     */
    static UsersActivity openUsers(RunningApp app, Device_we110 device) {
        if (device.mode == 3) {
            return app.openFromDrawer(ModeGateOpenerActivity.class, 2, UsersActivity.class);
        }
        return app.openFromDrawer(ModeHeatingActivity.class, 2, UsersActivity.class);
    }

    static ListView list(Activity users) {
        return (ListView) users.findViewById(R.id.users_list);
    }

    /** Taps the add button, types the number and taps Send; returns the add dialog. */
    static MaterialDialog addUser(UsersActivity users, String number) {
        // dialog() fetches the add dialog after the click opens it, so the typed number lands in
        // its phone_number field before POSITIVE submits it. The returned dialog lets callers
        // check its error and whether it is still the showing dialog.
        users.findViewById(R.id.send).performClick();
        MaterialDialog add = dialog();
        ((MaterialEditText) add.getCustomView().findViewById(R.id.phone_number)).setText(number);
        press(DialogAction.POSITIVE);
        return add;
    }

    @Test
    public void addSendsUtenteAndStoresTheUserOnSent() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);
        assertEquals(View.VISIBLE, users.findViewById(R.id.no_users).getVisibility());

        addUser(users, "+393334445555");
        app.confirm();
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
        app.confirm();
        // A generic send failure leaves the store empty and shows the SMSnotSent text in a dialog.
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(0, storedUsers(device).size());
        assertEquals(users.getString(R.string.SMSnotSent), content(dialog()));
    }

    @Test
    public void addIsStoredWhenSentArrivesInTheBackground() {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        addUser(users, "+393334445555");
        app.confirm();
        // home() sends the app to the background before the sent result arrives, and the user is
        // still stored.
        app.home();
        app.radio(Activity.RESULT_OK);
        assertEquals("+393334445555", storedUsers(device).get(0).phone_number);
    }

    @Test
    public void refreshTimeoutInTheBackgroundClosesTheSpinnerWithoutADialog() throws InterruptedException {
        Device_we110 device = storeDevice(0, 0, 0);
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        refresh(users);
        app.confirm();
        app.radio(Activity.RESULT_OK);
        app.home();
        // Waits 101 s of real time and then lets idle() run the queued work, so this test takes
        // that long.
        Thread.sleep(101000);
        idle();
        assertFalse(users.spinnerSMSisShow);
    }

    @Test
    public void deleteSendsCancWithPasswordAndRemovesTheUserOnSent() {
        // Mode 3 with admin 1; the delete text ends with the password 1234 set by storeDevice.
        Device_we110 device = storeDevice(3, 1, 0);
        storeUser(device, 1, "+393334445555");
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);
        assertEquals(1, list(users).getAdapter().getCount());

        longPress(list(users), 0);
        press(DialogAction.POSITIVE);
        app.confirm();
        assertEquals("CANC +393334445555 1234", app.lastSms().getText());
        assertEquals(1, storedUsers(device).size());

        app.radio(Activity.RESULT_OK);
        assertEquals(0, storedUsers(device).size());
        assertEquals(0, list(users).getAdapter().getCount());
    }

    /** A page of ten numbers after the first line is a full page: more may follow. */
    static String page(int first, int count) {
        // Each number is "+3933300000" plus i padded to two digits, so page(1, 10) gives
        // +393330000001 through +393330000010, each on its own line after a leading newline.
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
        app.confirm();
        // The old user +390000000000 is gone as soon as the refresh is confirmed, before any reply
        // arrives.
        assertEquals(0, storedUsers(device).size());
        assertEquals("LISTA 1", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        // A full page of ten numbers is stored and no activity starts; the next confirm asks for
        // part 2 with "LISTA 2".
        app.reply(PHONE, page(1, 10));
        assertEquals(10, storedUsers(device).size());
        assertNull(shadowOf(app.application).peekNextStartedActivity());
        app.confirm();
        assertEquals("LISTA 2", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        // Two numbers are fewer than a full page, so paging ends and UsersActivity is started
        // again with all 12 rows; the last row has slot 12.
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
        app.confirm();
        app.radio(Activity.RESULT_OK);
        // This reply ends paging with no users, so the restarted screen shows no_users.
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
        // Mode 0 with language 1. The delete text uses the stored slot 2, not the row position 0.
        Device_we110 device = storeDevice(0, 0, 1);
        storeUser(device, 2, "+393334445555");
        RunningApp app = RunningApp.start();
        UsersActivity users = openUsers(app, device);

        longPress(list(users), 0);
        press(DialogAction.POSITIVE);
        app.confirm();
        assertEquals("USER 2", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);

        refresh(users);
        app.confirm();
        assertEquals("USER", app.lastSms().getText());
        app.radio(Activity.RESULT_OK);
        // The two-digit prefix of each line becomes the slot, so "03)" makes the second stored
        // user's number 3.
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
        app.confirm();
        assertEquals("ADD +393334445555 1234", app.lastSms().getText());
    }
}
