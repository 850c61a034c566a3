package com.elvadex.zuodian.mytcpsocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Reads a connected socket on its own thread and hands each read to onReceive; onDisconnect is
 * called once when the peer closes or reading fails.
 */
public abstract class SocketTransceiver implements Runnable {
	protected Socket socket;
	protected InetAddress addr;
	private boolean runFlag;

	public SocketTransceiver(Socket socket) {
		this.socket = socket;
		this.addr = socket.getInetAddress();
	}

	public void start() {
		runFlag = true;
		new Thread(this).start();
	}

	public void stop() {
		runFlag = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			while (runFlag) {
				int size = in.read(buffer);
				if (size < 0) {
					break;
				}
				onReceive(addr, buffer, size);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		runFlag = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		onDisconnect(addr);
	}

	public abstract void onReceive(InetAddress address, byte[] buffer, int size);

	public abstract void onDisconnect(InetAddress address);
}
