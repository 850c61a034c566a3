/*
 * Tests the video screen and its helpers under Robolectric with native graphics, so bitmaps are
 * decoded and scaled for real. Frames from the device reach the Monitor with a tilt angle, and
 * photos and a camera snapshot are saved to Configuration.PATH_IMAGE. Recording writes mp4 files
 * to PATH_VIDEO through a registered encoder. Other tests cover the mirror, focus and rotate
 * controls, the dropping of malformed UDP packets by TcpVideoClient, saveJpegData's return codes,
 * AxisRotate and AVFrameQueue. PlayState is a singleton and the media folders are shared, so
 * tearDown waits for the device to lose its viewer, resets the mirror and deletes the saved files.
 */
package com.elvadex.zuodian;

import static com.elvadex.zuodian.TestSupport.camera;
import static com.elvadex.zuodian.TestSupport.file;
import static com.elvadex.zuodian.TestSupport.idleUntil;
import static com.elvadex.zuodian.TestSupport.jpeg;
import static com.elvadex.zuodian.TestSupport.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvadex.zuodian.mytcpsocket.AVFrame;
import com.elvadex.zuodian.mytcpsocket.AVFrameQueue;
import com.elvadex.zuodian.mytcpsocket.AvcEncoder;
import com.elvadex.zuodian.mytcpsocket.IYUVCallback;
import com.elvadex.zuodian.mytcpsocket.Monitor;
import com.elvadex.zuodian.mytcpsocket.MyEarVideoClient;
import com.elvadex.zuodian.mytcpsocket.PlayState;
import com.elvadex.zuodian.mytcpsocket.TcpVideoClient;
import com.elvadex.zuodian.tools.AxisRotate;
import com.elvadex.zuodian.tools.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.DeviceStandIn;

