/*
 * Help screen: applies the language before base setup and inflation, shows a fixed layout, and
 * onBack just finishes it.
 */
package com.elvadex.zuodian;

import android.os.Bundle;
import android.view.View;

import com.example.multilanguagedemo.LanguageUtil;

public class NoteActivity extends CheckPermission {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setLanguage(this);
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_note);
    }

    public void onBack(View view) {
        finish();
    }
}
