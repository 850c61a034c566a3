/*
 * Listener for connect, connect-failure and disconnect events, plus received device text, battery
 * text and attribute values.
 */
package com.elvadex.zuodian.mytcpsocket;

public interface IOMsgListsener {
    void onConnected();

    void onConnectFailed();

    void onReceivedDevicedInfo(String info);

    void onReceivedBatteryInfo(String info);

    void onReceivedAttrValue(int attr, int value);

    void onDisconected();
}
