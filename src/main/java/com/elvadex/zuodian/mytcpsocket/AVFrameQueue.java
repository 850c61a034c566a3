package com.elvadex.zuodian.mytcpsocket;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of frames between the receiving thread and the decode and recording threads.
 */
public class AVFrameQueue {
	private final LinkedList<AVFrame> frames = new LinkedList<AVFrame>();

	public synchronized void addLast(AVFrame frame) {
		frames.addLast(frame);
	}

	/**
	 * Null when the queue is empty.
	 */
	public synchronized AVFrame removeHead() {
		return frames.pollFirst();
	}

	public synchronized int getCount() {
		return frames.size();
	}

	public synchronized void removeAll() {
		frames.clear();
	}
}
