/*
 * Reports playback and recording progress: callbackState passes one of the state codes below with
 * position values, and callbackPlayUTC passes a playback UTC time.
 */
package com.elvadex.zuodian.mytcpsocket;

public interface IPlayStateCallback {
    /**
     * 播放开始
     */
    public static final int PLAY_STATE_START = 0;
    /**
     * 播放结束
     */
    public static final int PLAY_STATE_EDN = 1;
    /**
     * 播放过程中正常的获取播放开始时间，结束时间，当前时间锚点
     */
    public static final int PLAY_STATE_POS = 2;
    /**
     * Recording states continue the numbering after the playback states, 3 through 6, so every
     * code stays distinct.
     */
    public static final int PLAY_STATE_RECORDING_START = 3;
    public static final int PLAY_STATE_RECORDING_END = 4;
    public static final int PLAY_STATE_RECORD_ING = 5;

    public static final int PLAY_STATE_RECORD_ERROR = 6;

    public void callbackState(int state, int pos, int pos_start, long pos_end);

    public void callbackPlayUTC(long utc);
}
