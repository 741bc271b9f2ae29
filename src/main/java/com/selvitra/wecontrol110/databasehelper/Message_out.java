/*
 * Holds one logged outgoing SMS: key, text, date and device id.
 */
package com.selvitra.wecontrol110.databasehelper;

public class Message_out {
    public int id;
    public String key;
    public String text;
    public String date;
    public int device_id;
}
