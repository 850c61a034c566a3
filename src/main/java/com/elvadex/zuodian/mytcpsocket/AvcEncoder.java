/*
 * Encodes frames to H.264 with MediaCodec and writes them into an MP4 file through MediaMuxer. The
 * constructor derives plane sizes from the width and height and calls init, which picks a color
 * format offered by the first AVC encoder, then configures and starts the codec and creates the
 * muxer. Frames arrive either as yuv420p bytes through writeData or as Bitmaps through writeBmp.
 * Each write converts the frame to the chosen layout, queues one input buffer and drains whatever
 * output is ready into the muxer. The muxer starts on the codec's first output-format change, and
 * realese sends end of stream, drains, and then stops and releases the codecs and the muxer.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcEncoder {

    private static final String TAG = "MeidaCodec";

    /**
     * Passed to the codec as KEY_FRAME_RATE and used by computePresentationTime, so both share the
     * 15 fps timing.
     */
    private final int mFrameRate = 15;
    /**
     * Destination of the MP4; the muxer is created on its absolute path in init.
     */
    private final File out;
    /**
     * Always 0 here, so init falls back to width * height bits per second, e.g. 640x480 gives
     * 307200.
     */
    private final int bitRate;
    /**
     * Set by getSupportColorFormat; 0 means no usable format, and init then returns before any
     * codec exists. The write paths and getNV12 branch on it to pick the byte layout.
     */
    private int colorFormat;

    /**
     * Stays null when init fails, and every video write checks this first and returns at once.
     */
    private MediaCodec mediaCodec;
    private MediaCodec audiomediaCodec;
    private MediaMuxer mediaMuxer;

    /**
     * yLen is the Y plane size, y025 the size of one quarter-size chroma plane, and y125 the V
     * plane start in yuv420p. For 640x480 that is 307200, 76800 and 384000, and the whole frame is
     * 460800 bytes.
     */
    private int yLen;
    private int y125;
    private int y025;
    private int width05;
    private int width025;
    private int height05;
    /**
     * Set true only at the end of init, so it tells whether the video codec and muxer came up.
     */
    public boolean isRunning;

    /**
     * Track numbers returned by addTrack; writeSampleData needs them to route samples.
     */
    private int mTrackIndex;
    private int mTrackAudioIndex;

    /**
     * Set once the muxer has been started from drainEncoder. Samples may only be written after
     * that, and realese calls stop only when one of these flags is set, because stopping a muxer
     * that never started throws.
     */
    private boolean mMuxerStarted;
    private boolean mMuxeAudioStarted;

    /**
     * Shared output of every yuv420p conversion, sized from the constructor's dimensions. Each
     * converter returns this same array, so its contents are overwritten by the next conversion.
     */
    private byte[] yuv420data;

    /**
     * Counts queued video frames; realese sends end of stream only when it is above 0.
     */
    long generateIndex = 0;
    long generateIndexAudio = 0;
    /**
     * Created lazily by the first video write and reused by every drainEncoder call. Because
     * realese drains only when generateIndex > 0, it is never null there.
     */
    MediaCodec.BufferInfo info = null;
    MediaCodec.BufferInfo audioinfo = null;

    /**
     * Input buffer arrays cached on SDK 21 and below, where buffers are fetched by index from
     * getInputBuffers.
     */
    ByteBuffer[] buffers = null;
    ByteBuffer[] audiobuffers = null;

    int width = 0;
    int height = 0;
    /**
     * Count the audio and video chunks in writeData and set their timestamps.
     */
    int audioChunkIndex = 0;
    int videoChunkIndex = 0;
    /**
     * Wall time of the first writeBmp call. Zero means unset, so a first sysTime of 0 would make
     * the next call take its own time as the start.
     */
    long beginTs = 0;
    /**
     * Does all setup in the constructor, so the encoder is started (or failed) once this returns;
     * isRunning reports which.
     */
    public AvcEncoder(int width, int height, String path) {
        out = new File(path);
        bitRate = 0;
        isRunning = false;
        mTrackIndex = 0;
        mMuxerStarted = false;
        mMuxeAudioStarted = false;
        this.width = width;
        this.height = height;
        yLen = this.width * this.height;
        // Equals yLen + yLen / 4, the V plane start; e.g. 320x240 gives 76800 + 19200 = 96000.
        y125 = (int) (yLen * 1.25);
        y025 = yLen / 4;
        width05 = this.width / 2;
        width025 = this.width / 4;
        height05 = this.height / 2;
        // 12 bits per pixel: a full Y plane plus two chroma planes at a quarter of its size each.
        yuv420data = new byte[yLen * 3 / 2];

        init();
    }

    /**
     * Takes the first encoder in the codec list that lists video/avc; the outer loop stops as soon
     * as mCodecInfo is set. It then searches that encoder's formats in four passes of falling
     * preference: 420 planar, the 420 semi-planar and packed formats, the 411 formats, and finally
     * flexible.
     */
    private int getSupportColorFormat() {
        MediaCodecInfo mCodecInfo = null;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        int numCodecs = codecInfos.length;
        for (int i = 0; i < numCodecs && mCodecInfo == null; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            if (codecInfo.isEncoder()) {
                String[] type = codecInfo.getSupportedTypes();
                boolean found = false;
                for (int j = 0; j < type.length && !found; j++) {
                    if (type[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        L.e("AvcEncoder",  "Found " + codecInfo.getName() + " supporting " + MediaFormat.MIMETYPE_VIDEO_AVC);
                        found = true;
                        mCodecInfo = codecInfo;
                    }
                }
            }
        }

        // With no AVC encoder, all passes are skipped and the method falls through to 0.
        if(null != mCodecInfo) {
            MediaCodecInfo.CodecCapabilities mCodecCapabilities = mCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            L.e("AvcEncoder", "length-" + mCodecCapabilities.colorFormats.length + "==" + Arrays.toString(mCodecCapabilities.colorFormats));
            for (int i = 0; i < mCodecCapabilities.colorFormats.length; i++) {
                if (mCodecCapabilities.colorFormats[i] ==
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    L.e("AvcEncoder" ,"supported color format::" + mCodecCapabilities.colorFormats[i]);
                    return mCodecCapabilities.colorFormats[i];
                }
            }
            // Within one pass the format listed first by the codec wins, not the order of the
            // conditions.
            for(int i = 0; i < mCodecCapabilities.colorFormats.length; i++){
                if(mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                        || mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                        ){
                    L.e("AvcEncoder" ,"supported color format::" + mCodecCapabilities.colorFormats[i]);
                    return mCodecCapabilities.colorFormats[i];
                }
            }
            for(int i = 0; i < mCodecCapabilities.colorFormats.length; i++){
                if(mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar
                        || mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar
                        ){
                    L.e("AvcEncoder" ,"supported color format::" + mCodecCapabilities.colorFormats[i]);
                    return mCodecCapabilities.colorFormats[i];
                }
            }
            for(int i = 0; i < mCodecCapabilities.colorFormats.length; i++){
                if(mCodecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible){
                    L.e("AvcEncoder" ,"supported color format::" + mCodecCapabilities.colorFormats[i]);
                    return mCodecCapabilities.colorFormats[i];
                }
            }
        }
        // 0 is not a valid color format, and init treats any value <= 0 as "cannot encode".
        return 0;
    }

    public void init() {
        // The local shadows the field so the fallback width * height never changes the field.
        int bitRate = this.bitRate == 0 ? width * height : this.bitRate;

        colorFormat = getSupportColorFormat();

        L.e("AvcEncoder", "colorFormatCode:" + colorFormat);

        // Leaves mediaCodec and mediaMuxer null and isRunning false; writes then return at once
        // and realese has nothing to stop.
        if (colorFormat <= 0) {
            return;
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // A key frame every second, i.e. every 15 frames at mFrameRate.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        L.e("AvcEncoder", "mediaFormat video created");

        // Always false here, so the audio block below is skipped and audiomediaCodec stays null.
        boolean isSupportAac = isSupportAacCodec();

        L.e("AvcEncoder", "isSupportAac:" + isSupportAac);

        try {
            // The muxer is created before configure, so a muxer IOException also lands in the
            // catch, which releases the codec.
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            L.e("AvcEncoder", " video codec created");
            L.e("AvcEncoder", " create muxer");
            mediaMuxer = new MediaMuxer(out.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            L.e("AvcEncoder", " created muxer");
            mediaCodec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            L.e("AvcEncoder", " configured mediaCodec");
            mediaCodec.start();
            L.e("AvcEncoder", "video started");

        } catch (IOException e) {
            e.printStackTrace();
            // As without a color format: no codec, every video write returns at once, and
            // isRunning stays false.
            if (null != mediaCodec) mediaCodec.release();
            mediaCodec = null;
            return;
        }

        // When this block runs, an audio setup failure is only printed; video still runs and
        // isRunning still becomes true.
        if (isSupportAac) {
            try {
                L.e("AvcEncoder", "mediaFormat audio create");
                // AAC LC, mono, 8 kHz, 16 kbps, with input buffers of up to 1600 bytes.
                MediaFormat audioFormat = new MediaFormat();
                audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1600);
                L.e("AvcEncoder", "mediaFormat audio created");
                audiomediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                L.e("AvcEncoder", " audio codec created");
                audiomediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                L.e("AvcEncoder", " configured audioCodec");
                audiomediaCodec.start();
                L.e("AvcEncoder", "audio started");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        isRunning = true;
    }

    /**
     * Must run after the last write. It finishes the video stream, stops the codecs, and finalizes
     * the MP4 through the muxer.
     */
    public void realese() {
        isRunning = false;

        if (null != mediaCodec) {
            // End of stream goes in as an empty input buffer, and the drain writes out the frames
            // the codec still holds before it stops.
            int inputBufferIndex = generateIndex > 0 ? mediaCodec.dequeueInputBuffer(10000) : -1;
            // With no input buffer free within 10 ms, the stream is not marked ended and the codec
            // is stopped without a final drain.
            if (inputBufferIndex >= 0) {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainEncoder(true, info);
            }
            // Runs whether or not the end-of-stream drain happened. The field is not cleared
            // afterwards.
            mediaCodec.stop();
            mediaCodec.release();
        }

        if (null != audiomediaCodec) {
            audiomediaCodec.stop();
            audiomediaCodec.release();
        }


        try {
            if (null != mediaMuxer) {
                // Stop can still throw, for example when no sample was written. The catch keeps
                // the exception from skipping release in finally.
                if (mMuxerStarted || mMuxeAudioStarted) {
                    mediaMuxer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mediaMuxer) mediaMuxer.release();
        }
    }



    /**
     * Rounds down to a multiple of 4 by integer division, e.g. 1283 gives 1280.
     */
    private int getSize(int size) {
        return size / 4 * 4;
    }


    /**
     * Microseconds at 15 fps plus a fixed 132 µs offset. Frame 3 gives 132 + 3000000 / 15 =
     * 200132.
     */
    private long computePresentationTime(long frameIndex) {
        return 132 + frameIndex * 1000000 / mFrameRate;
    }

    /**
     *
     * 获取图片矩阵信息
     */
    private byte[] getNV12(int width, int height, Bitmap bitmap) {
        // Reads the Bitmap's pixels row by row with stride equal to its width, one packed ARGB int
        // per pixel.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        // Sized from the Bitmap, while the 411 converters below return the shared yuv420data sized
        // from the constructor.
        byte[] yuv = new byte[width * height * 3 / 2];

        // Flexible is filled as yuv420p, as writeVideoDataa passes it, and the 411 formats are
        // converted from yuv420p.
        switch (colorFormat) {
            // Planar
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                encodeYUV420P(yuv, argb, width, height);
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                encodeYUV420P(yuv, argb, width, height);
                yuv = yuv420pToYuv411(yuv);
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                encodeYUV420P(yuv, argb, width, height);
                yuv = yuv420pToYuv411Packed(yuv);
                break;

            // Planar
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                encodeYUV420PP(yuv, argb, width, height);
                break;

            // Semi-Planar
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                encodeYUV420SP(yuv, argb, width, height);
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                encodeYUV420PSP(yuv, argb, width, height);
                break;

            default:
        }

        // With an unmatched colorFormat the array is returned all zeros.
        return yuv;
    }


    /**
     * COLOR_FormatYUV420SemiPlanar(nv12)
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        // NV12 layout: the full Y plane, then U and V bytes interleaved, one pair per 2x2 block. A
        // 4x2 image puts Y at 0..7 and U,V,U,V at 8..11.
        final int frameSize = width * height;

        int yIndex = 0;
        // Chroma starts right after the Y plane.
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // Integer BT.601 limited-range conversion. White (255,255,255) gives Y =
                // (220*255+128 >> 8) + 16 = 235 and U = V = 128. The clamps below keep each value
                // inside a byte.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken from the first pixel of each 2x2 block, on even rows and even
                // flat indexes only.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }
    }


    /**
     * Planar(420),everything is same as nv12
     */
    private void encodeYUV420P(byte[] yuv420sp, int[] argb, int width, int height) {
        // I420 layout: Y plane, then the U plane, then the V plane, each chroma plane a quarter of
        // Y. For 4x4 that is Y at 0..15, U at 16..19 and V at 20..23.
        final int frameSize = width * height;

        int yIndex = 0;
        int uIndex = frameSize;
        // V begins after Y and the quarter-size U plane.
        int vIndex = frameSize + (frameSize / 4);

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // V and U advance independently, one byte each per 2x2 block, so each plane fills
                // in raster order.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }
    }


    /**
     * COLOR_FormatYUV420PackedSemiPlanar
     */
    private void encodeYUV420PSP(byte[] yuv420sp, int[] argb, int width, int height) {
        // Same byte layout as encodeYUV420SP: Y plane, then U and V interleaved.
        int yIndex = 0;
        int uvIndex = width * height;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }
    }


    /**
     * COLOR_FormatYUV420PackedPlanar
     */
    private void encodeYUV420PP(byte[] yuv420sp, int[] argb, int width, int height) {
        // uIndex walks from the start of the array and vIndex from its middle, yuv420sp.length /
        // 2. Luma of even rows goes out through uIndex and luma of odd rows through vIndex.
        int uIndex = 0, vIndex = yuv420sp.length / 2;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uIndex] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                    uIndex += 2;
                    yuv420sp[uIndex] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[vIndex + 1] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                } else if (j % 2 == 0 && index % 2 == 1) {
                    yuv420sp[uIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                } else if (j % 2 == 1 && index % 2 == 0) {
                    yuv420sp[vIndex] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                    vIndex += 2;
                } else if (j % 2 == 1 && index % 2 == 1) {
                    yuv420sp[vIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                }

                index++;
            }
        }
    }


    /**
     * Pulls encoded video from the codec into the muxer. It returns on the first empty poll when
     * not ending, or keeps polling until the end-of-stream flag arrives when ending. It also
     * starts the muxer on the first output-format change.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo info) {
        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] encoderOutputBuffers = null;
        // SDK 21 and below index a buffer array fetched once per call; newer SDKs ask for each
        // buffer by index.
        if (Build.VERSION.SDK_INT <= 21) {
            encoderOutputBuffers = mediaCodec.getOutputBuffers();
        }

        if (endOfStream) {
            try {
                mediaCodec.signalEndOfInputStream();
            } catch (Exception e) {
            }
        }

        // Each poll waits up to 10 ms, so a normal write spends at most that long here once output
        // runs dry.
        while (true) {
            int encoderStatus = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // Outside end of stream, "no output yet" ends the call, so frames still inside the
            // codec are collected by later writes.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    L.i(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // The muxer can be started only once, and every track must be added before start.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }

                // The audio track is added here too, since addTrack cannot follow start, which
                // happens just below.
                if(null != audiomediaCodec){
                    MediaFormat audioOutputMediaFormat = audiomediaCodec.getOutputFormat();
                    mTrackAudioIndex = mediaMuxer.addTrack(audioOutputMediaFormat);
                    mMuxeAudioStarted = true;
                }

                MediaFormat newFormat = mediaCodec.getOutputFormat();
                mTrackIndex = mediaMuxer.addTrack(newFormat);
                // Samples can be written only after this point; drainEncoderAudio relies on the
                // flags set here as well.
                mediaMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                L.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData;
                if (Build.VERSION.SDK_INT <= 21) {
                    encodedData = encoderOutputBuffers[encoderStatus];
                } else {
                    encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                }

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Config buffers get size 0 so they are not written as a sample; the track already
                // got its format from addTrack.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    L.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    info.size = 0;
                }

                // Position and limit below bound the buffer to exactly this sample's bytes before
                // the muxer reads it.
                if (info.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    ((Buffer) encodedData).position(info.offset);
                    ((Buffer) encodedData).limit(info.offset + info.size);

                    L.d(TAG, "BufferInfo: " + info.offset + "," +  info.size + "," +
                             info.presentationTimeUs);
                    // A failed write is only logged; that frame is lost and the loop continues.
                    try {
                        mediaMuxer.writeSampleData(mTrackIndex, encodedData, info);
                    } catch (Exception e) {
                        L.i(TAG, "Too many frames");
                    }
                }

                // Every dequeued buffer goes back to the codec, or it soon has none free for
                // output.
                mediaCodec.releaseOutputBuffer(encoderStatus, false);

                // Ends the loop however the end of stream arrived.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        L.i(TAG, "reached end of stream unexpectedly");
                    } else {
                        L.i(TAG, "end of stream reached");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Mirrors drainEncoder for the audio codec, but never adds a track or starts the muxer itself.
     */
    private void drainEncoderAudio(boolean endOfStream, MediaCodec.BufferInfo info) {
        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] encoderOutputBuffers = null;
        if (Build.VERSION.SDK_INT <= 21) {
            encoderOutputBuffers = audiomediaCodec.getOutputBuffers();
        }
        if (endOfStream) {
            try {
                audiomediaCodec.signalEndOfInputStream();
            }catch (Exception e){
            }
        }
        while (true) {
            int encoderStatus = audiomediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    L.i(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The audio track was already added in drainEncoder, so this change is skipped.
                continue;
            } else if (encoderStatus < 0) {
                L.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData;
                if (Build.VERSION.SDK_INT <= 21) {
                    encodedData = encoderOutputBuffers[encoderStatus];
                } else {
                    encodedData = audiomediaCodec.getOutputBuffer(encoderStatus);
                }
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    L.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    info.size = 0;
                }
                if (info.size != 0) {
                    // Audio output that arrives before drainEncoder has started the muxer throws
                    // here.
                    if (!mMuxeAudioStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }


                    ((Buffer) encodedData).position(info.offset);
                    ((Buffer) encodedData).limit(info.offset + info.size);

                    L.d(TAG, "BufferInfo: " + info.offset + "," +  info.size + "," +
                            info.presentationTimeUs);
                    try {
                        mediaMuxer.writeSampleData(mTrackAudioIndex, encodedData, info);
                    } catch (Exception e){
                        L.i(TAG, "Too many frames");
                    }
                }
                audiomediaCodec.releaseOutputBuffer(encoderStatus, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        L.i(TAG, "reached end of stream unexpectedly");
                    } else {
                        L.i(TAG, "end of stream reached");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Always false, so no audio codec is created and writeAudiooDataa returns at once.
     */
    private boolean isSupportAacCodec() {
        return false;
    }

    /**
     * yuv420p to semi-planar with interleaved U and V
     */
    private byte[] yuv420pTo420sp(byte[] yuv420p) {
        // Every converter returns null for null input. writeVideoDataa would then pass null on to
        // put.
        if(null == yuv420p) {
            return null;
        }

        // Y is copied unchanged; only the chroma is rearranged.
        System.arraycopy(yuv420p, 0, yuv420data, 0, yLen);

        // Interleaves U then V. For i = 0, the output at yLen gets U from yLen and the output at
        // yLen + 1 gets V from y125.
        for (int i = 0; i < y025; i++) {
            yuv420data[yLen + (i << 1)] = yuv420p[yLen + i];
            yuv420data[yLen + (i << 1) + 1] = yuv420p[y125 + i];
        }

        return yuv420data;
    }

    /**
     * COLOR_FormatYUV420PackedSemiPlaner is same as nv21 of android
     */
    private byte[] yuv420pToYUV420PackedSemiPlanar(byte[] yuv420p) {
        if(null == yuv420p) {
            return null;
        }

        // Same as yuv420pTo420sp, but each chroma pair is written V first, then U.
        System.arraycopy(yuv420p, 0, yuv420data, 0, yLen);

        for (int i = 0; i < y025; i++) {
            yuv420data[yLen + (i << 1)] = yuv420p[y125 + i];
            yuv420data[yLen + (i << 1) + 1] = yuv420p[yLen + i];
        }

        return yuv420data;
    }

    /**
     * yuv420p with the U and V planes swapped
     * @param yuv420p yuv420p
     * @return the converted frame
     */
    private byte[] yuv420pToYUV420PackedPlanar(byte[] yuv420p) {
        if(null == yuv420p) {
            return null;
        }

        // Copies Y, then swaps the two chroma planes: U goes to the V offset and V goes to the U
        // offset.
        System.arraycopy(yuv420p, 0, yuv420data, 0, yLen);

        System.arraycopy(yuv420p, yLen, yuv420data, y125, y025);

        System.arraycopy(yuv420p, y125, yuv420data, yLen, y025);

        return yuv420data;
    }

    /**
     * Copies Y unchanged, then runs height05 rows of width05 / 2 steps, each writing two U and two
     * V bytes. For 640x480 that is 240 x 160 steps, with the second byte of each pair placed
     * width025 = 160 further on.
     */
    private byte[] yuv420pToYuv411(byte[] yuv420p) {
        if(null == yuv420p) {
            return null;
        }

        System.arraycopy(yuv420p, 0, yuv420data, 0, yLen);
        int i = yLen;

        int index = 0;
        for (int y = 0; y < height05; y++) {
            for (int x = 0; x < width05; x += 2) {
                yuv420data[yLen + index] = yuv420p[i];
                yuv420data[yLen + index + width025] = yuv420p[i + 1];
                // y025 + i starts at y025 + yLen = y125, so each V sample is read at the same
                // distance into the V plane as i is into the U plane.
                yuv420data[y125 + index] = yuv420p[y025 + i];
                yuv420data[y125 + index + width025] = yuv420p[y025 + i + 1];

                index++;
                i++;
            }
        }

        return yuv420data;
    }

    /**
     * Same walk as yuv420pToYuv411, with the U and V destination regions exchanged.
     */
    private byte[] yuv420pToYuv411Packed(byte[] yuv420p) {
        if(null == yuv420p) {
            return null;
        }

        System.arraycopy(yuv420p, 0, yuv420data, 0, yLen);
        int i = yLen;

        int index = 0;
        for (int y = 0; y < height05; y++) {
            for (int x = 0; x < width05; x += 2) {
                yuv420data[yLen + index] = yuv420p[y025 + i];
                yuv420data[yLen + index + width025] = yuv420p[y025 + i + 1];
                yuv420data[y125 + index] = yuv420p[i];
                // The pre-increment is the only step of i, so i still moves one byte per
                // iteration.
                yuv420data[y125 + index + width025] = yuv420p[++i];
                index++;
            }
        }

        return yuv420data;
    }

    /**
     * Takes the frame size from the Bitmap, not from the constructor. It converts with getNV12,
     * queues one input buffer, and drains ready output.
     */
    public void writeVideoDataBmp(Bitmap bitmap, long presentationTimeUs) {
        if (null == mediaCodec) {
            return;
        }

        // get nv12 data
        int argbWidth = bitmap.getWidth();
        int argbHeight = bitmap.getHeight();
        byte[] yuv = getNV12(argbWidth, argbHeight, bitmap);
        int size = yuv.length;


        // Fetched once and reused; the array stays valid for this codec's lifetime in started
        // state.
        if (Build.VERSION.SDK_INT <= 21 && buffers == null) {
            buffers = mediaCodec.getInputBuffers();
        }

        if (info == null) {
            info = new MediaCodec.BufferInfo();
        }

        // Waits up to 10 ms for a free input buffer.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer;
            if (Build.VERSION.SDK_INT <= 21) {
                inputBuffer = buffers[inputBufferIndex];
            } else {
                inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            }
            ((Buffer) inputBuffer).clear();
            // Copies the whole converted frame; the codec's input buffer must hold yuv.length
            // bytes.
            inputBuffer.put(yuv, 0, size);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, size,
                    presentationTimeUs, 0);
            drainEncoder(false, info);
            generateIndex += 1;
        } else {
            // The frame is dropped, not retried. The 50 ms pause gives the codec time to free
            // buffers before the next call.
            L.i(TAG, "input buffer not available");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects yuv420p input and converts it in place of the caller's array into yuv420data for the
     * layouts that need it. Only size bytes of the result are queued.
     */
    public void writeVideoDataa(byte[] yuv420p, int size, long presentationTimeUs) {
        if (null == mediaCodec) {
            return;
        }
        byte[] target = yuv420p;

        // Planar and flexible formats have no branch here, so the caller's yuv420p bytes are
        // queued as they are.
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
            target = yuv420pToYUV420PackedPlanar(yuv420p);
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            target = yuv420pTo420sp(yuv420p);
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
            target = yuv420pToYUV420PackedSemiPlanar(yuv420p);
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar) {
            target = yuv420pToYuv411(yuv420p);
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar) {
            target = yuv420pToYuv411Packed(yuv420p);
        }


        // Same lazy buffer cache as writeVideoDataBmp; both video writers share it.
        if (Build.VERSION.SDK_INT <= 21 && buffers == null) {
            buffers = mediaCodec.getInputBuffers();
        }

        if (info == null) {
            info = new MediaCodec.BufferInfo();
        }

        int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer;
            if (Build.VERSION.SDK_INT <= 21) {
                inputBuffer = buffers[inputBufferIndex];
            } else {
                inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            }
            ((Buffer) inputBuffer).clear();
            // size must not exceed the target array or the input buffer. For converted frames the
            // target is yLen * 3 / 2 bytes long.
            inputBuffer.put(target, 0, size);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, size,
                    presentationTimeUs , 0);
            drainEncoder(false, info);
            generateIndex += 1;
        } else {
            L.i(TAG, "input buffer not available");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once unless an audio codec exists, which init only creates when isSupportAacCodec
     * is true.
     */
    public void writeAudiooDataa(byte[] aac, int size, long presentationTimeUs) {
        if (null == audiomediaCodec) {
            return;
        }

        if (Build.VERSION.SDK_INT <= 21 && audiobuffers == null) {
            audiobuffers = audiomediaCodec.getInputBuffers();
        }

        if (audioinfo == null) {
            audioinfo = new MediaCodec.BufferInfo();
        }

        int inputBufferIndex = audiomediaCodec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer;
            if (Build.VERSION.SDK_INT <= 21) {
                inputBuffer = audiobuffers[inputBufferIndex];
            } else {
                inputBuffer = audiomediaCodec.getInputBuffer(inputBufferIndex);
            }
            ((Buffer) inputBuffer).clear();
            // The whole aac array goes into the buffer, while only size bytes are queued to the
            // codec.
            inputBuffer.put(aac);
            audiomediaCodec.queueInputBuffer(inputBufferIndex, 0, size,
                    presentationTimeUs, 0);
            drainEncoderAudio(false, audioinfo);
            generateIndexAudio += 1;
        } else {
            L.i(TAG, "input buffer not available");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Type 2 is audio and anything else is video. Timestamps come from per-type call counters, not
     * from pts.
     */
    public void writeData(byte[] data, int usefulLength, int type, long pts) {
        if(type == 2) {
            // Audio uses a fixed length of 640 bytes and 40000 µs steps plus 145; chunk 3 gets
            // 120145 µs.
            writeAudiooDataa(data, 1280 / 2, audioChunkIndex * 40000 + 145);
            audioChunkIndex ++;
        } else {
            // Video timestamps step 66000 µs per call, close to the 1000000 / 15 ≈ 66667 µs of
            // mFrameRate. The tenth call (videoChunkIndex = 10) gets 660132 µs. The pts argument is
            // not used.
            writeVideoDataa(data, usefulLength, videoChunkIndex * 66000 + 132);
            videoChunkIndex ++;
        }
    }

    /**
     * Timestamps Bitmaps from wall time relative to the first call and returns the elapsed time in
     * the same unit as sysTime.
     */
    public long writeBmp(Bitmap bitmap, long sysTime) {
        if(beginTs == 0){
            beginTs = sysTime;
        }
        // Multiplying by 1000 treats sysTime as milliseconds. A frame 2500 ms after the first gets
        // 2500132 µs.
        writeVideoDataBmp(bitmap, (sysTime - beginTs) * 1000 + 132);
        L.d("recording", "duration:" + (sysTime - beginTs));
        return sysTime - beginTs;
    }
}
