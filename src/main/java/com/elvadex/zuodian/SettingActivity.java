/*
 * Settings screen showing the app version from package info and the device firmware version from
 * the Ear singleton, with buttons that open the help, language list and privacy screens. It
 * registers with LanguageUtil and MyEarMsgClient in onCreate and removes both in onDestroy. Device
 * info, disconnect and failure callbacks refresh the firmware text through runOnUiThread, so the
 * view is only touched on the UI thread; a null version shows the loading string. When a language
 * change was signalled, onResume recreates the screen.
 */
package com.elvadex.zuodian;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.zuodian.mytcpsocket.Ear;
import com.elvadex.zuodian.mytcpsocket.IOMsgListsener;
import com.elvadex.zuodian.mytcpsocket.MyEarMsgClient;

public class SettingActivity extends CheckPermission implements IOMsgListsener, LanguageInterface {

    // 软件版本、设备版本
    TextView tv_ver;
    TextView tv_productver;

    private static final String TAG = "setting";
    // 语言状态改变
    private static boolean languageChanged = false;

    @Override
    public void languageChanged() {
        Log.i(TAG, "languageChanged");
        languageChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Cleared before listening again, so only changes after this creation trigger a recreate.
        languageChanged = false;
        Log.i(TAG, "setLanguage");
        LanguageUtil.setLanguage(this);
        LanguageUtil.addLanguageInterfaceListen(this);
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_setting);
        tv_productver = findViewById(R.id.tv_productver);
        tv_ver = findViewById(R.id.tv_ver);
        initAppVersion();
        MyEarMsgClient.getInstance().addIoMsgListsener(this);
    }


    public void help(View view) {
        startActivity(new Intent(this, NoteActivity.class));
    }

    public void onBack(View view) {
        finish();
    }

    public void language(View view) {
        startActivity(new Intent(this, LanguageListActivity.class));
    }

    public void privacy(View view) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    // 初始化软件版本
    void initAppVersion() {
        // appVersion
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Prefixes "v", so versionName "1.2.0" shows "v1.2.0"; a failed lookup shows a single
        // space.
        String version = info != null ? "v" + info.versionName : " ";
        tv_ver.setText(version);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Refreshed on each resume, so a version that arrived while the screen was hidden is
        // shown.
        tv_productver.setText(Ear.getInstance().getFmVersion() == null ? getString(R.string.note_loading) : Ear.getInstance().getFmVersion());
        if (languageChanged) {
            Log.i(TAG, "recreate");
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Unregistered here so device and language callbacks stop reaching this screen.
        MyEarMsgClient.getInstance().removeIoMsgListsener(this);
        LanguageUtil.removeLanguageInterfaceListen(this);
        super.onDestroy();
    }

    @Override
    public void onReceivedAttrValue(int attrId, int dpId) {

    }

    @Override
    public void onReceivedBatteryInfo(String battery) {
    }

    @Override
    public void onReceivedDevicedInfo(final String propertyData) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_productver.setText(Ear.getInstance().getFmVersion() == null ? getString(R.string.note_loading) : Ear.getInstance().getFmVersion());
            }
        });
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconected() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_productver.setText(Ear.getInstance().getFmVersion() == null ? getString(R.string.note_loading) : Ear.getInstance().getFmVersion());
            }
        });
    }

    @Override
    public void onConnectFailed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_productver.setText(Ear.getInstance().getFmVersion() == null ? getString(R.string.note_loading) : Ear.getInstance().getFmVersion());
            }
        });
    }
}
