/*
 * Wraps building a LocaleList from a Locale array in a static helper; the no-argument m does
 * nothing.
 */
package com.elvadex.zuodian;

import android.os.LocaleList;

import java.util.Locale;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }

    public static /* synthetic */ void m() {
    }
}
