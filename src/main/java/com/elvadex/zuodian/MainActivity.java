/*
 * Home screen that shows the device Wi-Fi name and routes to the video, settings and connect
 * flows. Creation applies the language, registers this activity with LanguageUtil and the
 * MyEarMsgClient singleton, and builds mHandler. Client callbacks go through SendMsgToUi to that
 * main-looper handler, which alone updates the Wi-Fi icon and text. Each resume either recreates
 * the screen after a language change or feeds reference.ifNeed() to onStatus and asks the client
 * to connect. Destruction unregisters both listeners, releases reference and disconnects the
 * shared client.
 */
package com.elvadex.zuodian;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.zuodian.mytcpsocket.IOMsgListsener;
import com.elvadex.zuodian.mytcpsocket.L;
import com.elvadex.zuodian.mytcpsocket.MyEarMsgClient;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.tools.NetWorkReference;
import com.elvadex.zuodian.utils.ScreenUtils;
import com.elvadex.zuodian.view.ConnectDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CheckPermission implements NetWorkReference.StatusInterface, IOMsgListsener, View.OnClickListener, LanguageInterface {

    private static final String TAG = "main";

    //wifi
    String wifiName;

    // 界面名称、icon
    private TextView wifiText;
    private ImageView wifiIcon;

    //connect dialog
    ConnectDialog dialog;

    NetWorkReference reference;

    // 语言状态改变
    private static boolean languageChanged = false;

    @Override
    public void languageChanged() {
        Log.i(TAG, "languageChanged");
        languageChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        Log.i(TAG, "onCreate");
        // 初始化语言状态标志
        languageChanged = false;
        Log.i(TAG, "setLanguage");
        // Language is applied before the layout is inflated.
        LanguageUtil.setLanguage(this);
        LanguageUtil.addLanguageInterfaceListen(this);
        setContentView(R.layout.activity_main);
        reference = NetWorkReference.getInstance(this);
        MyEarMsgClient.getInstance().addIoMsgListsener(this);
        // Must run before client callbacks matter: SendMsgToUi drops every message while mHandler
        // is null.
        CreateUpdateHandler();
        // 短屏幕
        if ((float) ScreenUtils.getScreenHeight(this) / ScreenUtils.getScreenWidth(this) <= 4.0 / 3) {
            findViewById(R.id.redundancy).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f);
            findViewById(R.id.main_wifi_layout).setLayoutParams(layoutParams);
        }
        wifiIcon = findViewById(R.id.iv_wifi);
        wifiIcon.setOnClickListener(this);
        wifiText = findViewById(R.id.wifi_name);
        findViewById(R.id.wifi_laout).setOnClickListener(this);
        findViewById(R.id.photo_laout).setOnClickListener(this);
        findViewById(R.id.iv_home).setOnClickListener(this);
        findViewById(R.id.album_icon).setOnClickListener(this);
        findViewById(R.id.img_setting).setOnClickListener(this);
    }

    private void ShowTip(String msg) {
        if (msg == null)
            return;
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    Handler mHandler = null;

    /**
     * Runs on the main looper, so client callbacks change views only on the UI thread.
     * SET_WIFI_NAME shows the Wi-Fi name and SET_WIFI_DISCNNECT clears it.
     */
    private void CreateUpdateHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // SET_VER_NAME is accepted but changes nothing, and codes with no case, such as
                // SET_BATERY_VAL, are ignored.
                switch (msg.what) {
                    case Configuration.SET_WIFI_NAME:
                        wifiName = (String) msg.obj;
                        wifiIcon.setImageResource(R.mipmap.icon_wifi_ok);
                        wifiText.setText(wifiName);
                        break;
                    case Configuration.SET_VER_NAME:
                        break;
                    case Configuration.SET_WIFI_DISCNNECT:
                        wifiName = null;
                        wifiIcon.setImageResource(R.mipmap.icon_wifi);
                        wifiText.setText("");
                        break;
                }
            }
        };
    }

    /**
     * Null text or a missing handler drops the message, which is why the disconnect callbacks pass
     * a non-null string that the handler never reads.
     */
    private void SendMsgToUi(int idx, String msg) {
        if (msg == null || mHandler == null)
            return;
        Message message = mHandler.obtainMessage();
        message.what = idx;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    // 连接按钮
    public void connect(View view) {
        // Shows the connect dialog only when the client is not connected and the known name is
        // missing, lacks "zdeer", or equals Configuration.wifi; otherwise it marks status true and
        // opens the video screen. Example: not connected with wifiName "zdeer_1" that differs from
        // Configuration.wifi goes straight to video.
        if (!MyEarMsgClient.getInstance().isConnected() && (wifiName == null || !wifiName.contains("zdeer") || wifiName.equals(Configuration.wifi))) {
            // Created once and reused on later taps.
            if (dialog == null) dialog = new ConnectDialog(this);
            dialog.show();
        } else {
            Configuration.status = true;
            startActivity(VideoActivity.class);
        }
    }

    // 首页按钮
    public void start(View view) {
        // Skips the connect checks whenever the stored status is already true.
        if (Configuration.status) {
            startActivity(VideoActivity.class);
        } else {
            connect(view);
        }
    }

    // 设置按钮
    public void setting(View view) {
        startActivity(SettingActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (languageChanged) {
            Log.i(TAG, "recreate");
            // Skips the connect step here; the new instance's onCreate clears the flag, so its
            // onResume takes the other branch.
            recreate();
        } else {
            onStatus(reference.ifNeed());
            MyEarMsgClient.getInstance().connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        LanguageUtil.removeLanguageInterfaceListen(this);
        MyEarMsgClient.getInstance().removeIoMsgListsener(this);
        // Also disconnects the shared client, so the connection ends with this screen.
        reference.onDestroy();
        MyEarMsgClient.getInstance().disconnect();
    }

    @Override
    public void onStatus(boolean status) {
        // Stored in the shared Configuration, which start() and connect() read; a true status also
        // closes an open connect dialog.
        Configuration.status = status;
        if (MyEarMsgClient.getInstance().isConnected()) {
            // Asks the client for Wi-Fi info only when it is connected.
            MyEarMsgClient.getInstance().getAccWifi();
        }
        L.d("md", "onStatus wifi:::" + status);
        if (Configuration.status) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onReceivedDevicedInfo(String info) {
        L.d("md", "onStatus get dev info wifi:::" + info);
        SendMsgToUi(Configuration.SET_WIFI_NAME, info);
    }

    @Override
    public void onReceivedAttrValue(int attrId, int dpId) {
    }

    @Override
    public void onReceivedBatteryInfo(String info) {
        SendMsgToUi(Configuration.SET_BATERY_VAL, info);
    }

    @Override
    public void onDisconected() {
        SendMsgToUi(Configuration.SET_WIFI_DISCNNECT, "disconnect");
    }

    @Override
    public void onConnectFailed() {
        SendMsgToUi(Configuration.SET_WIFI_DISCNNECT, "disconnect");
    }

    @Override
    public void onBackPressed() {
        onBackPress();
    }


    /**
     * Only coarse location is tested, yet both location permissions are requested together with
     * request code 0; nothing is requested when coarse location is already granted.
     */
    public static void checkPermissionAll(Activity activity) {
        List<String> permissionList = new ArrayList<>();
        if (!checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++) {
                permissions[i] = permissionList.get(i);
            }
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    0
            );
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        // 是否已取得权限请求
        boolean checkable = false;

        // Stays 0 if the package lookup fails, which sends the check to the PermissionChecker
        // branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 判定版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
            // 大于等于23的版本
            checkable = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

        } else {
            // 小于23版本
            checkable = (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
        }

        return checkable;
    }

    @Override
    public void onClick(View v) {
        // Icon and surrounding layout map to the same action, so tapping either behaves alike.
        if (v.getId() == R.id.img_setting) {
            setting(v);
        } else if (v.getId() == R.id.iv_wifi || v.getId() == R.id.wifi_laout) {
            connect(v);
        } else if (v.getId() == R.id.iv_home) {
            start(v);
        } else if (v.getId() == R.id.album_icon || v.getId() == R.id.photo_laout) {
            photo(v);
        }
    }
}
