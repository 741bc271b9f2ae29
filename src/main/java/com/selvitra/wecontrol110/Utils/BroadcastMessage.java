/*
 * Builds an implicit broadcast from an action string and a map of string extras, then sends it
 * through a stored Context. Callers fill the fields by constructor or setters and then call send.
 * clear resets every field so the object can be reused, after which a context must be set again
 * before the next send.
 */
package com.selvitra.wecontrol110.Utils;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BroadcastMessage {
    public Context context;
    public String action;
    public HashMap<String,String> extras = new HashMap<>();

    public BroadcastMessage() {
        context = null;
        action = "";
        extras = new HashMap<>();
    }

    public BroadcastMessage(Context context, String action) {
        this.context = context;
        this.action = action;
        extras = new HashMap<>();
    }

    /**
     * The map is stored by reference, so later addExtra calls also change the map the caller
     * passed in.
     */
    public BroadcastMessage(Context context, String action, HashMap<String, String> extras) {
        this.context = context;
        this.action = action;
        this.extras = extras;
    }

    public void send() {
        Intent new_intent = new Intent();
        new_intent.setAction(action);

        Iterator it = extras.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry mEntry = (Map.Entry) it.next();
            // Each key and value is turned into a String extra through toString.
            new_intent.putExtra(mEntry.getKey().toString(), mEntry.getValue().toString());
        }

        context.sendBroadcast(new_intent);
    }

    public void setAction(String action) { this.action = action; }
    public void setContext(Context context) { this.context = context; }
    public void setExtras(HashMap<String,String> extras) { this.extras = extras; }
    public void addExtra(String key, String value) {
        this.extras.put(key,value);
    }

    public void clear() {
        context = null;
        action = "";
        extras = new HashMap<>();
    }
}
