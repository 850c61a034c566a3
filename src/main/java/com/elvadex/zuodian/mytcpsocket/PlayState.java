/*
 * Holds three shared flags (mirror, playing and recording) in one lazily created instance.
 * MyEarVideoClient sets playing on connect and disconnect, and toggleMirror flips mirror in place
 * without the caller reading it first.
 */
package com.elvadex.zuodian.mytcpsocket;

public class PlayState {
	private boolean isMirror;
	private boolean isPlaying;
	private boolean isRecording;

	// singleton pattern
	private static volatile PlayState _instance;

	synchronized public static PlayState getInstance() {
		if (_instance == null) {
			_instance = new PlayState();
		}
		return _instance;
	}

	private PlayState() {

	}

	public boolean isMirror() {
		return isMirror;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setMirror(boolean isMirror) {
		this.isMirror = isMirror;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public void toggleMirror() {
		isMirror = !isMirror;
	}
}
