/*
 * Holds app-wide settings as static fields: storage paths under the app's external files
 * directory, the device Wi-Fi name prefix, host addresses and ports, shared file lists, and
 * integer codes for UI messages and network messages. The paths are computed when the class first
 * loads, so App's context must be available by then. getWides caches screen width, height, density
 * and shorter side in one array, filled on first use.
 */
package com.elvadex.zuodian.tools;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elvadex.zuodian.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置数据
 */
public class Configuration {

    public static final String PATH = App.getContext().getExternalFilesDir("")+ File.separator+ "mdk";

    public static final String PATH_VIDEO = App.getContext().getExternalFilesDir("")+ File.separator+ "mdk"+File.separator+"video";

    public static final String PATH_IMAGE = App.getContext().getExternalFilesDir("")+ File.separator+ "mdk"+File.separator+"image";

    public static final String wifi_prefix = "zdeer";

    public static String wifi = wifi_prefix+"_XXX";

    public static String SERVER_IP = "192.168.10.255";

    public static String SERVER_IP2 = "192.168.10.1";

    public static int SERVER_PORT = 5001;

    public static int SERVER_PORT_VIDEO = 5000;

    public static List<Object> files = new ArrayList<>();

    public static List<Object> images = new ArrayList<>();

    public static List<Object> videos = new ArrayList<>();

    /**
     * Values 0 to 5; they reuse numbers from the NET_ codes below, so a value alone doesn't show
     * which set it belongs to.
     */
    public static final int SET_WIFI_NAME = 0;

    public static final int SET_VER_NAME = 1;

    public static final int SET_BATERY_VAL = 2;

    public static final int SET_WIFI_DISCNNECT = 3;

    public static final int SET_ATTR_VALUE = 4;

    public static final int SHOW_TOAST_MESSAGE = 5;

    /**
     * Request and response codes come in consecutive pairs: 1/2, 3/4, 105/106.
     */
    public static final int NET_HEARBEAT_REQ = 1;

    public static final int NET_HEARBEAT_RSP = 2;

    public static final int NET_DEV_INFO_REQ = 3;

    public static final int NET_DEV_INFO_RSP = 4;

    public static final int NET_AXIS_UPLOAD_RSP = 102;

    public static final int NET_BAT_UPLOAD = 104;

    public static final int NET_OTA_REQ = 105;

    public static final int NET_OTA_RSP = 106;

    public static boolean status = false;

    /**
     * getWides treats a zero at index 3 as not yet filled.
     */
    private static int[] wides = new int[4];

    /**
     * Returns the cached array itself, so a caller writing into it changes the values every other
     * caller sees.
     */
    public static int[] getWides(Context context) {

        if (wides[3] == 0) {

            obtainWide(context, wides);
        }

        return wides;
    }

    public static void obtainWide(Context context, int[] wides) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);

        wides[0] = dm.widthPixels;

        wides[1] = dm.heightPixels;

        wides[2] = dm.densityDpi;

        // Shorter side: a 1080 x 2340 screen gives 1080 in either orientation.
        wides[3] = Math.min(dm.widthPixels, dm.heightPixels);
    }

}
