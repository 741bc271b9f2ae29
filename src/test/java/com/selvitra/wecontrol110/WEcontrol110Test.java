/*
 * Starts the app from its launcher and checks that the receiver and sender are set. It then checks
 * that the DevicesActivity grid has a single cell showing the add icon. Finally it draws the
 * screen into a bitmap and writes it as a PNG.
 */
package com.selvitra.wecontrol110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/* The app started from its launcher; the test also saves what the first screen shows as target/first-screen.png. */

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WEcontrol110Test {

    @Test
    public void launcherStartsServicesAndShowsDeviceList() throws Exception {
        RunningApp app = RunningApp.start();
        assertNotNull(app.receiver);
        assertNotNull(app.sender);

        DevicesActivity devices = app.next(DevicesActivity.class);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        // With no device stored, the grid holds only the add cell.
        assertEquals(1, grid.getAdapter().getCount());
        ImageView add = (ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_circle);
        assertEquals(R.drawable.ic_add_white_24dp, shadowOf(add.getDrawable()).getCreatedFromResId());

        View screen = devices.getWindow().getDecorView();
        // The bitmap matches the decor view's size; NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/first-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
