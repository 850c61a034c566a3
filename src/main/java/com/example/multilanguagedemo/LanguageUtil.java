/*
 * Keeps the app's language in the private preferences file "language" and applies it to both an
 * activity's and the application's resources. A saved empty language code means follow the phone,
 * whose locale comes from the system resources. changeLanguage and followSystemLanguage each save,
 * apply and then notify the registered LanguageInterface listeners.
 */
package com.example.multilanguagedemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.elvadex.zuodian.App;
import com.elvadex.zuodian.MainActivity$$ExternalSyntheticApiModelOutline0;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: the saved choice (language and country), or the phone's own language when
 * none is saved.
 */
public class LanguageUtil {

    private static final String PREFS = "language";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    /**
     * Set only by getSystemDefaultLanguage. It is read from the system resources, which the app's
     * own updateConfiguration calls do not change, so it stays the phone's language after a
     * switch.
     */
    private static Locale systemLocale;

    private static final List<LanguageInterface> listeners = new ArrayList<>();

    // 记住手机自己的语言
    public static void getSystemDefaultLanguage(Context context) {
        systemLocale = Resources.getSystem().getConfiguration().locale;
    }

    // 应用保存的语言, 没有时用手机的语言
    public static void setLanguage(Context context) {
        String[] language = getLanguage();
        // A saved {"zh", "CN"} gives new Locale("zh", "CN"), while the default {"", ""} takes the
        // phone's locale.
        apply(context, language[0].isEmpty() ? systemLocale() : new Locale(language[0], language[1]));
    }

    /**
     * {language, country} of the saved choice; {"", ""} while the app follows the phone.
     */
    public static String[] getLanguage() {
        SharedPreferences sp = App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new String[]{sp.getString(KEY_LANGUAGE, ""), sp.getString(KEY_COUNTRY, "")};
    }

    public static void changeLanguage(Context context, String language, String country) {
        // Saves before notifying, so a listener that rebuilds and calls setLanguage reads the new
        // choice.
        save(language, country);
        apply(context, new Locale(language, country));
        notifyListeners();
    }

    public static void followSystemLanguage(Context context) {
        save("", "");
        apply(context, systemLocale());
        notifyListeners();
    }

    public static void addLanguageInterfaceListen(LanguageInterface listener) {
        // Skips a listener that is already held, so it is not told twice about one change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeLanguageInterfaceListen(LanguageInterface listener) {
        listeners.remove(listener);
    }

    private static Locale systemLocale() {
        // Falls back to the live system locale when getSystemDefaultLanguage has not run.
        return systemLocale != null ? systemLocale : Resources.getSystem().getConfiguration().locale;
    }

    private static void save(String language, String country) {
        App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, language).putString(KEY_COUNTRY, country).apply();
    }

    // 同时设置页面和应用的资源, 应用级的文字也换语言
    private static void apply(Context context, Locale locale) {
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            Resources resources = c.getResources();
            Configuration config = resources.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(MainActivity$$ExternalSyntheticApiModelOutline0.m(new Locale[]{locale}));
            } else {
                config.locale = locale;
            }
            // Pushes the changed configuration into those resources; views already on screen keep
            // their old text until they are rebuilt.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    private static void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove itself during the call without a
        // ConcurrentModificationException.
        for (LanguageInterface listener : new ArrayList<>(listeners)) {
            listener.languageChanged();
        }
    }
}
