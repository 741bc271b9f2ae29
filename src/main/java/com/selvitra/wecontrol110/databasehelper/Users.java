/*
 * Holds one user entry: a number, phone number and device id.
 */
package com.selvitra.wecontrol110.databasehelper;

public class Users {
    public int id;
    public int number;
    public String phone_number;
    public int device_id;
}
