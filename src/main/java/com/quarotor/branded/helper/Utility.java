/*
 * Answers one question from the UiModeManager: whether the device's current UI mode type is car.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class Utility
{
    /** True in car mode, as under Android Auto. */
    public static boolean isCarUiMode(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
