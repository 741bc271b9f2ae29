/*
 * Starts the app: it starts the SMS receiver and sender services if they are not already running,
 * then opens DevicesActivity and finishes itself. While it exists, a receiver shows a toast for
 * each SMS result broadcast. It also reports pause and resume to MyApplication, whose visibility
 * flag UsersFragment checks before it shows dialogs.
 */
package com.selvitra.wecontrol110;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.MyApplication;
import com.selvitra.wecontrol110.smsManager.Tmp_messages_queue;
import com.selvitra.wecontrol110.smsManager.WE110smsReceiver;
import com.selvitra.wecontrol110.smsManager.WE110smsSender;

/* Starts the SMS receiver and sender services if needed, then opens the devices list */

public class WEcontrol110 extends Activity {

    private Tmp_messages_queue tmp_messages_queue;

    /**
     * Scans the running services for a matching class name; Integer.MAX_VALUE puts no limit on how
     * many are listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private BroadcastReceiver smsStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toast receiver is registered before setContentView and unregistered in onDestroy,
        // which follows the finish() call below.
        IntentFilter filter = new IntentFilter(Define.ACTION_SMS_RESULT);
        smsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    // Any result other than ACTION_SMS_SENT is shown as not sent.
                    if (intent.getExtras().getString(Define.ACTION_SMS_RESULT).equals(Define.ACTION_SMS_SENT)) {
                        Toast.makeText(getBaseContext(), R.string.SMSsent, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), R.string.SMSnotSent, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        registerReceiver(smsStatusReceiver, filter);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_control_110);
        // Starting the service only when it is not running stops this launcher from asking for a
        // second start.
        if (!isMyServiceRunning(WE110smsReceiver.class)) {
            Intent serviceIntent = new Intent(this, WE110smsReceiver.class);
            this.startService(serviceIntent);
        }

        if (!isMyServiceRunning(WE110smsSender.class)) {
            Intent SMSsenderIntent = new Intent(this, WE110smsSender.class);
            startService(SMSsenderIntent);
        }


        Intent intent_devices = new Intent(getApplicationContext(),
                DevicesActivity.class);


        startActivity(intent_devices);
        // Finishing takes this activity off the back stack, so going back from the devices list
        // does not return here.
        finish();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(smsStatusReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clears the visibility flag that UsersFragment reads before showing a dialog.
        MyApplication.activityPaused();// On PAUSE
        super.onPause();
    }

    @Override
    public void onResume() {
        MyApplication.activityResumed();// On RESUME
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
