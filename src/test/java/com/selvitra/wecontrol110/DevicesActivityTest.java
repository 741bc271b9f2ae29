/*
 * Drives the device list and the screens reached from it under Robolectric, with RunningApp
 * starting the app, handing SMS results and replies to it, and reading stored devices back. Each
 * test stores devices with the private store helper before RunningApp.start, so that
 * DevicesActivity loads them at start. It then taps grid cells and answers the MaterialDialog
 * chain through press, pick and the add helpers. Results are checked in the database through
 * stored and only, and on screen through text, icon and circleColour, which read the grid's child
 * views directly. In each count checked here the grid holds one cell more than there are stored
 * devices, because the add item comes last.
 */
package com.selvitra.wecontrol110;

import static com.selvitra.wecontrol110.RunningApp.content;
import static com.selvitra.wecontrol110.RunningApp.dialog;
import static com.selvitra.wecontrol110.RunningApp.idle;
import static com.selvitra.wecontrol110.RunningApp.longPress;
import static com.selvitra.wecontrol110.RunningApp.press;
import static com.selvitra.wecontrol110.RunningApp.storeUser;
import static com.selvitra.wecontrol110.RunningApp.stored;
import static com.selvitra.wecontrol110.RunningApp.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/* The device list, adding, opening, editing, deleting and adding a device by asking it. */

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesActivityTest {

    @Test
    public void listShowsStoredDevicesWithColourAndModeIconThenAddItem() {
        // Mode 0 is drawn with the flame icon and mode 3 with the key icon, as the icon asserts
        // below check; the colour strings are what circleColour must read back as RED and GREEN.
        store("Home", "+39111", 0, "#FF0000");
        store("Gate", "+39222", 3, "#00FF00");
        RunningApp app = RunningApp.start();
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);

        // Two devices plus the add item give three cells, with the add item at position 2.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Home", text(grid, 0));
        assertEquals("Gate", text(grid, 1));
        assertEquals(R.drawable.ic_flame_36dp, icon(grid, 0));
        assertEquals(R.drawable.ic_vpn_key_white_36dp, icon(grid, 1));
        assertEquals(R.drawable.ic_add_white_24dp, icon(grid, 2));
        assertEquals(Color.RED, circleColour(grid, 0));
        assertEquals(Color.GREEN, circleColour(grid, 1));
    }

    /** Twelve devices fill more than the screen, so scrolling recycles the cells. */
    @Test
    public void scrolledListShowsEachCellItsOwnDevice() {
        // Indexed by position % 2, matching the mode i % 2 stored for device i: even devices are
        // heating (flame, red) and odd ones air conditioning (snow, green).
        int[] icons = {R.drawable.ic_flame_36dp, R.drawable.ic_snow_36dp};
        for (int i = 0; i < 12; i++) {
            store("D" + i, "+3910" + i, i % 2, i % 2 == 0 ? "#FF0000" : "#00FF00");
        }
        RunningApp app = RunningApp.start();
        GridView grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);
        // Scrolling twice by the grid's height moves past the first cells, so the views now on
        // screen are reused ones that must have been rebound to their new devices.
        grid.scrollListBy(grid.getHeight());
        grid.scrollListBy(grid.getHeight());

        // getChildAt counts from the first visible cell, so child i shows position
        // getFirstVisiblePosition() + i; position 12 is the add item and is skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int position = grid.getFirstVisiblePosition() + i;
            if (position < 12) {
                assertEquals("D" + position, text(grid, i));
                assertEquals(icons[position % 2], icon(grid, i));
                assertEquals(position % 2 == 0 ? Color.RED : Color.GREEN, circleColour(grid, i));
            }
        }
    }

    @Test
    public void addTelecontrolFromAddItemStoresItAtOnce() {
        RunningApp app = RunningApp.start();
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);

        // Language item 1 and type item 1 on an empty list; the stored device below records this
        // choice as language 1 and mode 2, and the black model button as model 1.
        MaterialDialog info = addUpToNameAndPhone(grid, 1, 1);
        ((MaterialEditText) info.getCustomView().findViewById(R.id.name)).setText("Living Room");
        ((MaterialEditText) info.getCustomView().findViewById(R.id.phoneNumber)).setText("+39333");
        // Tapping the image opens the colour picker; RED set there and confirmed must be stored as
        // "#FF0000" once the info dialog is confirmed.
        info.getCustomView().findViewById(R.id.deviceImage).performClick();
        idle();
        ((ColorPicker) dialog().getCustomView().findViewById(R.id.picker)).setColor(Color.RED);
        press(DialogAction.POSITIVE);
        // No admin or SMS step follows for this type, so the device is stored as soon as the info
        // dialog is confirmed.
        info.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        Device_we110 device = only();
        // The space in "Living Room" is dropped when the name is stored and shown.
        assertEquals("LivingRoom", device.name);
        assertEquals("+39333", device.phone_number);
        assertEquals(2, device.mode);
        assertEquals(1, device.language);
        assertEquals(1, device.model);
        assertEquals("#FF0000", device.color);
        // The new device takes position 0 and the add item moves to position 1.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("LivingRoom", text(grid, 0));
        assertEquals(Color.RED, circleColour(grid, 0));
    }

    @Test
    public void gateOpenerEndsWithoutAdminSentOrNotSent() {
        RunningApp app = RunningApp.start();
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);

        // Type item 2 makes a gate opener, stored as mode 3, which after name and number asks
        // whether the user is admin.
        nameAndPhone(addUpToNameAndPhone(grid, 0, 2), "Gate", "+39444");
        // Answering no stores the device at once with admin 0, an empty password and an empty
        // admin number, and lastSms stays null.
        press(DialogAction.NEGATIVE);
        Device_we110 device = only();
        assertEquals(3, device.mode);
        assertEquals(0, device.admin);
        assertEquals("", device.password);
        assertEquals("", device.admin_phone_number);
        assertEquals(null, app.lastSms());

        // With RESULT_OK the SMSsent dialog shows, and the admin number and password are kept on
        // the stored device.
        adminSms(app, grid, "+39555", "+39100");
        app.radio(android.app.Activity.RESULT_OK);
        assertEquals(devices.getString(R.string.SMSsent), content(dialog()));
        assertEquals("+39100", stored("+39555").admin_phone_number);
        assertEquals("1234", stored("+39555").password);
        assertEquals(2, stored().size());

        // With a radio error the SMSnotSent dialog shows and the admin number stays empty, yet the
        // device stays stored: three devices, four cells.
        adminSms(app, grid, "+39666", "+39100");
        app.radio(android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(devices.getString(R.string.SMSnotSent), content(dialog()));
        assertEquals("", stored("+39666").admin_phone_number);
        assertEquals(3, stored().size());
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void emptyNameAndNumbersNotPlusAndDigitsAreRefused() {
        RunningApp app = RunningApp.start();
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        String empty = devices.getString(R.string.emptyStringError);
        String badNumber = devices.getString(R.string.phoneNumberError);

        MaterialDialog info = addUpToNameAndPhone(grid, 0, 2);
        MaterialEditText name = (MaterialEditText) info.getCustomView().findViewById(R.id.name);
        MaterialEditText phone = (MaterialEditText) info.getCustomView().findViewById(R.id.phoneNumber);
        nameAndPhone(info, "", "+39444");
        assertEquals(empty, String.valueOf(name.getError()));
        // A number must be a plus followed only by digits, so an empty value, a bare plus, a
        // leading 00, a space and a letter are each refused; the bad value is the assert message,
        // so a failure names it.
        for (String bad : new String[]{"", "+", "0039444", "+39 444", "+39a"}) {
            nameAndPhone(info, "Gate", bad);
            assertEquals(bad, badNumber, String.valueOf(phone.getError()));
        }
        // Refused input keeps the dialog open for another try.
        assertTrue(info.isShowing());
        nameAndPhone(info, "Gate", "+39444");
        assertEquals(null, phone.getError());

        // Answering yes to the admin question opens the password and admin-number form.
        press(DialogAction.POSITIVE);
        MaterialDialog admin = dialog();
        MaterialEditText password = (MaterialEditText) admin.getCustomView().findViewById(R.id.psw);
        MaterialEditText adminPhone = (MaterialEditText) admin.getCustomView().findViewById(R.id.phoneNumber);
        // An empty password is refused first; then a number without the leading plus is refused by
        // the same rule as the device number.
        admin.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(empty, String.valueOf(password.getError()));
        password.setText("1234");
        adminPhone.setText("39100");
        admin.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(badNumber, String.valueOf(adminPhone.getError()));
        assertTrue(admin.isShowing());
        // Nothing is stored while any field is refused.
        assertEquals(0, stored().size());
    }

    @Test
    public void tapOpensTheScreenOfTheDeviceModeWithItsId() {
        // Indexed by mode: 0 heating, 1 air conditioning, 2 telecontrol, 3 gate opener.
        Class<?>[] screens = {ModeHeatingActivity.class, ModeAirConditioningActivity.class,
                ModeTelecontrolActivity.class, ModeGateOpenerActivity.class};
        for (int mode = 0; mode < 4; mode++) {
            store("D" + mode, "+3910" + mode, mode, "#FF0000");
        }
        RunningApp app = RunningApp.start();
        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        // Read after storing so that each entry carries its id; the test takes stored order to be
        // grid order.
        List<Device_we110> all = stored();

        for (int i = 0; i < 4; i++) {
            // Each tap must start the screen for that device's mode with its id in the "device_id"
            // extra; getNextStartedActivity consumes the intent, so the next pass sees the next
            // one.
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent open = shadowOf(app.application).getNextStartedActivity();
            assertEquals(screens[all.get(i).mode].getName(), open.getComponent().getClassName());
            assertEquals(all.get(i).id, open.getIntExtra("device_id", -1));
        }
        // Opening a device finishes the list.
        assertTrue(devices.isFinishing());
    }

    @Test
    public void editShowsStoredValuesSavesThemAndReturnsToList() {
        store("Gate", "+39222", 3, "#00FF00");
        RunningApp app = RunningApp.start();
        GridView grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);
        // A long press opens a dialog titled with the device name; its positive button leads to
        // editing and, as the delete test shows, its negative one to deletion.
        longPress(grid, 0);
        assertEquals("Gate", dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        EditDeviceActivity edit = app.next(EditDeviceActivity.class);
        EditDeviceFragment form = (EditDeviceFragment) edit.getFragmentManager().findFragmentById(R.id.edit_device);
        assertEquals("Gate", form.name.getText().toString());
        assertEquals("+39222", form.phoneNumber.getText().toString());
        // For this mode-3 device the admin switch is shown, and it starts unchecked.
        assertEquals(View.VISIBLE, form.admin.getVisibility());
        assertEquals(false, form.admin.isChecked());

        // The edit form keeps the add form's rules: an empty name and a number without a plus are
        // refused.
        form.name.setText("");
        form.send.performClick();
        assertEquals(edit.getString(R.string.emptyStringError), String.valueOf(form.name.getError()));
        form.name.setText("Gate Two");
        form.phoneNumber.setText("39333");
        form.send.performClick();
        assertEquals(edit.getString(R.string.phoneNumberError), String.valueOf(form.phoneNumber.getError()));
        // No screen is started while the form is refused.
        assertEquals(null, shadowOf(app.application).peekNextStartedActivity());

        form.phoneNumber.setText("+39333");
        // Checking admin and typing a password must store admin 1 and that password.
        form.admin.setChecked(true);
        form.password.setText("5678");
        form.deviceCircle.performClick();
        idle();
        ((ColorPicker) dialog().getCustomView().findViewById(R.id.picker)).setColor(Color.BLUE);
        press(DialogAction.POSITIVE);
        // Saving stores the changes, again without the space in the name, and starts the list,
        // whose cell shows the new name and the blue circle.
        form.send.performClick();

        Device_we110 device = only();
        assertEquals("GateTwo", device.name);
        assertEquals("+39333", device.phone_number);
        assertEquals("#0000FF", device.color);
        assertEquals(1, device.admin);
        assertEquals("5678", device.password);
        grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);
        assertEquals("GateTwo", text(grid, 0));
        assertEquals(Color.BLUE, circleColour(grid, 0));
    }

    @Test
    public void parameterErrorFromDeviceBeingEditedShowsErrorDialog() {
        store("Gate", "+39222", 3, "#00FF00");
        RunningApp app = RunningApp.start();
        GridView grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);
        longPress(grid, 0);
        press(DialogAction.POSITIVE);
        EditDeviceActivity edit = app.next(EditDeviceActivity.class);

        // This reply from the edited device's number reaches the edit screen as the
        // error_parameters dialog.
        app.reply("+39222", "ERRORE PARAMETRI COMANDO");
        assertEquals(edit.getString(R.string.error_parameters), content(dialog()));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void deleteRemovesDeviceAndItsUsers() {
        store("Home", "+39111", 0, "#FF0000");
        store("Gate", "+39222", 3, "#00FF00");
        // Read before the delete so that the removed device's id can still be used to look up its
        // users.
        List<Device_we110> all = stored();
        // Home gets two users and Gate one; deleting Home must remove only Home's two.
        storeUser(all.get(0), 0, "+39901");
        storeUser(all.get(0), 0, "+39902");
        storeUser(all.get(1), 0, "+39903");
        RunningApp app = RunningApp.start();
        GridView grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);

        longPress(grid, 0);
        // The negative button of the long-press dialog asks for deletion, which a second dialog
        // titled with the device name confirms.
        press(DialogAction.NEGATIVE);
        assertEquals("Home", dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);

        assertEquals("Gate", only().name);
        assertEquals(0, storedUsers(all.get(0)).size());
        assertEquals(1, storedUsers(all.get(1)).size());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Gate", text(grid, 0));
    }

    @Test
    public void addByAskingSendsVersionThenConfigAndKeepsDeviceOnConfigReply() {
        RunningApp app = RunningApp.start();
        app.next(DevicesActivity.class);
        AddNewDeviceFragment form = askVersion(app, "Cellar", "+39777");

        // A version without G keeps the admin field hidden, and the next confirmation sends
        // "Config".
        app.reply("+39777", "Versioni Fw: 1.2 Hw: 3");
        assertEquals(View.GONE, form.admin.getVisibility());
        app.confirm();
        assertEquals("Config", app.lastSms().getText());
        // The device is already stored before the Config SMS result arrives, with configured 0
        // until the CONFIG reply.
        assertEquals(0, only().configured);
        app.radio(android.app.Activity.RESULT_OK);

        // Once the multi-line reply starting with CONFIG arrives, configured becomes 1 and the
        // list is started again, showing the device.
        app.reply("+39777", "CONFIG\nModo: 1\nOffs.: 0\nRit.: 0\nIst.: 0.5");
        assertEquals(1, only().configured);
        GridView grid = (GridView) app.next(DevicesActivity.class).findViewById(R.id.MyGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Cellar", text(grid, 0));
    }

    @Test
    public void versionReplyWithGShowsAdminFieldsInsteadOfConfig() {
        RunningApp app = RunningApp.start();
        app.next(DevicesActivity.class);
        AddNewDeviceFragment form = askVersion(app, "Gate", "+39888");

        // A G after the firmware number makes the device a gate opener: the name is hidden, admin
        // fields are shown, mode is 3, no Config SMS goes out and nothing is stored yet.
        app.reply("+39888", "Versioni Fw: 1.2G Hw: 3");
        assertEquals(View.VISIBLE, form.admin.getVisibility());
        assertEquals(View.GONE, form.name.getVisibility());
        assertEquals(3, form.newDevice.mode);
        assertEquals("Versione", app.lastSms().getText());
        assertEquals(0, stored().size());
    }

    @Test
    public void configWaitEndingAfterTheScreenTurnedShowsNothingOnTheOldScreen() throws InterruptedException {
        RunningApp app = RunningApp.start();
        app.next(DevicesActivity.class);
        AddNewDeviceFragment form = askVersion(app, "Cellar", "+39777");
        app.reply("+39777", "Versioni Fw: 1.2 Hw: 3");
        app.confirm();
        // Kept for comparison: any dialog created later by the wait would replace it as the
        // latest.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // recreate() rebuilds the activity as a screen rotation does, leaving the first fragment's
        // wait running.
        form.getActivity().recreate();
        idle();

        // The spinner waits 30 seconds for the config reply.
        Thread.sleep(31000);
        // Runs anything queued on the main looper before checking that no newer dialog appeared.
        idle();
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }

    // Starts the add-by-asking screen, fills name and number and sends the "Versione" SMS.
    private static AddNewDeviceFragment askVersion(RunningApp app, String name, String phone) {
        // resolveActivity checks that AddNewDeviceActivity is declared in the manifest before it
        // is started.
        Intent intent = new Intent(app.application, AddNewDeviceActivity.class);
        assertNotNull(app.application.getPackageManager().resolveActivity(intent, 0));
        AddNewDeviceActivity ask = (AddNewDeviceActivity) app.startActivity(intent);
        AddNewDeviceFragment form = (AddNewDeviceFragment) ask.getFragmentManager().findFragmentById(R.id.add_new_device);
        form.name.setText(name);
        form.phoneNumber.setText(phone);
        form.send.performClick();
        idle();
        // Sending asks for confirmation of one SMS; after confirm the SMS goes to the typed number
        // as "Versione", and RESULT_OK reports it sent.
        assertEquals("Send 1 SMS?", content(dialog()));
        app.confirm();
        assertEquals(phone, app.lastSms().getDestinationAddress());
        assertEquals("Versione", app.lastSms().getText());
        app.radio(android.app.Activity.RESULT_OK);
        return form;
    }

    @Test
    public void listAsksSmsThenPhonePermissionAndARefusalClosesIt() {
        // Built with new rather than start and launched through the package's launch intent, which
        // must lead to the device list.
        RunningApp app = new RunningApp();
        app.startActivity(app.application.getPackageManager().getLaunchIntentForPackage(app.application.getPackageName()));
        DevicesActivity devices = app.next(DevicesActivity.class);
        // The list asks for SEND_SMS first; CALL_PHONE is asked only once the SMS permissions are
        // granted.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(devices).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app.application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS);
        answer(devices, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(devices).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(false, devices.isFinishing());

        // Refusing the phone permission finishes the list.
        answer(devices, PackageManager.PERMISSION_DENIED);
        assertTrue(devices.isFinishing());
    }

    // The answer to the last permission request, handed back as the system hands it back.
    private static void answer(DevicesActivity devices, int result) {
        // Robolectric records the permission request as an activity started for result; the answer
        // carries the requested names and a single result code in the platform's extras.
        Intent request = shadowOf(devices).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(devices).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Hands the answer back to the activity as the system permission dialog would.
        shadowOf(devices).receiveResult(request, android.app.Activity.RESULT_OK, answer);
    }

    // Adds a gate opener whose user is admin, up to the ADMIN SMS handed to the radio.
    private static void adminSms(RunningApp app, GridView grid, String phone, String admin) {
        // Language item 1 and type item 2 make a gate opener; the following positive press answers
        // yes to admin.
        nameAndPhone(addUpToNameAndPhone(grid, 1, 2), "Gate", phone);
        press(DialogAction.POSITIVE);
        ((MaterialEditText) dialog().getCustomView().findViewById(R.id.psw)).setText("1234");
        ((MaterialEditText) dialog().getCustomView().findViewById(R.id.phoneNumber)).setText(admin);
        // Two positive presses pass the admin form and the dialog after it, before the "Send 1
        // SMS?" confirmation.
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        assertEquals("Send 1 SMS?", content(dialog()));
        app.confirm();
        assertEquals(phone, app.lastSms().getDestinationAddress());
        // The SMS text is ADMIN, then the admin number, then the password, separated by spaces.
        assertEquals("ADMIN " + admin + " 1234", app.lastSms().getText());
    }

    private static void nameAndPhone(MaterialDialog info, String name, String phone) {
        ((MaterialEditText) info.getCustomView().findViewById(R.id.name)).setText(name);
        ((MaterialEditText) info.getCustomView().findViewById(R.id.phoneNumber)).setText(phone);
        info.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    // Taps the add item, the black model, a language and a type; returns the name and phone dialog.
    private static MaterialDialog addUpToNameAndPhone(GridView grid, int language, int type) {
        // The add item is the last cell: with no devices its position is 0, with one device it is
        // 1.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(add), add, add);
        idle();
        // we110_black is the model button; the language list and then the type list follow.
        dialog().getCustomView().findViewById(R.id.we110_black).performClick();
        idle();
        pick(language);
        pick(type);
        return dialog();
    }

    private static void store(String name, String phone, int mode, String color) {
        Device_we110 device = RunningApp.device(name, phone, mode, 0);
        // The colour is set before storing, so DevicesActivity reads it when it starts.
        device.color = color;
        RunningApp.store(device);
    }

    private static Device_we110 only() {
        List<Device_we110> all = stored();
        // Fails unless exactly one device is stored.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_text)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource that the drawable was loaded from, so icons are
     * compared as R.drawable ids.
     */
    private static int icon(GridView grid, int i) {
        ImageView circle = (ImageView) grid.getChildAt(i).findViewById(R.id.grid_item_circle);
        return shadowOf(circle.getDrawable()).getCreatedFromResId();
    }

    // The colour that the circle of grid item i shows left of its icon.
    private static int circleColour(GridView grid, int i) {
        View circle = grid.getChildAt(i).findViewById(R.id.grid_item_circle);
        // The view is drawn into its own ARGB bitmap, which the native graphics mode of this class
        // renders with real pixels; for example, a 64 by 64 circle is sampled at pixel (8, 32).
        Bitmap bitmap = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        return bitmap.getPixel(circle.getWidth() / 8, circle.getHeight() / 2);
    }

    private static void pick(int item) {
        ListView list = dialog().getListView();
        // getChildAt(item) takes the item to be on screen in the list.
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }
}
