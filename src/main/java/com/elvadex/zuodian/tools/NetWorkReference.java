/*
 * Tracks whether the phone is on a Wi-Fi network whose SSID contains the device prefix. Registered
 * listeners are told on each connectivity broadcast and, on Android 10 and later, on each change
 * to the location setting. getInstance(Context) builds the single instance; its context must
 * implement StatusInterface and becomes the first listener. Each listener receives ifNeed(), which
 * checks the Wi-Fi connection first and then the SSID. onDestroy unregisters both watchers and
 * clears the instance, so the next getInstance(Context) builds a new one.
 */
package com.elvadex.zuodian.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.elvadex.zuodian.mytcpsocket.L;

import java.util.ArrayList;
import java.util.List;

public class NetWorkReference {

    private final static Object lock = new Object();

    private Context mContext;

    private static NetWorkReference reference;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            for (StatusInterface si : statusInterfaces) {

                if (si != null) {

                    // Reads the static reference, which stays set while the receiver is registered
                    // because onDestroy unregisters before clearing it.
                    L.d("md", "onStatus getCurrentSsid receiver:::" +
                            reference.getCurrentSsid());
                    si.onStatus(ifNeed());
                }
            }
        }
    };

    /**
     * Both callbacks iterate this list and run on the main thread: the receiver has no handler and
     * the observer uses a main-looper Handler.
     */
    List<StatusInterface> statusInterfaces = new ArrayList<>();

    private NetWorkReference(Context mContext) {

        this.mContext = mContext;

        // The context must implement StatusInterface, or this cast throws ClassCastException.
        setOnStatusInterface((StatusInterface) mContext);

        registerReceiver();
    }

    /**
     * Only the first call's context is kept; later contexts are ignored until onDestroy.
     */
    public static NetWorkReference getInstance(Context mContext) {

        synchronized (lock) {

            if (reference == null) {

                reference = new NetWorkReference(mContext);
            }

            return reference;
        }
    }

    /**
     * Reads without the lock; returns null before the first getInstance(Context) and after
     * onDestroy.
     */
    public static NetWorkReference getInstance() {

        return reference;
    }

    public void onDestroy() {

        unRegisterReceiver();

        // Listeners stay with the dropped instance; a new instance starts with only its own
        // context as a listener.
        reference = null;
    }

    private boolean ifCorrect(String SSID) {

        if (!isConnected(mContext)) return false;

        // Substring test: any SSID with the prefix anywhere matches, and the double quotes getSSID
        // usually adds do not block the match.
        return getCurrentSsid().contains(SSID);
    }

    //判断wifi是否需要wifi
    public synchronized boolean ifNeed() {

        return ifCorrect(Configuration.wifi_prefix);
    }

    //注册广播和定位开关监听
    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        if (mContext != null)

            mContext.registerReceiver(receiver, intentFilter);

        // On recent Android the SSID is hidden while location is off, so a change to the location
        // switch also triggers a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

            setObserver();

    }

    //注销广播和定位开关监听
    private void unRegisterReceiver() {

        if (mContext != null)

            mContext.unregisterReceiver(receiver);

        // Uses the same version check as registerReceiver, since the observer is registered only
        // on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

            mContext.getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    public String getCurrentSsid() {

        return ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    }

    private boolean isConnected(Context context) {

        NetworkInfo wifi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifi.isConnected();
    }

    public interface StatusInterface {

        void onStatus(boolean isStatus);
    }

    /**
     * A listener already in the list, by equals, is not added again; a null entry is skipped by
     * both callbacks.
     */
    public void setOnStatusInterface(StatusInterface si) {

        if (!statusInterfaces.contains(si))

            statusInterfaces.add(si);
    }

    /**
     * 定位开关变化时重新通知状态
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            // The GPS state is only logged; listeners still receive the ifNeed result.
            boolean enabled = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))

                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            L.d("md", "onStatus getCurrentSsid gps enabled:::" + enabled);

            for (StatusInterface si : statusInterfaces) {

                if (si != null) {

                    si.onStatus(ifNeed());
                }
            }
        }
    };

    private void setObserver() {

        // notifyForDescendants is false, so only this exact setting's URI triggers onChange.
        mContext.getContentResolver()
                .registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                        false,
                        mGpsMonitor);
    }

}
