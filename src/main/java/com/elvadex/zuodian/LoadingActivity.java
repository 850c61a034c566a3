/*
 * Launch screen that applies the language, then on each resume checks the boolean AGREE in the
 * private preferences file named "file". Until it is true, a non-cancelable privacy dialog is
 * shown. Agreeing stores the flag; that path and an agreement already stored both set canJump and
 * post message 0 to the main-looper handler. Message 0 opens MainActivity and finishes this screen
 * only while canJump is true and isPause false. Message 1 turns Wi-Fi on and posts message 0 half
 * a second later, and disagreeing ends the process.
 */
package com.elvadex.zuodian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LoadingActivity extends CheckPermission {

    WifiManager wifiManager;
    private static final String TAG = "launch";
    public boolean canJump = false;
    public boolean isPause = false;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState, true);
        // Both language calls run before setContentView, so the layout is inflated after the
        // language is applied.
        LanguageUtil.getSystemDefaultLanguage(this);
        LanguageUtil.setLanguage(this);

        setContentView(R.layout.activity_loading);
        // Application context for the Wi-Fi service, used only when message 1 arrives.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Runs on every resume, so returning to this screen either re-shows the dialog or retries
        // the jump.
        privacyCheck();
    }

    // 页面销毁
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Drops a queued jump so MainActivity is not started from a screen that is going away.
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Expects showPrivacy to have set dialog. The flag is stored with apply(), which writes
     * asynchronously, before the jump is posted.
     */
    public void onClickAgree(View view) {
        dialog.dismiss();
        // 保存是否同意的状态
        getSharedPreferences("file", MODE_PRIVATE).edit().putBoolean("AGREE", true).apply();
        canJump = true;
        handler.sendEmptyMessage(0);
    }

    public void onClickDisagree(View view) {
        // Terminates the whole process, not just this activity.
        System.exit(0);
    }

    public void showPrivacy(String uri) {
        // 隐私协议
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView textView = view.findViewById(R.id.tv_content);
        textView.setText(R.string.privacy_dialog);
        // 设置文字可用
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog = new AlertDialog.Builder(this).setView(view).show();
        // 设置dialog的大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Integer pixel sizes: five sixths of screen width and one third of height, so a 1080x2400
        // screen gives a 900x800 dialog.
        layoutParams.width = dm.widthPixels * 5 / 6;
        layoutParams.height = dm.heightPixels / 3;
        dialog.getWindow().setAttributes(layoutParams);
        // Back key and outside taps cannot close it, so only the agree or disagree handlers leave
        // it.
        dialog.setCancelable(false);
        // 消除圆角边
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    // 初始化assets
    public String initAssets(String uri) {
        // Returns null when the asset cannot be opened.
        String content = null;

        try {
            content = getString(getAssets().open(uri));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    // 获取assets->inputStream返回的字符串
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        // Closing the reader also closes the wrapped stream.
        try (reader) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    // 查看是否已同意隐私协议
    public void privacyCheck() {
        SharedPreferences sharedPreferences = getSharedPreferences("file", MODE_PRIVATE);
        boolean agree = sharedPreferences.getBoolean("AGREE", false);
        if (!agree) {
            // 未同意, and one dialog however often the screen resumes
            if (dialog == null || !dialog.isShowing()) showPrivacy("privacy.txt");
        } else {
            // Agreement already stored: jump at once without showing the dialog.
            canJump = true;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may start activities.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Clearing both codes first drops duplicate queued requests, so repeated posts
                // lead to at most one jump.
                handler.removeMessages(1);
                handler.removeMessages(0);
                if (canJump && !isPause) {
                    startActivity(MainActivity.class);
                    finish();
                }
            } else if (msg.what == 1) {
                handler.removeMessages(0);
                handler.removeMessages(1);
                // 直接打开wifi
                wifiManager.setWifiEnabled(true);
                // Retries the jump through message 0 after 500 ms.
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    };

}
