package com.selvitra.wecontrol110.Utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    // Time stamp stored as last update, in the form of DatabaseHelper.getDateTime
    public static String getNow() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    public static int getScreenHeight(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static void setupMaterialEditText(MaterialEditText editText, String label, int baseColor, int primaryColor) {
        editText.setHint(label);
        editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
        editText.setFloatingLabelText(label);
        editText.setBaseColor(baseColor);
        editText.setPrimaryColor(primaryColor);
    }

    // The command word in the device's language, or the given word when none matches
    public static String getCommand(String command, int language) {
        for (Define.command_lang command_lang : Define.COMMANDS) {
            if (command_lang.lang == language) {
                return command_lang.getCommand(command);
            }
        }
        return command;
    }

    // The threshold seek bar counts tenths of a degree, as the device reports them ("21,5")
    public static int thermostatCelsius2Value(float celsius) {
        return Math.round(celsius * 10);
    }

    public static float thermostatValue2Celsius(int value) {
        return value / 10f;
    }
}
