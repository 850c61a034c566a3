/*
 * Connects a TCP socket on a background thread and turns received data into header fields for
 * subclasses. connect() stores the address and starts run(), which stops any earlier transceiver,
 * connects with a timeout and wraps the socket in a SocketTransceiver whose callbacks forward to
 * the abstract onReceive and onDisconnect. The connect flag is set after the transceiver starts
 * and cleared when it reports a disconnect. getTransceiver() hands the transceiver out only while
 * that flag is set.
 */
package com.elvadex.zuodian.mytcpsocket;

import com.elvadex.zuodian.tools.ConvertUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public abstract class TcpClient implements Runnable {
	// socket transceiver
	private SocketTransceiver transceiver;
	// server ip
	private String hostIP;
	// server port
	private int port;
	// connect flag
	private boolean connect = false;

	// connect to server
	public void connect(String ip, int port) {
		this.hostIP = ip;
		this.port = port;
		new Thread(this).start();
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			// Stops the transceiver from an earlier connect before a new socket is opened.
			disconnect();
			SocketAddress sa = new InetSocketAddress(hostIP, port);
			socket = new Socket();
			// set connect timeout
			socket.connect(sa, 2000);

			transceiver = new SocketTransceiver(socket) {
				@Override
				public void onReceive(InetAddress address, final byte[] buffer,
						int size) {
					// Header fields are two bytes each at offsets 2, 4 and 6, so the buffer must
					// hold at least 8 bytes or arraycopy throws; length is only logged, and
					// subclasses get the whole buffer from position 0.
					byte[] bs_msg_type = new byte[2];
					System.arraycopy(buffer, 2, bs_msg_type, 0, 2);
					int msg_type = ConvertUtil.byteArrayToInt(bs_msg_type);
					
					byte[] bs_length = new byte[2];
					System.arraycopy(buffer, 4, bs_length, 0, 2);
					int length = ConvertUtil.byteArrayToInt(bs_length);
					
					byte[] bs_res_code = new byte[2];
					System.arraycopy(buffer, 6, bs_res_code, 0, 2);
					int res_code = ConvertUtil.byteArrayToInt(bs_res_code);
					
					L.i("tcp socket run recv: ", 
							"msg_type:" + msg_type + "  lenth: " + length + "   res_code: "+res_code + "    byte_lenth: "+size);
					TcpClient.this.onReceive(this, msg_type, res_code, buffer, 0, size);
				}

				@Override
				public void onDisconnect(InetAddress address) {
					TcpClient.this.connect = false;
					TcpClient.this.onDisconnect(this);
				}
			};
			transceiver.start();
			connect = true;
			onConnect(transceiver);
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}
			onConnectFailed();
		}
	}

	public abstract void onConnectFailed();

	public abstract void onConnect(SocketTransceiver t);

	public abstract void onDisconnect(SocketTransceiver t);

	public abstract void onReceive(SocketTransceiver t, int msg_type, int res_code,
			byte[] buffer, int len, int size);

	// disconnect
	public void disconnect() {
		if (transceiver != null) {
			transceiver.stop();
			transceiver = null;
		}
	}

	// get Transceiver
	public SocketTransceiver getTransceiver() {
		return isConnected() ? transceiver : null;
	}

	// get connect flag
	public boolean isConnected() {
		return connect;
	}
}
