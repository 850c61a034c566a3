/*
 * Wraps one TcpVideoClient in a single shared instance and keeps its own connection state for
 * callers. connect() and disconnect() update PlayState's playing flag and the local state at once,
 * then run the socket work on a new thread, so the caller does not wait on the network. Listener
 * and recording calls pass straight through to the wrapped client.
 */
package com.elvadex.zuodian.mytcpsocket;

import com.elvadex.zuodian.tools.Configuration;

public class MyEarVideoClient {
	// tcp socket client
	private TcpVideoClient client;
	private int connectState;

	public final static int CONNECTSTATE_NONE = 0;
	public final static int CONNECTSTATE_CONNECTING = 1;
	public final static int CONNECTSTATE_CONNECTED = 2;
	public final static int CONNECTSTATE_DISCONNECT = 3;
	public final static int CONNECTSTATE_FAILED = 4;

	// singleton
	private static volatile MyEarVideoClient myEarClient;

	/**
	 * Synchronized so concurrent first calls create only one instance; the private constructor
	 * builds the wrapped client, so every other method relies on getInstance having been used.
	 */
	synchronized public static MyEarVideoClient getInstance() {
		if (myEarClient == null) {
			myEarClient = new MyEarVideoClient();
		}
		return myEarClient;
	}

	// yuv data listener
	public void registerYUVDataListener(IYUVCallback yuvListener) {
		client.registerYUVDataListener(yuvListener);
	}

	public void unregisterYUVDataListener(IYUVCallback yuvListener) {
		client.unregisterYUVDataListener(yuvListener);
	}

	// play state listener
	public void registerPlayStateListener(IPlayStateCallback playStateListener) {
		client.registerPlayStateListener(playStateListener);
	}

	public void unregisterPlayStateListener(
			IPlayStateCallback playStateListener) {
		client.unregisterPlayStateListener(playStateListener);
	}

	// connect server
	public void connect() {
		PlayState.getInstance().setPlaying(true);
		// Set before the background connect runs, so an immediate isConnected() and
		// isDisconnected() both return false until the wrapped client reports a connection.
		connectState = CONNECTSTATE_CONNECTING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				client.connect(Configuration.SERVER_IP,
						Configuration.SERVER_PORT_VIDEO);
			}
		}).start();
	}

	// disconnect
	public void disconnect() {
		PlayState.getInstance().setPlaying(false);
		connectState = CONNECTSTATE_DISCONNECT;
		new Thread(new Runnable() {
			@Override
			public void run() {
				client.disconnect();
			}
		}).start();
	}

	private MyEarVideoClient() {
		client = new TcpVideoClient();
	}

	public void startRecording(String target_path) {
		client.startRecording(target_path);
	}

	public void stopRecording() {
		client.stopRecording();
	}

	public boolean isConnected() {
		// Only CONNECTED counts as connected. CONNECTING is neither connected nor disconnected, so
		// both checks can be false at once. CONNECTING becomes CONNECTED once frames arrive.
		if (connectState == MyEarVideoClient.CONNECTSTATE_CONNECTING && client.isConnected()) {
			connectState = MyEarVideoClient.CONNECTSTATE_CONNECTED;
		}
		if (connectState == MyEarVideoClient.CONNECTSTATE_CONNECTED) {
			return true;
		}
		return false;
	}

	public boolean isDisconnected() {
		// NONE is the field's initial value, so a fresh instance reports disconnected before
		// connect() is ever called.
		if (connectState == MyEarVideoClient.CONNECTSTATE_DISCONNECT
				|| connectState == MyEarVideoClient.CONNECTSTATE_FAILED
				|| connectState == MyEarVideoClient.CONNECTSTATE_NONE) {
			return true;
		}
		return false;
	}
}
