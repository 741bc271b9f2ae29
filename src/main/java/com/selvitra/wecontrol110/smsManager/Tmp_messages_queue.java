/*
 * Buffers outgoing SMS requests in memory and hands them to the WE110smsSender service as one
 * batch. Each entry is a map under the keys msg, ID and phoneNumber. The sender's onStartCommand
 * needs all three of these keys before it queues a message.
 */
package com.selvitra.wecontrol110.smsManager;

import android.content.Context;
import android.content.Intent;

import com.selvitra.wecontrol110.Utils.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tmp_messages_queue {
    Context context;
    public List<HashMap<String,String>> messages = new ArrayList<HashMap<String, String>>();

    public Tmp_messages_queue(Context context) {
        this.context = context;
    }

    public void add(String phoneNumber, String msg, String ID) {
        HashMap<String,String> message = new HashMap<>();
        message.put("msg",msg);
        message.put("ID",ID);
        message.put("phoneNumber",phoneNumber);
        messages.add(message);
    }

    public void clear() {
        this.messages.clear();
    }

    /**
     * Starts the service once per entry in insertion order, then empties the buffer so the same
     * messages are not handed over twice.
     */
    public void sendMessages() {
        for(int i = 0; i<messages.size(); i++) {
            Intent intent = new Intent(context, WE110smsSender.class);
            intent.setAction(Define.INTENT_ADD_MESSAGE);
            intent.putExtra("msg", messages.get(i).get("msg"));
            intent.putExtra("ID", messages.get(i).get("ID"));
            intent.putExtra("phoneNumber", messages.get(i).get("phoneNumber"));
            context.startService(intent);
        }
        clear();
    }

    public int size() {
        return messages.size();
    }

}
