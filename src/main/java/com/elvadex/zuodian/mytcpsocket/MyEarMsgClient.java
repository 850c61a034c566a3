/*
 * Singleton that keeps a UDP link to the device, tracks the connection state and turns each
 * received status packet into listener callbacks. connect starts a link only from a disconnected
 * state, and the first non-null packet marks the client connected. receivedata parses a fixed
 * header with version, battery and Wi-Fi name, then at most one TLV record, and notifies listeners
 * only when values change. A null packet means failure and clears the cached state here and in
 * Ear.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.util.Log;

import com.elvadex.zuodian.protocal.NetDevInfo;
import com.elvadex.zuodian.protocal.NetTlvInfo;
import com.elvadex.zuodian.tools.Configuration;

import java.util.ArrayList;
import java.util.List;

public class MyEarMsgClient implements IOTCallback {

	public static final int CONNECTSTATE_NONE = 0;// 默认 ||NONE
	public static final int CONNECTSTATE_CONNECTING = 1;// 正在连接
	public static final int CONNECTSTATE_CONNECTED = 2;// 已经连接
	public static final int CONNECTSTATE_DISCONNECT = 3;// 正在断开
	public static final int CONNECTSTATE_FAILED = 4;// 连接失败
	private static final String TAG = "MyEarMsgClient";
	private int connectState;

	private String accWifi = null;
	private List<IOMsgListsener> ioMsgListseners = new ArrayList<IOMsgListsener>();

	/**
	 * Volatile field with a second null check under the class lock, so concurrent first calls
	 * build only one instance.
	 */
	private static volatile MyEarMsgClient myEarClient;
	public static MyEarMsgClient getInstance() {
		   if (myEarClient == null) {
		    synchronized (MyEarMsgClient.class) {
		     if (myEarClient == null) {
		    	 myEarClient = new MyEarMsgClient();
		     }
		    }
		   }
		   return myEarClient;
		}
	private MyEarMsgClient() {
		// Field initializers run before this body, so udpClient, though declared lower down, is
		// already set here.
		udpClient.registerDataListener(this);
	}
	
	public void addIoMsgListsener(IOMsgListsener listsener) {
		if(!ioMsgListseners.contains(listsener)) {
			ioMsgListseners.add(listsener);
		}
	}
	
	public void removeIoMsgListsener(IOMsgListsener listsener) {
		if(ioMsgListseners.contains(listsener)) {
			ioMsgListseners.remove(listsener);
		}
	}

	/**
	 * Runs only from NONE, DISCONNECT or FAILED; the state stays CONNECTING until receivedata gets
	 * data, so repeated calls while pending do nothing.
	 */
	public synchronized void connect() {
		if (isDisconnected()) {
			setConnectState(CONNECTSTATE_CONNECTING);
			try {
				udpClient.connect(Configuration.SERVER_IP,7090);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private UdpClient udpClient = new UdpClient();

	/**
	 * 断开当前客户端连接
	 */
	public void disconnect() {
		// Resetting preBatter and accWifi makes the first packet after a reconnect report battery
		// and device info again.
		udpClient.disconnect();
		preBatter = -1;
		setConnectState(CONNECTSTATE_DISCONNECT);
		accWifi = null;
		Ear.getInstance().clear();
	}

	/**
	 * 发送当前属性配置
	 */
	public synchronized void sendAttrValue(int attrType ,int attrValue) {
		// Settings are dropped without notice unless the state is CONNECTED.
		if(!isConnected()) {
			return;
		}
		try {
			udpClient.sendAttrSetting(attrType, attrValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receivedata(byte[] data, int offset, int length) {
		if (data != null) {
			// Runs before the length check, so even a too-short packet marks the link connected
			// and fires onConnected.
			if (connectState != CONNECTSTATE_CONNECTED) {
				setConnectState(CONNECTSTATE_CONNECTED);
				for (int i = 0; i < ioMsgListseners.size(); i++) {
					ioMsgListseners.get(i).onConnected();
				}
			}
			if (offset < 0 || length < NetDevInfo.netDevInfoLen || offset + length > data.length) {
				Log.e(TAG, "receivedata invalid len:" + length);
				return;
			}
			// Version bytes are read in reverse: bytes 1, 2, 3 at offsets 0, 1, 2 give "3.2.1".
			int version3 = (data[offset + 2] & 0xff);
			int version2 = (data[offset + 1] & 0xff);
			int version1 = (data[offset + 0] & 0xff);
			String version = String.format("%d.%d.%d",
					version3, version2, version1);
			L.d(TAG, "receivedata data:"+ data +" offset:"+ offset +" len:"+
					length+" ver:"+version);
			int battery = (data[offset + 4] & 0xff);
			// 32 bytes from offset 8 in the default charset; trim also strips NUL padding, since
			// it removes every char up to a space.
			String wifiName = new String(data, offset + 8, 32);
			wifiName = wifiName.trim();
			// accWifi is null after a reset and never equals the name, so the first packet always
			// notifies listeners.
			if(!version.equals(Ear.getInstance().getFmVersion()) || !wifiName.equals(this.accWifi)) {
				this.accWifi = wifiName;
				Ear.getInstance().setFmVersion(version);
				Ear.getInstance().setWifiSsid(accWifi);
				for(int i=0; i<ioMsgListseners.size(); i++) {
					ioMsgListseners.get(i).onReceivedDevicedInfo(wifiName.trim());
				}
			}
			// preBatter of -1 never matches a 0..255 reading, forcing a report.
			if(preBatter != battery) {
				preBatter = battery;
				for (int i = 0; i < ioMsgListseners.size(); i++) {
					ioMsgListseners.get(i).onReceivedBatteryInfo(battery+"");
				}
			}
			int allTlvLen=0,tlvinx=0,tlvlen=0;
			byte attrtype ;

			Log.i(TAG, "receivedata len:" + length);

			if(length > NetDevInfo.netDevInfoLen) {
				allTlvLen = length - NetDevInfo.netDevInfoLen;
				tlvinx = offset + NetDevInfo.netDevInfoLen;
				Log.i(TAG, "allTlvLen:" + allTlvLen);
				if (allTlvLen > NetTlvInfo.netTlvHeadLen) {
					attrtype = data[tlvinx];
					// Little-endian 16-bit length: bytes 0x10 and 0x01 give 0x0110 = 272.
					tlvlen = ((data[tlvinx + 2] & 0xff) | ((data[tlvinx + 3] & 0xff) << 8));
					Log.i(TAG, String.format("attr type:%d len:%d", attrtype, tlvlen));
					if(allTlvLen < tlvlen+NetTlvInfo.netTlvHeadLen) {
						Log.e(TAG, String.format("allTlvLen:%d < tlv len:%d", allTlvLen, tlvlen+NetTlvInfo.netTlvHeadLen));
					} else {
						switch (attrtype) {
						case NetTlvInfo.netAtoyAttrType:
							if (allTlvLen < 7) {
								Log.e(TAG, String.format("allTlvLen:%d too short for attr type:%d", allTlvLen, attrtype));
								break;
							}
							// Signed bytes widen to int, so 0xFF reaches listeners as -1.
							byte att2val = data[tlvinx + 4];
							byte att3val = data[tlvinx + 5];
							byte att4val = data[tlvinx + 6];
							Log.i(TAG, String.format("atoy mode:%d strength:%d playStatus:%d",
									att2val, att3val, att4val));
							
							for(int i=0; i<ioMsgListseners.size(); i++) {
								ioMsgListseners.get(i).onReceivedAttrValue(2, att2val);
								ioMsgListseners.get(i).onReceivedAttrValue(3, att3val);
								ioMsgListseners.get(i).onReceivedAttrValue(4, att4val);
							}
							
							break;
						default:
							break;
						}
						
						allTlvLen -=tlvlen+NetTlvInfo.netTlvHeadLen;
						Log.i(TAG, String.format("allTlvLen:%d", allTlvLen));
					}
				}
			}

			
		} else {
			preBatter = -1;
			setConnectState(CONNECTSTATE_FAILED);
			accWifi = null;
			Ear.getInstance().clear();
			for (int i = 0; i < ioMsgListseners.size(); i++) {
				ioMsgListseners.get(i).onConnectFailed();
			}
		}
	}

	/**
	 * Last battery level reported to listeners; -1 means none yet.
	 */
	int preBatter = -1;
	
	@Override
	public void receiveAttrValue(int attrType, int attrValue) {
		for(int i=0; i<ioMsgListseners.size(); i++) {
			ioMsgListseners.get(i).onReceivedAttrValue(attrType, attrValue);
		}
	}

	public String getAccWifi() {
		return accWifi;
	}

	public boolean isConnected() {
		return connectState == CONNECTSTATE_CONNECTED;
	}
	/**
	 * CONNECTING counts as neither connected nor disconnected.
	 */
	public boolean isDisconnected() {
		return connectState == CONNECTSTATE_DISCONNECT || connectState == CONNECTSTATE_FAILED || connectState == CONNECTSTATE_NONE;
	}
	public void setAccWifi(String accWifi) {
		this.accWifi = accWifi;
	}

	public void setConnectState(int connectState) {
		this.connectState = connectState;
	}
}
