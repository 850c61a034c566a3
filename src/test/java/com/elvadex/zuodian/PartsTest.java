/*
 * Tests standalone pieces outside any full screen. It checks that L writes to logcat and, when
 * asked, to a log file, and that EarVideoView finds its surfaces. It checks that the
 * ConnectDialog's gif runs only while visible, that TcpClient splits and joins messages from a TCP
 * stream and reports connect, disconnect and failure, and that NetHead and ConvertUtil produce
 * fixed byte layouts.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static com.elvadex.zuodian.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.SurfaceView;
import android.view.View;

import com.elvadex.zuodian.mytcpsocket.L;
import com.elvadex.zuodian.mytcpsocket.SocketTransceiver;
import com.elvadex.zuodian.mytcpsocket.TcpClient;
import com.elvadex.zuodian.protocal.NetHead;
import com.elvadex.zuodian.tools.ConvertUtil;
import com.elvadex.zuodian.view.EarVideoView;
import com.elvadex.zuodian.view.GifAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void logGoesToLogcatAndWhenAskedToTheAppsLogFile() throws Exception {
        // writeFile is static, so the finally block turns it off again even if logging throws.
        L.writeFile = true;
        try {
            // The nanosecond time makes the line unique, so the file search can only match this
            // call.
            L.d("zuodian-test", "line " + System.nanoTime());
        } finally {
            L.writeFile = false;
        }
        String line = ShadowLog.getLogsForTag("zuodian-test").get(0).msg;
        // the file L opened, seen through this process's open files
        boolean found = false;
        // The log file's path is not known to the test, so it reads the targets of this process's
        // open descriptors under /proc/self/fd, which requires a Linux-style /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target;
            try {
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (java.nio.file.NoSuchFileException gone) {
                continue;
            }
            // Matches files under the app's external data folder whose name ends in _log.txt. The
            // " (deleted)" suffix is what Linux shows for a file removed while still open, and
            // reading through the descriptor still works then.
            if (target.contains("/Android/data/com.elvadex.zuodian/") && target.matches(".*_log\\.txt( \\(deleted\\))?")) {
                // Any matching descriptor may hold the line, which must be the tag, a tab, the
                // message and CRLF.
                found |= new String(Files.readAllBytes(fd.toPath())).contains("zuodian-test\t" + line + "\r\n");
            }
        }
        assertTrue(found);
    }

    @Test
    public void layoutViewsFindTheirResourcesAndTheGifAnimatesWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty attribute set, as when the view is built from code rather than from a layout.
        EarVideoView video = new EarVideoView(activity, Robolectric.buildAttributeSet().build());
        assertTrue(video.findViewById(R.id.video) instanceof SurfaceView);
        assertTrue(video.findViewById(R.id.video_hard) instanceof SurfaceView);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.status).getVisibility());

        Dialog dialog = new com.elvadex.zuodian.view.ConnectDialog(activity);
        dialog.show();
        // Lets the work posted by show() run, so the gif and its drawable are in place.
        shadowOf(getMainLooper()).idle();
        GifAnimation gif = dialog.findViewById(R.id.gif);
        AnimationDrawable animation = (AnimationDrawable) gif.getDrawable();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Hiding the gif stops its AnimationDrawable, and showing it again restarts it.
        gif.setVisibility(View.GONE);
        assertFalse(animation.isRunning());
        gif.setVisibility(View.VISIBLE);
        assertTrue(animation.isRunning());
    }

    @Test
    public void tcpClientHearsConnectEachMessageAndDisconnectOrAFailure() throws Exception {
        // A copy-on-write list, so the test can poll it while the client's callbacks append
        // entries.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Records each callback as text; a received message shows its type, result code and size.
        class Client extends TcpClient {
            public void onConnectFailed() { heard.add("failed"); }
            public void onConnect(SocketTransceiver t) { heard.add("connect"); }
            public void onDisconnect(SocketTransceiver t) { heard.add("disconnect"); }
            public void onReceive(SocketTransceiver t, int type, int code, byte[] buffer, int len, int size) {
                heard.add("type " + type + " code " + code + " size " + size);
            }
        }
        // Port 0 lets the system pick a free port, which is then read back for the client.
        try (ServerSocket server = new ServerSocket(0)) {
            Client client = new Client();
            client.connect("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                idleUntil(() -> heard.contains("connect"), 3000);
                assertNotNull(client.getTransceiver());
                OutputStream out = peer.getOutputStream();
                // two messages in one write, the first with a 4-byte body its length counts
                NetHead withBody = new NetHead(NetHead.cmdGetDevInfoRsp);
                withBody.msg_len = 16;
                NetHead second = new NetHead(NetHead.cmdSetUartAppAttrValueRsp);
                second.res_code = 2;
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                joined.write(withBody.toMsg());
                joined.write(new byte[]{1, 2, 3, 4});
                joined.write(second.toMsg());
                // Both messages go out in one write of 16 + 12 = 28 bytes, so the client has to
                // split them itself.
                out.write(joined.toByteArray());
                out.flush();
                // one message in two pieces
                NetHead split = new NetHead(NetHead.cmdGetUartAppAttrValueRsp);
                split.res_code = 3;
                // The 12-byte header is sent as 5 bytes, then after a 200 ms gap the remaining 7,
                // so the client must hold the first piece until the rest arrives.
                out.write(split.toMsg(), 0, 5);
                out.flush();
                Thread.sleep(200);
                out.write(split.toMsg(), 5, 7);
                out.flush();
                idleUntil(() -> heard.size() == 4, 3000);
                // The extra pause lets any unexpected fifth callback arrive before the exact list
                // comparison.
                Thread.sleep(200);
                // The sizes are the msg_len values: 16 for the message with a body, 12 for the two
                // bare headers.
                assertEquals(Arrays.asList("connect", "type 1 code 0 size 16", "type 13 code 2 size 12", "type 15 code 3 size 12"), heard);
            }
            // Leaving the try block closes the peer socket, which the client reports as a
            // disconnect.
            idleUntil(() -> heard.contains("disconnect"), 3000);
            assertFalse(client.isConnected());
        }
        // Connecting to loopback port 1 is expected to be refused, which the client reports as a
        // failure.
        new Client().connect("127.0.0.1", 1);
        idleUntil(() -> heard.contains("failed"), 3000);
    }

    @Test
    public void netHeadAndConvertUtilKeepTheirByteLayouts() {
        NetHead head = new NetHead(NetHead.cmdSetUartAppAttrValueReq);
        head.res_code = 0x0102;
        // The layout: marker 0x55 0xaa, command 12 as a big-endian short, length 12, result code
        // 0x0102 big-endian, then four zero bytes.
        assertArrayEquals(new byte[]{0x55, (byte) 0xaa, 0, 12, 0, 12, 1, 2, 0, 0, 0, 0}, head.toMsg());

        // Without an offset, byteArrayToInt reads big-endian; with offset 1, {9,1,2,3,4} reads as
        // 0x04030201, the low byte first.
        assertEquals(0x01020304, ConvertUtil.byteArrayToInt(new byte[]{1, 2, 3, 4}));
        assertEquals(0x0102, ConvertUtil.byteArrayToInt(new byte[]{1, 2}));
        assertEquals(0x04030201, ConvertUtil.byteArrayToInt(new byte[]{9, 1, 2, 3, 4}, 1));
        assertEquals(0x0102, ConvertUtil.byteArrayToInt(new byte[]{1, 2}, 1));
        // With an offset the short comes back unsigned (0xffff), and {7} at offset 5 still gives
        // 7. Without an offset, {ff,ff} gives -1 and a three-byte array gives 0.
        assertEquals(0xffff, ConvertUtil.byteArrayToShort(new byte[]{9, (byte) 0xff, (byte) 0xff}, 1));
        assertEquals(7, ConvertUtil.byteArrayToShort(new byte[]{7}, 5));
        assertEquals(-1, ConvertUtil.byteArrayToShort(new byte[]{(byte) 0xff, (byte) 0xff}));
        assertEquals(0, ConvertUtil.byteArrayToShort(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ConvertUtil.intToByteArray(0x01020304));
        assertArrayEquals(new byte[]{1, 2}, ConvertUtil.shortToByteArray((short) 0x0102));
    }
}
