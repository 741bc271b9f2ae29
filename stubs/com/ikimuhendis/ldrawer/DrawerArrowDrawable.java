/* Stand-in for the ldrawer library's arrow, which no registry serves: hands on to appcompat's. */
package com.ikimuhendis.ldrawer;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;

public class DrawerArrowDrawable extends android.support.v7.graphics.drawable.DrawerArrowDrawable {

    public DrawerArrowDrawable(Context context) {
        super(context);
    }

    public boolean isLayoutRtl() {
        return DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void draw(Canvas canvas) {
        setDirection(isLayoutRtl() ? ARROW_DIRECTION_RIGHT : ARROW_DIRECTION_LEFT);
        super.draw(canvas);
    }
}
