package com.selvitra.wecontrol110;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/* Holds EditDeviceFragment, which edits the device given by the "device_id" extra */

public class EditDeviceActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
    }
}
