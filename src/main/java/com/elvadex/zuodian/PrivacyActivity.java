/*
 * Privacy screen: applies the language, then shows the privacy string in tv_content with
 * LinkMovementMethod so links inside it respond to taps. It overrides the two-argument onCreate
 * and passes the flag through unchanged.
 */
package com.elvadex.zuodian;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageUtil;

public class PrivacyActivity extends CheckPermission {
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean checkPermission) {
        // 初始化语言
        LanguageUtil.setLanguage(this);
        super.onCreate(savedInstanceState, checkPermission);
        setContentView(R.layout.activity_privacy);

        TextView textView = findViewById(R.id.tv_content);
        textView.setText(R.string.privacy);
        // 设置文字可用
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


}
