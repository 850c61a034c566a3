/*
 * Discovers a device over UDP and exchanges small command packets with it. connect() opens one
 * datagram socket, starts a timer that sends a device-info request every 3000 ms, and starts a
 * receive thread that checks replies and passes their payloads to the single registered
 * IOTCallback. The sender of the latest datagram becomes clientIp, which is where
 * attribute-setting packets go. sendAttrSetting queues those settings onto a dedicated
 * HandlerThread that builds and sends the packet. disconnect() cancels the timer, stops the thread
 * and closes the socket so connect() can start over.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.elvadex.zuodian.protocal.NetHead;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.tools.ConvertUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class UdpClient {
	private static final String TAG = "UdpClient";
	private boolean connect = false;
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private DatagramSocket ds = null;

	private int cmdPort = 7090;
	/**
	 * Broadcast address until the first datagram arrives; the receive thread then overwrites it
	 * with each sender's address.
	 */
	private String clientIp = "255.255.255.255";

	private class ThreadReceiveDevInfo extends BaseThread {

		@Override
		public void stopThread() {
			super.stopThread();
			close();
		}

		private synchronized void close() {
			if (ds != null) {
				ds.close();
			}
			ds = null;
		}

		@Override
		public void run() {
			L.d(TAG, "===ThreadReceive DeviceInfo start===");
			// Counts consecutive receive timeouts; any datagram resets it, whatever its content.
			int timeout_count = 0;
			while (isRunning) {
				byte[] data = new byte[1024];
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					ds.receive(dp);
					int offset = 0;
					int len = 0;
					clientIp = dp.getAddress().getHostAddress();
					len = dp.getLength();
					Log.i(TAG, String.format("recv clientIp:%s len:%d",
							clientIp, len));
					// Any datagram marks the link up, even one that fails the header checks below.
					connect = true;
					if (len < NetHead.netHeadLen) {
						timeout_count = 0;
						continue;
					}
					timeout_count = 0;
					offset = dp.getOffset();
					if (dp.getData()[offset] != (byte) NetHead.magic1
							|| dp.getData()[offset + 1] != (byte) NetHead.magic2) {
						continue;
					}

					int cmd = dp.getData()[offset + 2] & 0xff;
					int declaredLen = ConvertUtil.byteArrayToShort(dp.getData(),
							offset + 4);
					// Bytes 4-5 declare the total packet length, header included; a mismatch with
					// the received length drops the packet.
					if(declaredLen != dp.getLength()) {
						continue;
					}
					offset = offset+NetHead.netHeadLen;
					len = len-NetHead.netHeadLen;
					Log.i(TAG, "receive cme:" + cmd);
					if (cmd == NetHead.cmdGetDevInfoRsp) {
						if (mDataCallback != null) {
							mDataCallback.receivedata(dp.getData(), offset,
									len);
						}
					} else if (cmd == NetHead.cmdGetUartAppAttrValueRsp) {
						// Payload is two 4-byte ints: attribute id at payload offset 0 and its
						// value at offset 4.
						int attrId = ConvertUtil.byteArrayToInt(
								dp.getData(),
								offset);
						int attrValue = ConvertUtil.byteArrayToInt(
								dp.getData(),
								offset + 4);
						L.d(
								TAG,
								String.format(
										"complete cmdGetUartAppAttrValueRsp type:%d value:%d",
										attrId, attrValue));
						if (mDataCallback != null) {
							mDataCallback.receiveAttrValue(attrId, attrValue);
						}
					}
				} catch (SocketTimeoutException e) {
					L.e(TAG, "SocketTimeoutException");
					// With a 3000 ms socket timeout, the first two timeouts only count; the third
					// in a row, about 9 s of silence, marks the link down and sends
					// receivedata(null, 0, 0), and every further timeout repeats that until a
					// datagram arrives.
					if (timeout_count >= 2) {
						L.e(TAG, "recved timeout");
						connect = false;
						if (mDataCallback != null) {
							mDataCallback.receivedata(null, 0, 0);
						}
					} else {
						timeout_count++;
					}
				}  catch (IOException e) {
					// Other receive failures report the loss at once with the same null-data call,
					// without waiting for the timeout count.
					connect = false;
					if (mDataCallback != null) {
						mDataCallback.receivedata(null, 0, 0);
					}
					L.d(TAG,
							"catch ioexception1, " + e.getMessage());
				} catch (Exception e) {
					connect = false;
					if (mDataCallback != null) {
						mDataCallback.receivedata(null, 0, 0);
					}
					L.d(TAG,
							"catch excetpion1, " + e.getMessage());
				}
			}
			connect = false;
			L.i(TAG, "===ThreadReceive DeviceInfo exit===");
		}
	}

	ThreadReceiveDevInfo threadReceiveDevInfo;

	private String hostIP;
	int getInfoTimeoutVal = 3000;
	int cmdSocketTimeout = 3000;
	Timer getInfoTimer;

	public synchronized void connect(String ip, int port) {
		this.hostIP = ip;
		this.port = port;
		// A receive thread already in place means the socket and timer exist, so a repeated call
		// only updates the stored address and port.
		if (threadReceiveDevInfo != null) {
			return;
		}
		try {
			ds = new DatagramSocket();
			ds.setSoTimeout(cmdSocketTimeout);
			getInfoTimer = new Timer();
			getInfoTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					startGetInfo();
				}
			}, 0, getInfoTimeoutVal);
			threadReceiveDevInfo = new ThreadReceiveDevInfo();
			threadReceiveDevInfo.startThread();
			L.d(TAG, "start connect thread");
		} catch (Exception e) {
			connect = false;
			e.printStackTrace();
			L.d(TAG, "catch exception2, " + e.getMessage());
		}
	}

	public synchronized void disconnect() {
		// Repeats the stop sequence every 30 ms until the receive thread has terminated, then
		// clears the reference so the next connect() builds a new socket, timer and thread.
		while (true) {
			if (threadReceiveDevInfo == null
					|| threadReceiveDevInfo.getState() == Thread.State.TERMINATED) {
				break;
			}
			getInfoTimer.cancel();
			threadReceiveDevInfo.stopThread();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (ds != null) {
				ds.close();
			}
			ds = null;
		}
		threadReceiveDevInfo = null;
	}
	private synchronized void startGetInfo() {
		// Each timer tick queries both configured servers; once disconnect has nulled the socket,
		// these sends return without sending.
		startGetInfo(Configuration.SERVER_IP2);
		 startGetInfo(Configuration.SERVER_IP);
	}
	private synchronized void startGetInfo(String ip) {
		if (ds == null) {
			return;
		}
		byte[] data = new byte[8];
		data[0] = (byte) NetHead.magic1;
		data[1] = (byte) NetHead.magic2;
		// Bare 8-byte header with netHeadLen in byte 4 as the declared length, so the request
		// carries no payload.
		data[2] = (byte) NetHead.cmdGetDevInfoReq;
		data[3] = (byte) 0x0;
		data[4] = (byte) NetHead.netHeadLen;
		data[5] = (byte) 0x0;
		data[6] = (byte) 0x0;
		data[7] = (byte) 0x0;
		SocketAddress sa = new InetSocketAddress(ip, cmdPort);
		DatagramPacket dp = new DatagramPacket(data, 0, data.length, sa);
		try {
			ds.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected IOTCallback mDataCallback = null;

	/**
	 * Only one listener is kept; registering replaces the previous one, and unregister clears it
	 * only when the same instance is passed.
	 */
	public void registerDataListener(IOTCallback datacb) {
		mDataCallback = datacb;
	}

	public void unregisterDataListener(IOTCallback datacb) {
		if (mDataCallback == datacb) {
			mDataCallback = null;
		}
	}

	private class NetUartAppAttrValue {
		public int type;
		public int value;

		NetUartAppAttrValue(int t, int v) {
			type = t;
			value = v;
		}
	}

	public void sendAttrSetting(int attr, int value) {
		Log.i(TAG, String.format("sendAttrSetting t:%d v:%d", attr, value));
		// Posts to netSendHandler so the send runs on its HandlerThread rather than the caller's
		// thread; what = 1 is the only code handleMessage acts on.
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = new NetUartAppAttrValue(attr, value);
		netSendHandler.sendMessage(msg);
	}

	HandlerThread netSendHandlerThread;
	Handler netSendHandler;

	private synchronized void handleSendAttrSetting(int type, int value) {
		if (ds == null) {
			return;
		}
		byte[] data = new byte[16];
		data[0] = (byte) NetHead.magic1;
		data[1] = (byte) NetHead.magic2;
		data[2] = (byte) NetHead.cmdSetUartAppAttrValueReq;
		data[3] = (byte) 0x0;
		// Declared length 0x10 matches the 16-byte packet; type and value follow the header as
		// little-endian 4-byte ints at offsets 8 and 12.
		data[4] = (byte) 0x10;
		data[5] = (byte) 0x0;
		data[6] = (byte) 0x0;
		data[7] = (byte) 0x0;
		data[8] = (byte) (type & 0xFF);
		data[9] = (byte) ((type >> 8) & 0xFF);
		data[10] = (byte) ((type >> 16) & 0xFF);
		data[11] = (byte) ((type >> 24) & 0xFF);
		data[12] = (byte) (value & 0xFF);
		data[13] = (byte) ((value >> 8) & 0xFF);
		data[14] = (byte) ((value >> 16) & 0xFF);
		data[15] = (byte) ((value >> 24) & 0xFF);
		Log.i(TAG, String.format("clientIp %s:%d", clientIp, cmdPort));
		SocketAddress sa = new InetSocketAddress(clientIp, cmdPort);
		int len = 16;
		Log.i(TAG, "sendAttrSetting len:" + len);
		DatagramPacket dp = new DatagramPacket(data, 0, len, sa);
		try {
			ds.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connect;
	}

	private int port;

	public UdpClient() {
		// The sending thread starts in the constructor, so sendAttrSetting can be called before
		// connect(); handleSendAttrSetting then drops the setting while the socket is null.
		netSendHandlerThread = new HandlerThread("netSendHandlerThread");
		netSendHandlerThread.start();
		netSendHandler = new Handler(netSendHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.i(TAG,
						String.format("UdpClient handleMessage what:%d",
								msg.what));
				if (msg.what == 1) {
					NetUartAppAttrValue attrValue = (NetUartAppAttrValue) msg.obj;
					handleSendAttrSetting(attrValue.type, attrValue.value);
				}
			}
		};
	}
}
