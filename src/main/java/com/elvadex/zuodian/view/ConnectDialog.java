/*
 * Shows a full-width, centred dialog whose one wired button closes it and then opens the system
 * Wi-Fi settings screen, started from the activity saved by the one-argument constructor.
 */
package com.elvadex.zuodian.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvadex.zuodian.R;
import com.elvadex.zuodian.utils.ScreenUtils;

public class ConnectDialog extends Dialog implements View.OnClickListener  {

    View gif;
    Activity activity;
    /**
     * The context must be an Activity, because it is cast here and kept for device to start the
     * settings screen from.
     */
    public ConnectDialog(Context context) {
        this(context,0);
        activity= (Activity) context;
    }

    public ConnectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect);
        Window window=getWindow();
        // A transparent window background means only the inflated layout is drawn, not the theme's
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attr =window.getAttributes();
        // The width is set to the full screen width as ScreenUtils reports it, while the height
        // keeps whatever the window attributes already held.
        attr.width=ScreenUtils.getScreenWidth(getContext());
         window.setAttributes(attr);
        findViewById(R.id.rl_enter).setOnClickListener(this);
         setCanceledOnTouchOutside(true);
     }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.rl_enter){
            device(v);
        }
    }

    public void back(View view){
        dismiss();
    }
    /**
     * The dialog is dismissed first, and then the Wi-Fi settings screen is launched through the
     * saved activity.
     */
    public void device(View view){
        dismiss();
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
