/*
 * Shows the supported languages as a vertical list and stays registered with LanguageUtil while it
 * lives. getLanguagesSupport supplies the entries, and their shown names go to
 * LanguageRecyclerAdapter in list order. When the language changes, LanguageUtil calls
 * languageChanged and the screen rebuilds.
 */
package com.elvadex.zuodian;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;

/**
 * Lists the languages with a tick on the current one; picking one switches the app to it.
 */
public class LanguageListActivity extends CheckPermission implements LanguageInterface {

    /**
     * Entries are {shown name, language, country}; empty codes follow the phone's language.
     */
    public static ArrayList<String[]> getLanguagesSupport() {
        // Positions in this list are the rows built from it in onCreate, so the phone-following
        // entry is row 0.
        ArrayList<String[]> languages = new ArrayList<>();
        languages.add(new String[]{App.getContext().getString(R.string.follow_system), "", ""});
        languages.add(new String[]{"English", "en", "US"});
        languages.add(new String[]{"简体中文", "zh", "CN"});
        return languages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the saved language before the layout is inflated, so the inflated texts come out
        // in it.
        LanguageUtil.setLanguage(this);
        LanguageUtil.addLanguageInterfaceListen(this);
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_language_list);
        ArrayList<String> names = new ArrayList<>();
        for (String[] language : getLanguagesSupport()) {
            names.add(language[0]);
        }
        RecyclerView list = findViewById(R.id.language_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new LanguageRecyclerAdapter(this, names));
    }

    @Override
    public void languageChanged() {
        // 重建页面, 勾选和文字都换成新语言
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, because LanguageUtil keeps its listeners in a static list that would
        // otherwise hold this destroyed screen.
        LanguageUtil.removeLanguageInterfaceListen(this);
        super.onDestroy();
    }
}
