/*
 * Holds one device record as public fields with no behaviour: integer settings and flags, float
 * readings and thresholds, and strings such as phone numbers, versions and alarm texts.
 * WE110smsReceiver compares phone_number against incoming senders, and WE110smsSender reads id to
 * tag logged outgoing messages.
 */
package com.selvitra.wecontrol110.databasehelper;

public class Device_we110 {
    public int id;
    public int all_enabled;
    public int configured;
    public int confirm;
    public int enable_alarms;
    public int stato_boot;
    public int confirm_to_send_sms;
    public int digital_output;
    public int thermostat;
    public int model;
    public int mode;
    public int clock_mode;
    public int offset;
    public int alarm_close_delay;
    public int alarm_open_delay;
    public int alarm_close_enable;
    public int alarm_open_enable;
    public int language;
    public int digital_input;
    public int delay;
    public int pulse_duration;
    public int admin;
    public int antifreeze_enable;

    public float antifreeze_value;
    public float hysteresis;
    public float analog_input;
    public float threshold;

    public String hw_version;
    public String sw_version;
    public String last_update_user;
    public String last_update;
    public String admin_phone_number;
    public String name;
    public String phone_number;
    public String image;
    public String pin;
    public String last_view;
    public String service_center;
    public String alarm_open_message;
    public String alarm_close_message;
    public String password;
    public String antifreeze_message;
    public String color;

    public int signal;
}
