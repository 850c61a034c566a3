package com.elvadex.zuodian.tools;

import android.app.Activity;
import android.view.WindowManager;

public class BrightnessUtil {

    /**
     * Sets the brightness of this activity's window only; light runs from 0 to 255.
     */
    public static void SetSystemLight(int light, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = light / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
