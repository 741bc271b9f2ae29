package com.selvitra.wecontrol110;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/* Holds AddNewDeviceFragment, which adds a device by asking it for its version and config */

public class AddNewDeviceActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);
    }
}
