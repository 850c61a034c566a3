/*
 * Holds one frame's bytes together with its timestamp, rotation angle and snap value. Both
 * constructors copy frameSize bytes starting at offsetSize out of the caller's buffer, so the
 * frame keeps its own data and the caller can reuse the source buffer.
 */
package com.elvadex.zuodian.mytcpsocket;

public class AVFrame{
	private byte[] frmData = null;
	private  long timestamp;
	private double rotateAngle;
    /**
     * Package-private, and stays 0 when the five-argument constructor is used.
     */
    int snap = 0;
    public int getFrmSize() {
    	return frmData.length;
    }
    
	
	public AVFrame(long timestamp,double rotateAngle,byte[] frmData, int offsetSize, int frameSize, int snap) {
		super();
		this.timestamp = timestamp;
		this.rotateAngle = rotateAngle;
		this.frmData = new byte[frameSize];
		// System.arraycopy throws IndexOutOfBoundsException when offsetSize + frameSize exceeds
		// the source length, e.g. offset 10 and size 100 from a 105-byte buffer.
		System.arraycopy(frmData, offsetSize, this.frmData, 0, frameSize);
        this.snap = snap;
		
	}
	
	public AVFrame(long timestamp,double rotateAngle,byte[] frmData, int offsetSize, int frameSize) {
		super();
		this.timestamp = timestamp;
		this.rotateAngle = rotateAngle;
		this.frmData = new byte[frameSize];
		System.arraycopy(frmData, offsetSize, this.frmData, 0, frameSize);
		
	}
	
	/**
	 * Returns the internal array itself, so changes made by the caller alter this frame.
	 */
	public byte[] getFrmData() {
		return frmData;
	}

	public double getRotateAngle() {
		return rotateAngle;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
