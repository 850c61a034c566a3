/*
 * Receives video in three forms: raw YUV bytes with size and an int timestamp, an RGB bitmap with
 * rotation and long timestamp, or an AVFrame.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.graphics.Bitmap;

public interface IYUVCallback {
	public void callbackYUVData(byte[] yuvData, int width, int heigth, int timestamp);
	public void receiveFrameData(Bitmap rgbBmp, double rotateAngle, long timestamp);
    public void receiveFrameDataObj(AVFrame frameObj);
}