/**
 * Native graphics is needed because the tests read pixel sizes and colours from real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    private DeviceStandIn device;
    private ActivityController<VideoActivity> video;

    @After
    public void tearDown() throws Exception {
        if (video != null) video.pause().stop().destroy();
        // Waits until the device has no viewer left before closing it, so the next test's stream
        // starts fresh.
        if (device != null) idleUntil(() -> device.viewerCount() == 0, 8000);
        if (device != null) device.close();
        // The mirror setting lives in the PlayState singleton and outlasts the screen, so it is
        // turned off here.
        PlayState.getInstance().setMirror(false);
        // Saved files are deleted so that the file counts in the next test start from zero.
        TestSupport.deleteMedia();
    }

    private VideoActivity video() {
        video = Robolectric.buildActivity(VideoActivity.class).setup();
        return video.get();
    }

    private Monitor streaming(byte[] frame) throws Exception {
        // The device streams this JPEG file with the tilt 100,0,100, which the first test expects
        // to show as -45 degrees.
        device = camera("--axis", "100,0,100", file(frame));
        Monitor monitor = video().findViewById(R.id.video_view);
        // a frame left from an earlier stream may come first
        idleUntil(() -> monitor.getLastFrame() != null && Arrays.equals(frame, monitor.getLastFrame().getFrmData()), 8000);
        return monitor;
    }

    private static File[] files(String dir) {
        File[] files = new File(dir).listFiles();
        // A folder that does not exist yet counts as holding no files.
        return files == null ? new File[0] : files;
    }

    private static boolean toast(int text) {
        // True when the most recent toast shows the given string resource.
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveFramesReachTheMonitorTurnedByTheTiltAndStopWithTheScreen() throws Exception {
        byte[] red = jpeg(0xff0000, 64, 48);
        Monitor monitor = streaming(red);
        assertEquals(1, device.viewerCount());
        AVFrame frame = monitor.getLastFrame();
        assertArrayEquals(red, frame.getFrmData());
        // The rotation angle is compared within half a degree.
        assertEquals(-45, frame.getRotateAngle(), 0.5);
        assertTrue(MyEarVideoClient.getInstance().isConnected());
        assertFalse(MyEarVideoClient.getInstance().isDisconnected());

        // Pausing and stopping the screen ends the stream: the device drops its viewer and the
        // client's two flags swap.
        video.pause().stop();
        idleUntil(() -> device.viewerCount() == 0, 8000);
        assertFalse(MyEarVideoClient.getInstance().isConnected());
        assertTrue(MyEarVideoClient.getInstance().isDisconnected());
    }

    @Test
    public void takePhotoSavesTheLastFrameScaledTo1800Wide() throws Exception {
        // A 320 by 240 frame; the saved photo must be scaled up to 1800 pixels wide.
        streaming(jpeg(0x3080c0, 320, 240));
        video.get().findViewById(R.id.takePhoto).performClick();
        idleUntil(() -> toast(R.string.takep), 8000);
        File[] photos = files(Configuration.PATH_IMAGE);
        assertEquals(1, photos.length);
        assertEquals(1800, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
    }

    @Test
    public void anAllBlackFrameIsNotSavedAndSaysSo() throws Exception {
        // An all-black frame gives the failure toast and no file.
        streaming(jpeg(0x000000, 320, 240));
        video.get().findViewById(R.id.takePhoto).performClick();
        idleUntil(() -> toast(R.string.takepfailed), 8000);
        assertEquals(0, files(Configuration.PATH_IMAGE).length);
    }

    @Test
    public void theCameraButtonSnapshotIsSavedAsItCame() throws Exception {
        byte[] green = jpeg(0x00ff00, 64, 48);
        streaming(green);
        // A snapshot started from the device side is saved byte for byte as the streamed JPEG,
        // without being encoded again.
        device.snap();
        idleUntil(() -> files(Configuration.PATH_IMAGE).length == 1 && toast(R.string.takep), 8000);
        assertArrayEquals(green, Files.readAllBytes(files(Configuration.PATH_IMAGE)[0].toPath()));
    }

    /** The phone's part: a 64x48 AVC encoder taking this color format, registered before the app asks for one. */
    private static void encoder(int colorFormat) {
        // The format is 64 by 48 to match the frames used in the recording test.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        // Registered in the codec list with the given colour format, so the app's encoder lookup
        // finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{colorFormat}).build())
                .build());
        // One YUV 4:2:0 frame of 64 by 48 takes 64*48*3/2 = 4608 bytes. The codec copies its input
        // straight to its output.
        int size = 64 * 48 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    @Test
    public void recordingMakesAnMp4AndLeavingTheScreenStopsIt() throws Exception {
        encoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        streaming(jpeg(0x3080c0, 64, 48));
        View timer = video.get().findViewById(R.id.ll_recodingtimer);
        TextView time = video.get().findViewById(R.id.tv_timer);

        video.get().findViewById(R.id.takeVideo).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(PlayState.getInstance().isRecording());
        // Waits until the timer reads 00:01, so at least a second has been recorded.
        idleUntil(() -> time.getText().toString().equals("00:01"), 8000);
        video.get().findViewById(R.id.takeVideo).performClick();
        assertFalse(PlayState.getInstance().isRecording());
        assertEquals(View.INVISIBLE, timer.getVisibility());
        File[] videos = files(Configuration.PATH_VIDEO);
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4") && videos[0].length() > 0);

        video.get().findViewById(R.id.takeVideo).performClick();
        idleUntil(() -> time.getText().toString().equals("00:01"), 8000);
        // Pausing while recording stops it, shows the saved toast and leaves a second file.
        video.pause();
        assertFalse(PlayState.getInstance().isRecording());
        assertTrue(toast(R.string.takev_s));
        assertEquals(2, files(Configuration.PATH_VIDEO).length);
        // Resumed again so tearDown's pause, stop and destroy start from a resumed screen.
        video.resume();
    }

    @Test
    public void aPictureRecordedInTheFlexibleFormatIsNotBlank() throws Exception {
        encoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "flexible.mp4");
        // Uses the copying encoder, so the file receives exactly the YUV bytes made from the
        // bitmap.
        AvcEncoder encoder = new AvcEncoder(64, 48, out.getPath());
        Bitmap white = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        encoder.writeBmp(white, 1000);
        encoder.realese();
        byte[] written = Files.readAllBytes(out.toPath());
        // One frame of 4608 bytes: 3072 Y bytes, then 768 bytes for each of the two chroma planes.
        assertEquals(64 * 48 * 3 / 2, written.length);
        // white is Y 235, U and V 128, planar
        assertEquals(235, written[0] & 0xff);
        // The last byte lies in the final chroma plane.
        assertEquals(128, written[written.length - 1] & 0xff);
    }

    @Test
    public void controlsMirrorFocusRotateReturnAndAlbum() {
        VideoActivity activity = video();
        ImageView mirror = activity.findViewById(R.id.video_mirror);
        mirror.performClick();
        assertTrue(PlayState.getInstance().isMirror());
        assertEquals(R.mipmap.icon_mirror_left, shadowOf(mirror.getDrawable()).getCreatedFromResId());
        // the mirror lasts beyond the screen: opened again, the icon and the next tap follow it
        video.pause().stop().destroy();
        activity = video();
        mirror = activity.findViewById(R.id.video_mirror);
        assertEquals(R.mipmap.icon_mirror_left, shadowOf(mirror.getDrawable()).getCreatedFromResId());
        mirror.performClick();
        assertFalse(PlayState.getInstance().isMirror());
        assertEquals(R.mipmap.icon_mirror_right, shadowOf(mirror.getDrawable()).getCreatedFromResId());

        Button wide = activity.findViewById(R.id.video_wide_screan);
        Button focus = activity.findViewById(R.id.video_view_focus);
        // The chosen mode's button gets the solid background and the other the transparent one.
        focus.performClick();
        assertEquals(R.drawable.video_show_button, shadowOf(focus.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.video_show_button_transparency, shadowOf(wide.getBackground()).getCreatedFromResId());
        wide.performClick();
        assertEquals(R.drawable.video_show_button, shadowOf(wide.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.rotate).performClick();
        // Robolectric does not apply a requested orientation itself, so the test sets the
        // landscape qualifier and delivers the configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        video.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.video_title_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_function).getVisibility());
        // In landscape, back returns to portrait instead of finishing the screen.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        video.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_function).getVisibility());

        activity.findViewById(R.id.takeAlbum).performClick();
        assertEquals(PhotoActivity.class.getName(), started().getComponent().getClassName());
        activity.findViewById(R.id.return_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesWithAWrongLengthAMissingPacketOrNoEndingAreDropped() throws Exception {
        // The client is driven here without any activity; the test socket plays the camera.
        Configuration.SERVER_IP = Configuration.SERVER_IP2 = "127.0.0.1";
        List<byte[]> shown = new CopyOnWriteArrayList<>();
        TcpVideoClient client = new TcpVideoClient();
        client.registerYUVDataListener(new IYUVCallback() {
            public void callbackYUVData(byte[] yuvData, int width, int heigth, int timestamp) { }
            public void receiveFrameData(Bitmap rgbBmp, double rotateAngle, long timestamp) { }
            public void receiveFrameDataObj(AVFrame frame) { shown.add(frame.getFrmData()); }
        });
        int[] axis = {0, 0, 100};
        byte[] first = jpeg(0xff0000, 16, 16);
        byte[] last = jpeg(0x0000ff, 16, 16);
        // The green frame, wrapped by frame(), is split so that its packet 2 is never sent.
        byte[] missing = DeviceStandIn.frame(jpeg(0x00ff00, 16, 16));
        try (DatagramSocket camera = new DatagramSocket(null)) {
            camera.setReuseAddress(true);
            // Bound unbound first so reuse can be set, then on the video port, where the client
            // sends its request.
            camera.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DeviceStandIn.VIDEO_PORT));
            // The client runs with playing set; the finally block clears it again.
            PlayState.getInstance().setPlaying(true);
            client.connect("127.0.0.1", 0);
            DatagramPacket request = new DatagramPacket(new byte[8], 8);
            // Waits for the client's 8-byte request; its source address is where packets are sent.
            camera.receive(request);
            byte[] wrongLength = whole(1, jpeg(0xffff00, 16, 16), axis);
            // Bumping byte 8 gives the packet a wrong length, so frame 1 must be dropped.
            wrongLength[8]++;
            // In order: frame 0 whole, frame 1 with a wrong length, frame 2 as packets 1 and 3
            // without 2, frame 3 as a raw JPEG lacking the ending frame() adds, then frame 4
            // whole. Only frames 0 and 4 should be shown.
            byte[][] packets = {
                    whole(0, first, axis),
                    wrongLength,
                    DeviceStandIn.packet(2, 1, false, false, axis, missing, 0, 100),
                    DeviceStandIn.packet(2, 3, true, false, axis, missing, 100, missing.length - 100),
                    DeviceStandIn.packet(3, 1, true, false, axis, first, 0, first.length),
                    whole(4, last, axis)};
            for (byte[] packet : packets) {
                camera.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
                // A short gap between packets keeps them arriving in the order sent.
                Thread.sleep(50);
            }
            idleUntil(() -> shown.size() == 2, 5000);
            // The extra wait gives a wrongly accepted frame time to show up before the count is
            // checked.
            Thread.sleep(200);
            assertEquals(2, shown.size());
            assertArrayEquals(first, shown.get(0));
            assertArrayEquals(last, shown.get(1));
        } finally {
            client.disconnect();
            PlayState.getInstance().setPlaying(false);
        }
    }

    /** A frame in one packet, with its ending and length. */
    private static byte[] whole(int frameId, byte[] jpeg, int[] axis) {
        byte[] frame = DeviceStandIn.frame(jpeg);
        // Packet 1, marked as the last of its frame, carrying the whole wrapped frame.
        return DeviceStandIn.packet(frameId, 1, true, false, axis, frame, 0, frame.length);
    }

    @Test
    public void saveJpegDataRefusesNullDataAndAnExistingFile() throws Exception {
        VideoActivity activity = video();
        // Null data returns 1.
        assertEquals(1, activity.saveJpegData(null));
        new File(Configuration.PATH_IMAGE).mkdirs();
        long now = System.currentTimeMillis();
        // Creates the files named for now, now+1s and now+2s to the second, so whichever second
        // saveJpegData uses is already taken and it returns 2.
        for (long t = now; t < now + 3000; t += 1000) {
            new File(Configuration.PATH_IMAGE, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)) + ".jpg").createNewFile();
        }
        assertEquals(2, activity.saveJpegData(new byte[]{1}));
    }

    @Test
    public void axisRotateKeepsSmallMovesAndTurnsNaNIntoTheRestAngle() {
        AxisRotate rotate = new AxisRotate(null);
        // Tilt 0,100,100 gives -45, and 0,100,102 still gives -45, so a small move keeps the
        // angle; 0,0,0 gives NaN, which becomes the rest angle -90.
        assertEquals(-45, rotate.getAngle(0, 100, 100), 0.01);
        assertEquals(-45, rotate.getAngle(0, 100, 102), 0.01);
        assertEquals(-90, rotate.getAngle(0, 0, 0), 0.01);
        // a steep reading after it keeps the last real angle
        assertEquals(-45, rotate.getAngle(100, 0, 0), 0.01);
    }

    @Test
    public void theFrameQueueIsFirstInFirstOut() {
        AVFrameQueue queue = new AVFrameQueue();
        AVFrame first = new AVFrame(1, 0, new byte[]{1}, 0, 1);
        AVFrame second = new AVFrame(2, 0, new byte[]{2}, 0, 1);
        queue.addLast(first);
        queue.addLast(second);
        assertEquals(2, queue.getCount());
        assertSame(first, queue.removeHead());
        assertSame(second, queue.removeHead());
        // An empty queue returns null instead of throwing.
        assertNull(queue.removeHead());
        queue.addLast(first);
        // removeAll empties the queue, leaving a count of 0.
        queue.removeAll();
        assertEquals(0, queue.getCount());
    }
}
