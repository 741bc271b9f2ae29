/*
 * Keeps WE110 devices, the phone-number users attached to each device and the outgoing messages
 * for each device in a local SQLite database, using Android's SQLiteOpenHelper. Android calls
 * onCreate the first time the database is opened and onUpgrade when the stored schema version is
 * below DATABASE_VERSION. Every create or update method copies an object's public fields into
 * ContentValues, and every read method maps cursor columns back by name into a new object. Users
 * and messages_out rows point at a device row through device_id. A single-row lookup that finds
 * nothing returns a newly constructed object, not null, and the list methods return an empty list.
 */
package com.selvitra.wecontrol110.databasehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SQLiteOpenHelper keeps one cached database per instance, so every method here works on the same
 * connection, which getReadableDatabase or getWritableDatabase opens on first use. That connection
 * stays open until closeDB runs; a later call to any method reopens it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The log tag is the fully qualified class name, so filter logcat on that full name to see the
     * queries logged below.
     */
    private static final String LOG = DatabaseHelper.class.getName();

    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "ntx_we110";

    // Table Names
    private static final String TABLE_USERS = "users";
    /**
     * This is the parent table in the schema: both the users table and the messages_out table
     * declare foreign keys to its id column. That is why it is created first and dropped last.
     */
    private static final String TABLE_DEVICES_WE110 = "devices_we110";
    private static final String TABLE_MULTIPART_MESSAGES = "multipart_messages";
    private static final String TABLE_APP_CONFIG = "app_config";
    private static final String TABLE_MESSAGES_OUT = "messages_out";

    // Common column names
    private static final String KEY_NAME = "name";
    /**
     * All three tables use this same name for their AUTOINCREMENT primary key. Every get, update
     * and delete by id in this class matches against it.
     */
    private static final String KEY_ID = "id";
    /**
     * This column is shared by users and messages_out, and in both tables it holds the id of a
     * devices_we110 row. The device lookups, deleteDevice_we110 and deleteUser_by_device all
     * filter on it.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    // Users Table - column names
    private static final String KEY_PHONE_NUMBER = "phone_number";
    /**
     * This holds a per-device ordinal for a user, separate from the row id. getLast_user_number
     * reads the largest value for one device, and nothing in this class keeps the values unique.
     */
    private static final String KEY_NUMBER = "number";

    // TABLE_DEVICES_WE110
    private static final String KEY_ADMIN = "admin";
    /**
     * The password is stored as plain TEXT exactly as it is set on the Device_we110 object. The
     * value is written and read back unchanged.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ALL_ENABLED = "all_enabled";
    private static final String KEY_SW_VERSION = "sw_version";
    private static final String KEY_HW_VERSION = "hw_version";
    private static final String KEY_PIN = "pin";
    private static final String KEY_SERVICE_CENTER = "service_center";
    private static final String KEY_STATO_BOOT = "stato_boot";
    private static final String KEY_CLOCK_MODE = "clock_mode";
    private static final String KEY_SIGNAL = "signal";
    private static final String KEY_CONFIRM = "confirm";
    private static final String KEY_ENABLE_ALARMS = "enable_alarms";
    private static final String KEY_ADMIN_PHONE_NUMBER = "admin_phone_number";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_MODEL = "model";
    private static final String KEY_MODE = "mode";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_DELAY = "delay";
    private static final String KEY_HYSTERESIS = "hysteresis";
    private static final String KEY_PULSE_DURATION = "pulse_duration";
    private static final String KEY_AI = "ai";
    private static final String KEY_DO = "do";
    private static final String KEY_DI = "di";
    /**
     * The actual column name is spelled "thereshold", so any raw SQL that touches the threshold
     * value must use that spelling, not the constant's name.
     */
    private static final String KEY_THRESHOLD = "thereshold";
    private static final String KEY_THERMOSTAT = "thermostat";
    private static final String KEY_ANTIFREEZE_ENABLE = "antifreeze_enable";
    private static final String KEY_ANTIFREEZE_VALUE = "antifreeze_value";
    private static final String KEY_ANTIFREEZE_MESSAGE = "antifreeze_message";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_LAST_VIEW = "last_view";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_COLOR = "color";
    private static final String KEY_CONFIRM_TO_SEND_SMS = "confirm_to_send_sms";
    /**
     * Like the other flags in this table, this is an INTEGER with DEFAULT 0. That default only
     * applies when an insert leaves the column out, and createDevice_we110 never leaves it out.
     */
    private static final String KEY_CONFIGURED = "configured";

    private static final String KEY_ALARM_OPEN_ENABLE = "alarm_open_enable";
    private static final String KEY_ALARM_OPEN_DELAY = "alarm_open_delay";
    private static final String KEY_ALARM_OPEN_MESSAGE = "alarm_open_message";
    private static final String KEY_ALARM_CLOSE_ENABLE = "alarm_close_enable";
    private static final String KEY_ALARM_CLOSE_DELAY = "alarm_close_delay";
    private static final String KEY_ALARM_CLOSE_MESSAGE = "alarm_close_message";
    /**
     * This column sits beside last_update and is carried to and from the last_update_user field.
     * All reads and writes treat it as free text.
     */
    private static final String KEY_LAST_UPDATE_USERS = "last_update_users";


    // Multipart Messages Table - column names
    private static final String KEY_TOTAL = "total";
    private static final String KEY_PART = "part";

    // MESSAGES_OUT Table - column names
    private static final String KEY_MESSAGE_KEY = "key";
    /**
     * The date is stored as TEXT in whatever form the caller sets. Text in getDateTime's day-first
     * format does not sort in time order, which is why the per-device listing orders by id.
     */
    private static final String KEY_DATE = "date";
    private static final String KEY_TEXT = "text";

    // Table Create Statements
    // Users table create statement
    private static final String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USERS + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_DEVICE_ID + " INTEGER," +
            KEY_PHONE_NUMBER + " TEXT," +
            KEY_NUMBER + " INTEGER," +
            "FOREIGN KEY(" + KEY_DEVICE_ID + ") REFERENCES " + TABLE_DEVICES_WE110 + "(" + KEY_ID + ") ON UPDATE CASCADE ON DELETE CASCADE" +
            ")";

    // Devices table create statement
    private static final String CREATE_TABLE_DEVICES_WE110 = "CREATE TABLE IF NOT EXISTS "
            + TABLE_DEVICES_WE110 + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_NAME + " TEXT," +
            KEY_PHONE_NUMBER + " TEXT," +
            KEY_ADMIN + " INTEGER DEFAULT 0," +
            KEY_PASSWORD + " TEXT," +
            KEY_ALL_ENABLED + " INTEGER DEFAULT 0," +
            KEY_SW_VERSION + " TEXT, " +
            KEY_HW_VERSION + " TEXT," +
            KEY_PIN + " TEXT," +
            KEY_SERVICE_CENTER + " TEXT," +
            KEY_STATO_BOOT + " INTEGER DEFAULT 0," +
            KEY_CLOCK_MODE + " INTEGER DEFAULT 0," +
            KEY_SIGNAL + " INTEGER DEFAULT 0," +
            KEY_LANGUAGE + " INTEGER DEFAULT 0," +
            KEY_CONFIRM + " INTEGER DEFAULT 0," +
            KEY_ENABLE_ALARMS + " INTEGER DEFAULT 0," +
            KEY_ADMIN_PHONE_NUMBER + " TEXT," +
            KEY_MODEL + " INTEGER DEFAULT 0," +
            KEY_MODE + " INTEGER DEFAULT 0," +
            KEY_OFFSET + " INTEGER DEFAULT 0," +
            KEY_DELAY + " INTEGER DEFAULT 0," +
            KEY_HYSTERESIS + " REAL DEFAULT 0," +
            KEY_PULSE_DURATION + " INTEGER DEFAULT 0," +
            KEY_AI + " REAL DEFAULT 0," +
            KEY_DO + " INTEGER DEFAULT 0," +
            KEY_DI + " INTEGER DEFAULT 0," +
            KEY_THRESHOLD + " REAL DEFAULT 0," +
            KEY_THERMOSTAT + " INTEGER DEFAULT 0," +
            KEY_ANTIFREEZE_ENABLE + " INTEGER DEFAULT 0," +
            KEY_ANTIFREEZE_VALUE + " REAL DEFAULT 0," +
            KEY_ANTIFREEZE_MESSAGE + " TEXT," +

            KEY_IMAGE + " TEXT," +
            KEY_COLOR + " TEXT," +
            KEY_LAST_UPDATE + " TEXT," +
            KEY_LAST_UPDATE_USERS + " TEXT," +
            KEY_LAST_VIEW + " TEXT," +
            KEY_CONFIGURED + " INTEGER DEFAULT 0," +
            KEY_ALARM_OPEN_ENABLE + " INTEGER DEFAULT 0," +
            KEY_ALARM_OPEN_DELAY + " INTEGER DEFAULT 0," +
            KEY_ALARM_OPEN_MESSAGE + " TEXT," +
            KEY_ALARM_CLOSE_ENABLE + " INTEGER DEFAULT 0," +
            KEY_ALARM_CLOSE_DELAY + " INTEGER DEFAULT 0," +
            KEY_ALARM_CLOSE_MESSAGE + " INTEGER DEFAULT 0," +
            KEY_CONFIRM_TO_SEND_SMS + " INTEGER DEFAULT 1" +
            ")";

    // Messages out table create statement
    private static final String CREATE_TABLE_MESSAGES_OUT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MESSAGES_OUT + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_MESSAGE_KEY + " TEXT," +
            KEY_DEVICE_ID + " INTEGER," +
            KEY_DATE + " TEXT," +
            KEY_TEXT + " TEXT," +
            "FOREIGN KEY(" + KEY_DEVICE_ID + ") REFERENCES " + TABLE_DEVICES_WE110 + "(" + KEY_ID + ") ON UPDATE CASCADE ON DELETE CASCADE" +
            ")";

    /**
     * The database name and version are fixed here. Raising DATABASE_VERSION makes Android call
     * onUpgrade with the stored and new versions the next time the database is opened.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * onCreate runs the three CREATE TABLE IF NOT EXISTS statements. Because of IF NOT EXISTS,
     * calling it again from onUpgrade only creates tables that are missing and leaves existing
     * rows alone.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_DEVICES_WE110);
        // The users table is created after devices_we110 because its foreign key clause names
        // devices_we110 as the referenced table.
        db.execSQL(CREATE_TABLE_USERS);
        // messages_out also references devices_we110, so it too is created after the parent table.
        db.execSQL(CREATE_TABLE_MESSAGES_OUT);
    }

    /**
     * There are two upgrade paths. Going from version 1 to 2 keeps the data and adds one column.
     * Any other pair of versions drops all three tables, so all stored devices, users and messages
     * are lost. Both paths end by calling onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, oldVersion 1 and newVersion 2 take this branch. ALTER TABLE adds model to
        // the existing devices_we110 rows with value 0, and the onCreate call below then creates
        // any of the three tables that is still missing.
        if ((oldVersion == 1) && (newVersion == 2)) {
            /**
             *
             * aggiunta della colonna model
             */
            db.execSQL("ALTER TABLE " + TABLE_DEVICES_WE110 + " ADD COLUMN " + KEY_MODEL + " INTEGER DEFAULT 0");

        } else {
            // on upgrade drop older tables
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES_OUT);
            // The tables that hold device_id references are dropped before devices_we110, the
            // reverse of the order in which they are created.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            // The parent table is dropped last. onCreate, called right after this, rebuilds all
            // three tables empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES_WE110);
        }
        // create new tables
        onCreate(db);
    }

    // closing database
    public void closeDB() {
        // Fetching the readable database returns the helper's cached connection, opening it first
        // if needed. The connection is then closed, so the next call to any method here opens a
        // new one.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }


    /**
     *
     * DEVICES WE 110
     *
     * */

    /**
     * Creating Device_we110
     */
    public long createDevice_we110(Device_we110 device_we110) {
        // createDevice_we110 inserts one devices_we110 row built from the fields of the given
        // object and returns the new row id.
        SQLiteDatabase db = this.getWritableDatabase();

        // Every device column except id is put explicitly. Because no column is left out, none of
        // the schema DEFAULTs, including the 1 for confirm_to_send_sms, applies to rows inserted
        // here; the object's own field values are stored instead.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, device_we110.name);
        values.put(KEY_PHONE_NUMBER, device_we110.phone_number);
        values.put(KEY_ADMIN, device_we110.admin);
        values.put(KEY_PASSWORD, device_we110.password);
        values.put(KEY_ALL_ENABLED, device_we110.all_enabled);
        values.put(KEY_SW_VERSION, device_we110.sw_version);
        values.put(KEY_HW_VERSION, device_we110.hw_version);
        values.put(KEY_PIN, device_we110.pin);
        values.put(KEY_SERVICE_CENTER, device_we110.service_center);
        values.put(KEY_STATO_BOOT, device_we110.stato_boot);
        values.put(KEY_CLOCK_MODE, device_we110.clock_mode);
        values.put(KEY_SIGNAL, device_we110.signal);
        values.put(KEY_CONFIRM, device_we110.confirm);
        values.put(KEY_ENABLE_ALARMS, device_we110.enable_alarms);
        values.put(KEY_ADMIN_PHONE_NUMBER, device_we110.admin_phone_number);
        values.put(KEY_LANGUAGE, device_we110.language);
        // The model column is the one added by the version 1 to 2 upgrade. Rows created after that
        // get it from here, and older rows hold the 0 written by the ALTER.
        values.put(KEY_MODEL, device_we110.model);
        values.put(KEY_MODE, device_we110.mode);
        values.put(KEY_OFFSET, device_we110.offset);
        values.put(KEY_DELAY, device_we110.delay);
        values.put(KEY_HYSTERESIS, device_we110.hysteresis);
        values.put(KEY_PULSE_DURATION, device_we110.pulse_duration);
        values.put(KEY_AI, device_we110.analog_input);
        values.put(KEY_DO, device_we110.digital_output);
        values.put(KEY_DI, device_we110.digital_input);
        values.put(KEY_THRESHOLD, device_we110.threshold);
        values.put(KEY_THERMOSTAT, device_we110.thermostat);
        values.put(KEY_ANTIFREEZE_ENABLE, device_we110.antifreeze_enable);
        values.put(KEY_ANTIFREEZE_VALUE, device_we110.antifreeze_value);
        values.put(KEY_ANTIFREEZE_MESSAGE, device_we110.antifreeze_message);
        values.put(KEY_IMAGE, device_we110.image);
        values.put(KEY_COLOR, device_we110.color);
        values.put(KEY_LAST_UPDATE, device_we110.last_update);
        values.put(KEY_LAST_UPDATE_USERS, device_we110.last_update_user);
        values.put(KEY_LAST_VIEW, device_we110.last_view);
        values.put(KEY_CONFIGURED, device_we110.configured);
        values.put(KEY_CONFIRM_TO_SEND_SMS, device_we110.confirm_to_send_sms);
        values.put(KEY_ALARM_OPEN_ENABLE, device_we110.alarm_open_enable);
        values.put(KEY_ALARM_OPEN_DELAY, device_we110.alarm_open_delay);
        values.put(KEY_ALARM_OPEN_MESSAGE, device_we110.alarm_open_message);
        values.put(KEY_ALARM_CLOSE_ENABLE, device_we110.alarm_close_enable);
        values.put(KEY_ALARM_CLOSE_DELAY, device_we110.alarm_close_delay);
        // alarm_close_message is written from the object's field like the other message columns.
        values.put(KEY_ALARM_CLOSE_MESSAGE, device_we110.alarm_close_message);

        // insert row
        long device_id = db.insert(TABLE_DEVICES_WE110, null, values);

        // This is the value from SQLiteDatabase.insert: the new AUTOINCREMENT id, or -1 if the
        // insert failed. The id field of the passed object is not set by this method.
        return device_id;
    }

    /**
     * get single device_we110 by id
     */
    public Device_we110 getDevice_we110(long device_id) {
        // getDevice_we110 looks up one device by primary key and copies every column into a new
        // Device_we110.
        SQLiteDatabase db = this.getReadableDatabase();

        // The numeric id is concatenated straight into the SQL text; for example, 7 produces
        // "WHERE id = 7". A long can only contribute digits and an optional minus sign, so nothing
        // else can enter the query this way.
        String selectQuery = "SELECT  * FROM " + TABLE_DEVICES_WE110 + " WHERE "
                + KEY_ID + " = " + device_id;

        // Each query string is logged at error level. The value bound to a "?" placeholder does
        // not appear in the log.
        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        // moveToFirst puts the cursor on the single matching row when one exists. If there is no
        // row, the getCount check below skips the mapping.
        if (c != null)
            c.moveToFirst();

        // When no row matches, this object is returned with none of its fields taken from the
        // database. Callers must tell that case apart by inspecting the fields, since null is
        // never returned.
        Device_we110 device_we110 = new Device_we110();
        // Because id is the primary key, at most one row can match here.
        if (c.getCount() > 0) {
            // Each column is found by name through getColumnIndex, so the order of the columns in
            // the CREATE statement does not matter. A column missing from the table would break
            // this mapping.
            device_we110.id = c.getInt(c.getColumnIndex(KEY_ID));
            device_we110.name = c.getString(c.getColumnIndex(KEY_NAME));
            device_we110.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
            device_we110.admin = c.getInt(c.getColumnIndex(KEY_ADMIN));
            device_we110.password = c.getString(c.getColumnIndex(KEY_PASSWORD));
            device_we110.all_enabled = c.getInt(c.getColumnIndex(KEY_ALL_ENABLED));
            device_we110.sw_version = c.getString(c.getColumnIndex(KEY_SW_VERSION));
            device_we110.hw_version = c.getString(c.getColumnIndex(KEY_HW_VERSION));
            device_we110.pin = c.getString(c.getColumnIndex(KEY_PIN));
            device_we110.service_center = c.getString(c.getColumnIndex(KEY_SERVICE_CENTER));
            device_we110.stato_boot = c.getInt(c.getColumnIndex(KEY_STATO_BOOT));
            device_we110.clock_mode = c.getInt(c.getColumnIndex(KEY_CLOCK_MODE));
            device_we110.signal = c.getInt(c.getColumnIndex(KEY_SIGNAL));
            device_we110.confirm = c.getInt(c.getColumnIndex(KEY_CONFIRM));
            device_we110.enable_alarms = c.getInt(c.getColumnIndex(KEY_ENABLE_ALARMS));
            device_we110.admin_phone_number = c.getString(c.getColumnIndex(KEY_ADMIN_PHONE_NUMBER));
            device_we110.model = c.getInt(c.getColumnIndex(KEY_MODEL));
            device_we110.language = c.getInt(c.getColumnIndex(KEY_LANGUAGE));
            device_we110.mode = c.getInt(c.getColumnIndex(KEY_MODE));
            device_we110.offset = c.getInt(c.getColumnIndex(KEY_OFFSET));
            device_we110.delay = c.getInt(c.getColumnIndex(KEY_DELAY));
            // hysteresis, analog_input, threshold and antifreeze_value are REAL columns and are
            // read back with getFloat.
            device_we110.hysteresis = c.getFloat(c.getColumnIndex(KEY_HYSTERESIS));
            device_we110.pulse_duration = c.getInt(c.getColumnIndex(KEY_PULSE_DURATION));
            device_we110.analog_input = c.getFloat(c.getColumnIndex(KEY_AI));
            device_we110.digital_output = c.getInt(c.getColumnIndex(KEY_DO));
            device_we110.digital_input = c.getInt(c.getColumnIndex(KEY_DI));
            // This reads the column spelled "thereshold" through KEY_THRESHOLD.
            device_we110.threshold = c.getFloat(c.getColumnIndex(KEY_THRESHOLD));
            device_we110.thermostat = c.getInt(c.getColumnIndex(KEY_THERMOSTAT));
            device_we110.antifreeze_enable = c.getInt(c.getColumnIndex(KEY_ANTIFREEZE_ENABLE));
            device_we110.antifreeze_value = c.getFloat(c.getColumnIndex(KEY_ANTIFREEZE_VALUE));
            device_we110.antifreeze_message = c.getString(c.getColumnIndex(KEY_ANTIFREEZE_MESSAGE));
            device_we110.image = c.getString(c.getColumnIndex(KEY_IMAGE));
            device_we110.color = c.getString(c.getColumnIndex(KEY_COLOR));
            device_we110.last_update = c.getString(c.getColumnIndex(KEY_LAST_UPDATE));
            device_we110.last_update_user = c.getString(c.getColumnIndex(KEY_LAST_UPDATE_USERS));
            device_we110.last_view = c.getString(c.getColumnIndex(KEY_LAST_VIEW));
            device_we110.configured = c.getInt(c.getColumnIndex(KEY_CONFIGURED));
            device_we110.confirm_to_send_sms = c.getInt(c.getColumnIndex(KEY_CONFIRM_TO_SEND_SMS));
            device_we110.alarm_open_enable = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_ENABLE));
            device_we110.alarm_open_delay = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_DELAY));
            device_we110.alarm_open_message = c.getString(c.getColumnIndex(KEY_ALARM_OPEN_MESSAGE));
            device_we110.alarm_close_enable = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_ENABLE));
            device_we110.alarm_close_delay = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_DELAY));
            device_we110.alarm_close_message = c.getString(c.getColumnIndex(KEY_ALARM_CLOSE_MESSAGE));

        }

        // The cursor is closed before returning. Every field has already been copied out of it, so
        // nothing refers back to the cursor.
        c.close();
        return device_we110;
    }


    /**
     * get single device_we110 by phone number
     */
    public Device_we110 getDevice_we110_by_phone_number(String phoneNumber) {
        // This lookup reads the same set of columns as getDevice_we110, but matches on
        // phone_number instead of id.
        SQLiteDatabase db = this.getReadableDatabase();

        // The phone number is passed as a bound "?" argument, not concatenated, so quotes or other
        // SQL characters in it are matched as plain text.
        String selectQuery = "SELECT  * FROM " + TABLE_DEVICES_WE110 + " WHERE "
                + KEY_PHONE_NUMBER + " = ?";

        Log.e(LOG, selectQuery);

        // The match is an exact text comparison, so the same number written with different spacing
        // or a different prefix will not match. String.valueOf turns a null phoneNumber into the
        // text "null", which then matches only rows that store that literal text.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});

        if (c != null)
            c.moveToFirst();

        Device_we110 device_we110 = new Device_we110();
        // There is no ORDER BY and no uniqueness rule on phone_number, so if several devices share
        // a number, only the row the cursor returns first is used.
        if (c.getCount() > 0) {
            device_we110.id = c.getInt(c.getColumnIndex(KEY_ID));
            device_we110.name = c.getString(c.getColumnIndex(KEY_NAME));
            device_we110.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
            device_we110.admin = c.getInt(c.getColumnIndex(KEY_ADMIN));
            device_we110.password = c.getString(c.getColumnIndex(KEY_PASSWORD));
            device_we110.all_enabled = c.getInt(c.getColumnIndex(KEY_ALL_ENABLED));
            device_we110.sw_version = c.getString(c.getColumnIndex(KEY_SW_VERSION));
            device_we110.hw_version = c.getString(c.getColumnIndex(KEY_HW_VERSION));
            device_we110.pin = c.getString(c.getColumnIndex(KEY_PIN));
            device_we110.service_center = c.getString(c.getColumnIndex(KEY_SERVICE_CENTER));
            device_we110.stato_boot = c.getInt(c.getColumnIndex(KEY_STATO_BOOT));
            device_we110.clock_mode = c.getInt(c.getColumnIndex(KEY_CLOCK_MODE));
            device_we110.signal = c.getInt(c.getColumnIndex(KEY_SIGNAL));
            device_we110.confirm = c.getInt(c.getColumnIndex(KEY_CONFIRM));
            device_we110.enable_alarms = c.getInt(c.getColumnIndex(KEY_ENABLE_ALARMS));
            device_we110.admin_phone_number = c.getString(c.getColumnIndex(KEY_ADMIN_PHONE_NUMBER));
            device_we110.model = c.getInt(c.getColumnIndex(KEY_MODEL));
            device_we110.language = c.getInt(c.getColumnIndex(KEY_LANGUAGE));
            device_we110.mode = c.getInt(c.getColumnIndex(KEY_MODE));
            device_we110.offset = c.getInt(c.getColumnIndex(KEY_OFFSET));
            device_we110.delay = c.getInt(c.getColumnIndex(KEY_DELAY));
            device_we110.hysteresis = c.getFloat(c.getColumnIndex(KEY_HYSTERESIS));
            device_we110.pulse_duration = c.getInt(c.getColumnIndex(KEY_PULSE_DURATION));
            device_we110.analog_input = c.getFloat(c.getColumnIndex(KEY_AI));
            device_we110.digital_output = c.getInt(c.getColumnIndex(KEY_DO));
            device_we110.digital_input = c.getInt(c.getColumnIndex(KEY_DI));
            device_we110.threshold = c.getFloat(c.getColumnIndex(KEY_THRESHOLD));
            device_we110.thermostat = c.getInt(c.getColumnIndex(KEY_THERMOSTAT));
            device_we110.antifreeze_enable = c.getInt(c.getColumnIndex(KEY_ANTIFREEZE_ENABLE));
            device_we110.antifreeze_value = c.getFloat(c.getColumnIndex(KEY_ANTIFREEZE_VALUE));
            device_we110.antifreeze_message = c.getString(c.getColumnIndex(KEY_ANTIFREEZE_MESSAGE));
            device_we110.confirm_to_send_sms = c.getInt(c.getColumnIndex(KEY_CONFIRM_TO_SEND_SMS));
            device_we110.image = c.getString(c.getColumnIndex(KEY_IMAGE));
            device_we110.color = c.getString(c.getColumnIndex(KEY_COLOR));
            device_we110.last_update = c.getString(c.getColumnIndex(KEY_LAST_UPDATE));
            device_we110.last_update_user = c.getString(c.getColumnIndex(KEY_LAST_UPDATE_USERS));
            device_we110.last_view = c.getString(c.getColumnIndex(KEY_LAST_VIEW));
            device_we110.configured = c.getInt(c.getColumnIndex(KEY_CONFIGURED));
            device_we110.alarm_open_enable = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_ENABLE));
            device_we110.alarm_open_delay = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_DELAY));
            device_we110.alarm_open_message = c.getString(c.getColumnIndex(KEY_ALARM_OPEN_MESSAGE));
            device_we110.alarm_close_enable = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_ENABLE));
            device_we110.alarm_close_delay = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_DELAY));
            device_we110.alarm_close_message = c.getString(c.getColumnIndex(KEY_ALARM_CLOSE_MESSAGE));

        }

        c.close();
        return device_we110;
    }

    /**
     * getting all devices_we110
     */
    public List<Device_we110> getAllDevices_we110() {
        // getAllDevices_we110 returns one Device_we110 per row of devices_we110. The list is in
        // the order SQLite returns the rows, since the query has no ORDER BY.
        List<Device_we110> devices_we110 = new ArrayList<Device_we110>();
        String selectQuery = "SELECT  * FROM " + TABLE_DEVICES_WE110;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor contains all rows and all columns of the table.
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows of the table if it has rows
        if (c.moveToFirst()) {
            // This loop only runs when moveToFirst found a row, so an empty table gives an empty
            // list. Each pass maps the current row and then advances with moveToNext until it
            // returns false.
            do {
                Device_we110 device_we110 = new Device_we110();
                // Once moveToFirst has succeeded, getCount is at least 1, so this check always
                // passes inside the loop.
                if (c.getCount() > 0) {
                    device_we110.id = c.getInt(c.getColumnIndex(KEY_ID));
                    device_we110.name = c.getString(c.getColumnIndex(KEY_NAME));
                    device_we110.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
                    device_we110.admin = c.getInt(c.getColumnIndex(KEY_ADMIN));
                    device_we110.password = c.getString(c.getColumnIndex(KEY_PASSWORD));
                    device_we110.all_enabled = c.getInt(c.getColumnIndex(KEY_ALL_ENABLED));
                    device_we110.sw_version = c.getString(c.getColumnIndex(KEY_SW_VERSION));
                    device_we110.hw_version = c.getString(c.getColumnIndex(KEY_HW_VERSION));
                    device_we110.pin = c.getString(c.getColumnIndex(KEY_PIN));
                    device_we110.service_center = c.getString(c.getColumnIndex(KEY_SERVICE_CENTER));
                    device_we110.stato_boot = c.getInt(c.getColumnIndex(KEY_STATO_BOOT));
                    device_we110.clock_mode = c.getInt(c.getColumnIndex(KEY_CLOCK_MODE));
                    device_we110.signal = c.getInt(c.getColumnIndex(KEY_SIGNAL));
                    device_we110.confirm = c.getInt(c.getColumnIndex(KEY_CONFIRM));
                    device_we110.enable_alarms = c.getInt(c.getColumnIndex(KEY_ENABLE_ALARMS));
                    device_we110.admin_phone_number = c.getString(c.getColumnIndex(KEY_ADMIN_PHONE_NUMBER));
                    device_we110.model = c.getInt(c.getColumnIndex(KEY_MODEL));
                    device_we110.language = c.getInt(c.getColumnIndex(KEY_LANGUAGE));
                    device_we110.mode = c.getInt(c.getColumnIndex(KEY_MODE));
                    device_we110.offset = c.getInt(c.getColumnIndex(KEY_OFFSET));
                    device_we110.delay = c.getInt(c.getColumnIndex(KEY_DELAY));
                    device_we110.hysteresis = c.getFloat(c.getColumnIndex(KEY_HYSTERESIS));
                    device_we110.pulse_duration = c.getInt(c.getColumnIndex(KEY_PULSE_DURATION));
                    device_we110.analog_input = c.getFloat(c.getColumnIndex(KEY_AI));
                    device_we110.digital_output = c.getInt(c.getColumnIndex(KEY_DO));
                    device_we110.digital_input = c.getInt(c.getColumnIndex(KEY_DI));
                    device_we110.threshold = c.getFloat(c.getColumnIndex(KEY_THRESHOLD));
                    device_we110.thermostat = c.getInt(c.getColumnIndex(KEY_THERMOSTAT));
                    device_we110.antifreeze_enable = c.getInt(c.getColumnIndex(KEY_ANTIFREEZE_ENABLE));
                    device_we110.antifreeze_value = c.getFloat(c.getColumnIndex(KEY_ANTIFREEZE_VALUE));
                    device_we110.antifreeze_message = c.getString(c.getColumnIndex(KEY_ANTIFREEZE_MESSAGE));
                    device_we110.image = c.getString(c.getColumnIndex(KEY_IMAGE));
                    device_we110.color = c.getString(c.getColumnIndex(KEY_COLOR));
                    device_we110.last_update = c.getString(c.getColumnIndex(KEY_LAST_UPDATE));
                    device_we110.last_update_user = c.getString(c.getColumnIndex(KEY_LAST_UPDATE_USERS));
                    device_we110.last_view = c.getString(c.getColumnIndex(KEY_LAST_VIEW));
                    device_we110.configured = c.getInt(c.getColumnIndex(KEY_CONFIGURED));
                    device_we110.confirm_to_send_sms = c.getInt(c.getColumnIndex(KEY_CONFIRM_TO_SEND_SMS));
                    device_we110.alarm_open_enable = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_ENABLE));
                    device_we110.alarm_open_delay = c.getInt(c.getColumnIndex(KEY_ALARM_OPEN_DELAY));
                    device_we110.alarm_open_message = c.getString(c.getColumnIndex(KEY_ALARM_OPEN_MESSAGE));
                    device_we110.alarm_close_enable = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_ENABLE));
                    device_we110.alarm_close_delay = c.getInt(c.getColumnIndex(KEY_ALARM_CLOSE_DELAY));
                    device_we110.alarm_close_message = c.getString(c.getColumnIndex(KEY_ALARM_CLOSE_MESSAGE));

                }

                // A new object is created for each row before it is added, so the list entries are
                // separate instances.
                devices_we110.add(device_we110);
            } while (c.moveToNext());
        }

        // The cursor is closed only after every row has been copied into the list.
        c.close();
        return devices_we110;
    }


    /**
     * Updating a device
     */
    public int updateDevice_we110(Device_we110 device_we110) {
        // updateDevice_we110 overwrites every stored column of the row whose id equals
        // device_we110.id, using the object's current field values.
        SQLiteDatabase db = this.getWritableDatabase();

        // The full set of columns is written, so a field left unset on the object replaces what is
        // stored; it does not keep the old value. The id column itself is not changed.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, device_we110.name);
        values.put(KEY_PHONE_NUMBER, device_we110.phone_number);
        values.put(KEY_ADMIN, device_we110.admin);
        values.put(KEY_PASSWORD, device_we110.password);
        values.put(KEY_ALL_ENABLED, device_we110.all_enabled);
        values.put(KEY_SW_VERSION, device_we110.sw_version);
        values.put(KEY_HW_VERSION, device_we110.hw_version);
        values.put(KEY_PIN, device_we110.pin);
        values.put(KEY_SERVICE_CENTER, device_we110.service_center);
        values.put(KEY_STATO_BOOT, device_we110.stato_boot);
        values.put(KEY_CLOCK_MODE, device_we110.clock_mode);
        values.put(KEY_SIGNAL, device_we110.signal);
        values.put(KEY_CONFIRM, device_we110.confirm);
        values.put(KEY_ENABLE_ALARMS, device_we110.enable_alarms);
        values.put(KEY_ADMIN_PHONE_NUMBER, device_we110.admin_phone_number);
        values.put(KEY_LANGUAGE, device_we110.language);
        values.put(KEY_MODEL, device_we110.model);
        values.put(KEY_MODE, device_we110.mode);
        values.put(KEY_OFFSET, device_we110.offset);
        values.put(KEY_DELAY, device_we110.delay);
        values.put(KEY_HYSTERESIS, device_we110.hysteresis);
        values.put(KEY_PULSE_DURATION, device_we110.pulse_duration);
        values.put(KEY_AI, device_we110.analog_input);
        values.put(KEY_DO, device_we110.digital_output);
        values.put(KEY_DI, device_we110.digital_input);
        values.put(KEY_THRESHOLD, device_we110.threshold);
        values.put(KEY_THERMOSTAT, device_we110.thermostat);
        values.put(KEY_ANTIFREEZE_ENABLE, device_we110.antifreeze_enable);
        values.put(KEY_ANTIFREEZE_VALUE, device_we110.antifreeze_value);
        values.put(KEY_ANTIFREEZE_MESSAGE, device_we110.antifreeze_message);
        values.put(KEY_IMAGE, device_we110.image);
        values.put(KEY_COLOR, device_we110.color);
        values.put(KEY_LAST_UPDATE, device_we110.last_update);
        values.put(KEY_LAST_UPDATE_USERS, device_we110.last_update_user);
        values.put(KEY_LAST_VIEW, device_we110.last_view);
        values.put(KEY_CONFIGURED, device_we110.configured);
        values.put(KEY_CONFIRM_TO_SEND_SMS, device_we110.confirm_to_send_sms);
        values.put(KEY_ALARM_OPEN_ENABLE, device_we110.alarm_open_enable);
        values.put(KEY_ALARM_OPEN_DELAY, device_we110.alarm_open_delay);
        values.put(KEY_ALARM_OPEN_MESSAGE, device_we110.alarm_open_message);
        values.put(KEY_ALARM_CLOSE_ENABLE, device_we110.alarm_close_enable);
        values.put(KEY_ALARM_CLOSE_DELAY, device_we110.alarm_close_delay);
        // The return value is the number of rows changed: 1 when the id exists, and 0 when it does
        // not, because id is the primary key.
        values.put(KEY_ALARM_CLOSE_MESSAGE, device_we110.alarm_close_message);

        // updating row
        return db.update(
                TABLE_DEVICES_WE110,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(device_we110.id)}
        );
    }

    /**
     * Deleting a device_we110
     */
    public void deleteDevice_we110(long device_id) {
        // deleteDevice_we110 removes a device and the users attached to it, as two separate delete
        // calls on the same connection.
        SQLiteDatabase db = this.getWritableDatabase();

        // delete the device's users, then the device
        db.delete(TABLE_USERS, KEY_DEVICE_ID + " = ?",
                new String[]{String.valueOf(device_id)});

        // The device row is deleted only after its users, so users never point at a device id that
        // has already been removed. Only the users and devices_we110 tables are written here.
        db.delete(TABLE_DEVICES_WE110, KEY_ID + " = ?",
                new String[]{String.valueOf(device_id)});


    }


    /**
     * USERS
     */

    /**
     * Creating User
     */
    public long createUser(Users users) {
        // createUser inserts one users row linking a phone number and a per-device number to a
        // device id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // device_id is stored exactly as given. The insert does not check here that a matching
        // devices_we110 row exists.
        values.put(KEY_DEVICE_ID, users.device_id);
        values.put(KEY_PHONE_NUMBER, users.phone_number);
        // number is written as supplied. A caller that wants the next number for a device can read
        // the current highest one with getLast_user_number.
        values.put(KEY_NUMBER, users.number);

        // insert row
        long user_id = db.insert(TABLE_USERS, null, values);

        // As with the other inserts, this returns the new row id, or -1 if the insert failed.
        return user_id;
    }

    /**
     * get single user
     */
    public Users getUser(long user_id) {
        // getUser finds a user by primary key and returns a new Users object, filled in only when
        // the row exists.
        SQLiteDatabase db = this.getReadableDatabase();

        // The long id is concatenated into the SQL, in the same way as the device lookup by id.
        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_ID + " = " + user_id;

        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // The row count is logged at debug level; it is 0 or 1 for a primary-key lookup.
        Log.d(LOG, "" + c.getCount());

        // When there is no match, the returned Users object keeps whatever values its constructor
        // gives it.
        Users user = new Users();
        if (c.getCount() > 0) {
            user.id = c.getInt(c.getColumnIndex(KEY_ID));
            user.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
            user.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
            user.number = c.getInt(c.getColumnIndex(KEY_NUMBER));
        }

        c.close();
        return user;
    }


    /**
     * get single user by phone number
     */
    public Users getUser_by_phone_number(Long device_id,String phoneNumber) {
        // getUser_by_phone_number finds the user with this phone number within one device, so the
        // same number can exist under different devices without conflict.
        SQLiteDatabase db = this.getReadableDatabase();

        // The phone number is bound as a parameter, but device_id is concatenated. Because
        // device_id is a boxed Long, a null value produces "device_id = null", which matches no
        // row, and an empty Users object is returned.
        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_PHONE_NUMBER + " = ? AND " + KEY_DEVICE_ID + " = " + device_id;

        Log.e(LOG, selectQuery);

        // If several rows for the device share the number, only the first row the cursor returns
        // is mapped.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});

        if (c != null)
            c.moveToFirst();

        Log.d(LOG, "" + c.getCount());

        Users user = new Users();
        if (c.getCount() > 0) {
            user.id = c.getInt(c.getColumnIndex(KEY_ID));
            user.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
            user.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
            user.number = c.getInt(c.getColumnIndex(KEY_NUMBER));
        }

        c.close();
        return user;
    }

    /**
     * get last user number by device
     */
    public int getLast_user_number(long device_id) {
        // getLast_user_number returns the highest user number stored for a device, or 0 when the
        // device has no users.
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorting by number DESC puts the largest number on the first row. For example, users
        // numbered 1, 3 and 2 come back as 3, 2, 1, and only the first row is read.
        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_DEVICE_ID + " = " + device_id + " ORDER BY " + KEY_NUMBER + " DESC" ;

        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        Log.d(LOG, "" + c.getCount());

        Users user = new Users();
        // Setting number to 0 first sets the result for a device with no users.
        user.number = 0;
        // Only the number field of this object is returned. The other assignments fill in fields
        // that the caller never sees.
        if (c.getCount() > 0) {
            user.id = c.getInt(c.getColumnIndex(KEY_ID));
            user.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
            user.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
            user.number = c.getInt(c.getColumnIndex(KEY_NUMBER));
        }

        c.close();
        // For the example above the method returns 3. For a device with no users it returns 0.
        return user.number;
    }

    /**
     * get all users of a device
     */
    public List<Users> getUsers(long device_id) {
        // getUsers returns every user row for one device, in the order SQLite returns them,
        // because there is no ORDER BY. Callers that need the users in order of number must sort
        // the list themselves.
        List<Users> users = new ArrayList<Users>();
        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_DEVICE_ID + " = " + device_id;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();

        // The device id is concatenated as a number. A device with no users gives an empty cursor
        // and therefore an empty list.
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows of the table if it has rows
        if (c.moveToFirst()) {
            // After a successful moveToFirst the count is at least 1, so this block runs whenever
            // the loop would run.
            if (c.getCount() > 0){
                // Each pass maps the current row into a new Users object and moves on until
                // moveToNext returns false.
                do {
                    Users user = new Users();
                    user.id = c.getInt(c.getColumnIndex(KEY_ID));
                    user.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
                    user.phone_number = c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
                    user.number = c.getInt(c.getColumnIndex(KEY_NUMBER));
                    // adding to users list
                    users.add(user);
                } while (c.moveToNext());
            }
        }

        c.close();
        return users;
    }


    /**
     * Updating a user
     */
    public int updateUser(Users user) {
        // updateUser rewrites device_id, phone_number and number for the row whose id equals
        // user.id, and returns how many rows changed (0 or 1).
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Because device_id is written too, changing it on the object moves the user to another
        // device.
        values.put(KEY_DEVICE_ID, user.device_id);
        values.put(KEY_PHONE_NUMBER, user.phone_number);
        // The number is written as given. Nothing here checks whether another user of the same
        // device already has that number.
        values.put(KEY_NUMBER, user.number);


        // updating row
        return db.update(TABLE_USERS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(user.id)});
    }

    /**
     * Deleting a user by id
     */
    public void deleteUser(long id) {
        // deleteUser removes at most one row, since it matches on the primary key. An unknown id
        // deletes nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        // delete user
        db.delete(TABLE_USERS, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deleting all users by device id
     */
    public void deleteUser_by_device(int id) {
        // deleteUser_by_device removes every user of the given device id and leaves the device row
        // in place. Its parameter is an int, while the other id parameters in this class are long.
        SQLiteDatabase db = this.getWritableDatabase();
        // delete users
        db.delete(TABLE_USERS, KEY_DEVICE_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * MESSAGES OUT
     */

    /**
     * Creating Message Out
     */
    public long createMessage_out(Message_out message_out) {
        // createMessage_out inserts one outgoing message row for a device and returns its new id,
        // or -1 if the insert failed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The key column receives message_out.key as text. The column name "key" is used unquoted
        // in the schema.
        values.put(KEY_MESSAGE_KEY, message_out.key);
        values.put(KEY_DEVICE_ID, message_out.device_id);
        // The date is stored as whatever text the object carries; getDateTime can produce it in
        // dd/MM/yyyy HH:mm:ss form.
        values.put(KEY_DATE, message_out.date);
        values.put(KEY_TEXT, message_out.text);

        // insert row
        long id = db.insert(TABLE_MESSAGES_OUT, null, values);

        // Ids come from AUTOINCREMENT, so a row inserted later always gets a larger id.
        // getMessage_out_by_device relies on this to list the newest first.
        return id;
    }

    /**
     * get single message out
     */
    public Message_out getMessage_out(long message_out_id) {
        // getMessage_out looks up one message by primary key and maps its five columns into a new
        // Message_out.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES_OUT + " WHERE "
                + KEY_ID + " = " + message_out_id;

        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // As with the other single-row lookups, a missing id yields an object whose fields were
        // not set from the database, not null.
        Message_out message_out = new Message_out();
        if (c.getCount() > 0) {
            message_out.id = c.getInt(c.getColumnIndex(KEY_ID));
            message_out.key = c.getString(c.getColumnIndex(KEY_MESSAGE_KEY));
            message_out.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
            message_out.text = c.getString(c.getColumnIndex(KEY_TEXT));
            // The date is read back as the same text that was stored. It is not parsed here.
            message_out.date = c.getString(c.getColumnIndex(KEY_DATE));
        }

        c.close();
        return message_out;
    }

    /**
     * get all messages out of a device, newest first
     */
    public List<Message_out> getMessage_out_by_device(long device_id) {
        // getMessage_out_by_device returns all messages for one device, with the most recently
        // inserted first.
        List<Message_out> messages_out = new ArrayList<Message_out>();
        // The ordering uses id DESC rather than the date text, because AUTOINCREMENT ids rise with
        // every insert while day-first date text compares by day before month and year. For
        // example, ids 4, 9 and 6 are returned as 9, 6, 4.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES_OUT + " WHERE "
                + KEY_DEVICE_ID + " = " + device_id + " ORDER BY "+ KEY_ID + " DESC";

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows of the table if it has rows
        if (c.moveToFirst()) {
            // After a successful moveToFirst the count is at least 1. A device with no messages
            // skips the loop and gets an empty list.
            if (c.getCount() > 0) {
                do {
                    Message_out message_out = new Message_out();
                    message_out.id = c.getInt(c.getColumnIndex(KEY_ID));
                    message_out.key = c.getString(c.getColumnIndex(KEY_MESSAGE_KEY));
                    message_out.device_id = c.getInt(c.getColumnIndex(KEY_DEVICE_ID));
                    message_out.text = c.getString(c.getColumnIndex(KEY_TEXT));
                    message_out.date = c.getString(c.getColumnIndex(KEY_DATE));
                    // adding to messages out list
                    messages_out.add(message_out);
                } while (c.moveToNext());
            }
        }

        c.close();
        return messages_out;
    }

    /**
     * Deleting a message out by id
     */
    public void deleteMessage_out(long id) {
        // deleteMessage_out removes a single message by primary key. Other messages of the same
        // device are left untouched.
        SQLiteDatabase db = this.getWritableDatabase();
        // delete message out
        db.delete(TABLE_MESSAGES_OUT, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * getDateTime formats the current moment as day/month/year and 24-hour time with seconds. It
     * does not touch the database.
     */
    public String getDateTime() {
        // A new SimpleDateFormat is created on every call rather than shared, because instances of
        // that class are not thread-safe. The default locale and the default time zone of the
        // device apply.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        // The result reads like "dd/MM/yyyy HH:mm:ss" with each part zero-padded, for example a
        // single-digit day comes out as two digits, so the text always has the same length.
        return dateFormat.format(date);
    }

}
