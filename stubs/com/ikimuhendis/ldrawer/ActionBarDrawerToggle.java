/* Stand-in for the ldrawer library's toggle, which no registry serves: hands on to appcompat's. */
package com.ikimuhendis.ldrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class ActionBarDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, DrawerArrowDrawable drawerImage,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        setDrawerArrowDrawable(drawerImage);
    }
}
