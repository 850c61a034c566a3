package com.elvadex.zuodian.mytcpsocket;

import com.elvadex.zuodian.protocal.NetHead;
import com.elvadex.zuodian.tools.ConvertUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Reads a connected socket on its own thread and hands each whole message to onReceive;
 * onDisconnect is called once when the peer closes or reading fails.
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
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (runFlag) {
				// One message a call, however TCP splits or joins it: the 8-byte header, then the
				// rest of the length that its bytes 4-5 give, header included.
				byte[] message = new byte[NetHead.netHeadLen];
				in.readFully(message);
				int length = ConvertUtil.byteArrayToInt(Arrays.copyOfRange(message, 4, 6));
				if (length > message.length) {
					message = Arrays.copyOf(message, length);
					in.readFully(message, NetHead.netHeadLen, length - NetHead.netHeadLen);
				}
				onReceive(addr, message, message.length);
			}
		} catch (EOFException e) {
			// the peer closed
		} catch (IOException e) {
			e.printStackTrace();
		}
		stop();
		onDisconnect(addr);
	}

	public abstract void onReceive(InetAddress address, byte[] buffer, int size);

	public abstract void onDisconnect(InetAddress address);
}
