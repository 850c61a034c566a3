/*
 * Single shared holder for an FM version string and a WiFi SSID; both stay null until set, and
 * clear puts both back to null.
 */
package com.elvadex.zuodian.mytcpsocket;

public class Ear {
    private static volatile Ear _instance;

    // FM 版本号
    private String fmVersion;

    // WIFI名称
    private String wifiSsid;

    private Ear() {

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized Ear getInstance() {
        if (_instance == null) {
            _instance = new Ear();
        }
        return _instance;
    }

    public void clear() {
        fmVersion = null;
        wifiSsid = null;
    }

    public String getFmVersion() {
        return fmVersion;
    }

    public void setFmVersion(String fmVersion) {
        this.fmVersion = fmVersion;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }
}
