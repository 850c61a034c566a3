/*
 * Drives MainActivity under Robolectric against a local device that camera() starts on loopback,
 * or against raw sockets and direct calls into the message client. The tests cover the Wi-Fi name
 * and icon following the device, the connect dialog and where its buttons lead, and a network
 * broadcast setting Configuration.status. They also cover attribute values passing through the
 * listeners, malformed UDP replies being dropped, and bodies given straight to receivedata being
 * parsed. MyEarMsgClient is a singleton and Configuration holds static fields, so tearDown removes
 * the recorder, destroys the screen, closes the device and resets status before the next test.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static com.elvadex.zuodian.TestSupport.camera;
import static com.elvadex.zuodian.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static com.elvadex.zuodian.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvadex.zuodian.mytcpsocket.IOMsgListsener;
import com.elvadex.zuodian.mytcpsocket.MyEarMsgClient;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.tools.NetWorkReference;
import com.elvadex.zuodian.view.ConnectDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set only by tests that start a device, so tearDown checks for null before closing it.
     */
    private DeviceStandIn device;
    /**
     * Kept so tearDown can run the lifecycle down. A test that destroys the screen itself sets it
     * back to null so this is not done twice.
     */
    private ActivityController<MainActivity> home;
    /**
     * One recorder per test instance. It is registered on the shared client and must be removed
     * again in tearDown, or later tests would keep filling it.
     */
    private final Recorder recorder = new Recorder();

    /** A listener that keeps what the message client reports. */
    static class Recorder implements IOMsgListsener {
        /**
         * Each callback adds one text entry, and the tests match these exact strings, for example
         * "attr 6=258".
         */
        final List<String> events = new ArrayList<>();
        public void onConnected() { events.add("connected"); }
        public void onConnectFailed() { events.add("failed"); }
        public void onReceivedDevicedInfo(String info) { events.add("info " + info); }
        public void onReceivedBatteryInfo(String info) { events.add("battery " + info); }
        /**
         * The attribute and value are written in decimal, so a value sent as 0x0102 shows up as
         * "attr 6=258".
         */
        public void onReceivedAttrValue(int attr, int value) { events.add("attr " + attr + "=" + value); }
        public void onDisconected() { events.add("disconnected"); }
        /**
         * Copies the list first, so the search runs over a snapshot instead of the live list that
         * the callbacks append to.
         */
        synchronized boolean has(String event) { return new ArrayList<>(events).contains(event); }
    }

    @After
    public void tearDown() {
        // The client outlives the test, so a recorder left registered would collect events from
        // the next test's traffic.
        MyEarMsgClient.getInstance().removeIoMsgListsener(recorder);
        // Paused and stopped before it is destroyed, in the order Android uses.
        if (home != null) home.pause().stop().destroy();
        if (device != null) device.close();
        // The connect tests set this static flag to true; resetting it keeps one test's outcome
        // from changing the branches taken by the next.
        Configuration.status = false;
    }

    private MainActivity home() {
        // setup() carries the activity through create, start and resume, so its views and any work
        // started on resume already exist.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        return home.get();
    }

    private static boolean icon(ImageView view, int res) {
        // Compares the resource id the drawable was built from, which is how the test tells one
        // icon from the other.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == res;
    }

    @Test
    public void homeShowsTheCameraWhileItAnswersAndClearsWhenSilent() throws Exception {
        device = camera("--wifi", "zdeer_E1", "--version", "2.1.3");
        MainActivity main = home();
        TextView name = main.findViewById(R.id.wifi_name);
        ImageView icon = main.findViewById(R.id.iv_wifi);
        // Pumps the main looper for up to 5 seconds until the device's reported Wi-Fi name reaches
        // the view.
        idleUntil(() -> name.getText().toString().equals("zdeer_E1"), 5000);
        assertTrue(icon(icon, R.mipmap.icon_wifi_ok));
        assertTrue(MyEarMsgClient.getInstance().isConnected());

        device.close();
        // Once the device is closed, the name must clear within 15 seconds, three times the wait
        // allowed for it to appear.
        idleUntil(() -> name.getText().length() == 0, 15000);
        assertTrue(icon(icon, R.mipmap.icon_wifi));
        assertFalse(MyEarMsgClient.getInstance().isConnected());
    }

    @Test
    public void homeShowsTheCameraAgainAfterItIsRebuilt() throws Exception {
        device = camera("--wifi", "zdeer_R2");
        home();
        idleUntil(() -> "zdeer_R2".equals(((TextView) home.get().findViewById(R.id.wifi_name)).getText().toString()), 5000);
        // recreate destroys this instance and builds a new one, so the name view is looked up
        // again from the new activity rather than reused from the old one.
        home.recreate();
        TextView name = home.get().findViewById(R.id.wifi_name);
        idleUntil(() -> name.getText().toString().equals("zdeer_R2"), 5000);
    }

    @Test
    public void connectOpensTheDialogWhileNotConnectedAndItsButtonOpensWifiSettings() {
        // Both addresses point at loopback and no device is started, so the client stays
        // unconnected and clicks take the not-connected path.
        Configuration.SERVER_IP = Configuration.SERVER_IP2 = "127.0.0.1";
        MainActivity main = home();
        main.findViewById(R.id.iv_wifi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectDialog);
        assertTrue(dialog.isShowing());
        // The dialog's enter row both closes the dialog and starts the system Wi-Fi settings
        // screen.
        dialog.findViewById(R.id.rl_enter).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        // While still unconnected, the home button shows the same dialog again and starts nothing,
        // so started() returns null.
        main.findViewById(R.id.iv_home).performClick();
        assertTrue(dialog.isShowing());
        assertNull(started());

        // Back sends the task to the background instead of finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void connectAndHomeOpenVideoWhenConnected() throws Exception {
        device = camera("--wifi", "zdeer_V3");
        MainActivity main = home();
        // The click branches on the connection, so the test waits for it before clicking.
        idleUntil(() -> MyEarMsgClient.getInstance().isConnected(), 5000);
        main.findViewById(R.id.wifi_laout).performClick();
        assertTrue(Configuration.status);
        assertEquals(VideoActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.iv_home).performClick();
        assertEquals(VideoActivity.class.getName(), started().getComponent().getClassName());
        // Both clicks went to video, so no dialog was ever shown in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void joiningTheCameraWifiTurnsStatusTrueAndClosesTheDialog() throws Exception {
        Configuration.SERVER_IP = Configuration.SERVER_IP2 = "127.0.0.1";
        MainActivity main = home();
        main.findViewById(R.id.wifi_laout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Before any network exists, ifNeed reports false.
        assertFalse(NetWorkReference.getInstance().ifNeed());

        // Builds a Wi-Fi connection with the SSID zdeer_W4 and marks the Wi-Fi network as
        // connected, then announces the change with the connectivity broadcast; the idle call lets
        // the receiver run.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("zdeer_W4");
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();

        // Joining that Wi-Fi alone sets status to true and closes the open dialog; no device is
        // running.
        assertTrue(Configuration.status);
        assertFalse(dialog.isShowing());

        // the location switch, told on another thread, is told again on the main thread
        List<Thread> heard = new ArrayList<>();
        // Records the thread on which each status report arrives.
        NetWorkReference.getInstance().setOnStatusInterface(status -> heard.add(Thread.currentThread()));
        Uri location = Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Fires the location-settings change from another thread; joining first ensures the change
        // was sent before the main looper is pumped.
        Thread other = new Thread(() -> main.getContentResolver().notifyChange(location, null));
        other.start();
        other.join();
        shadowOf(getMainLooper()).idle();
        // Exactly one report arrived, and it came on the main thread.
        assertEquals(List.of(getMainLooper().getThread()), heard);
        // and is no longer watched once home is gone
        home.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        home = null;
        // Destroying the screen must unregister its observer for the location setting.
        assertTrue(shadowOf(main.getContentResolver()).getContentObservers(location).isEmpty());
    }

    @Test
    public void aSettingReachesTheCameraAndItsValuesReachTheListeners() throws Exception {
        // The device reports the values 1, 2 and 3, which arrive as attr 2=1, attr 3=2 and attr
        // 4=3. The test waits for the last of these, then checks the other two.
        device = camera("--wifi", "zdeer_S5", "--attr", "1,2,3");
        MyEarMsgClient client = MyEarMsgClient.getInstance();
        // Registered before home() so the first reports after connecting are not missed.
        client.addIoMsgListsener(recorder);
        home();
        idleUntil(() -> recorder.has("attr 4=3"), 5000);
        assertTrue(recorder.has("attr 2=1") && recorder.has("attr 3=2"));

        // 0x0102 is 258 in decimal. The device records the pair it received and sends the value
        // back, which reaches the recorder as "attr 6=258".
        client.sendAttrValue(6, 0x0102);
        idleUntil(() -> recorder.has("attr 6=258"), 5000);
        assertArrayEquals(new int[]{6, 0x0102}, device.lastSetting);
    }

    @Test
    public void datagramsWithAWrongMarkerOrLengthAreDropped() throws Exception {
        Configuration.SERVER_IP = Configuration.SERVER_IP2 = "127.0.0.1";
        // Created unbound so address reuse can be set before binding to loopback port 7090, where
        // the app sends its status probe.
        try (DatagramSocket camera = new DatagramSocket(null)) {
            camera.setReuseAddress(true);
            camera.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7090));
            MyEarMsgClient.getInstance().addIoMsgListsener(recorder);
            home();
            DatagramPacket probe = new DatagramPacket(new byte[64], 64);
            // Blocks until the app's probe arrives; the probe's source address is where every
            // reply is sent.
            camera.receive(probe);
            byte[] reply = statusReply("zdeer_M6");
            byte[] wrongMarker = reply.clone();
            // Changing the first marker byte from 0x55 to 0x56 must be enough to have the reply
            // ignored.
            wrongMarker[0] = 0x56;
            byte[] wrongLength = reply.clone();
            // The length byte is changed from 48 to 47, so it no longer matches the 48 bytes sent.
            wrongLength[4] = 47;
            for (byte[] bad : new byte[][]{wrongMarker, wrongLength}) {
                camera.send(new DatagramPacket(bad, bad.length, probe.getSocketAddress()));
            }
            // The sleep and idle give both bad replies time to be handled, so the missing info
            // event actually shows they were dropped.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            assertFalse(recorder.has("info zdeer_M6"));
            camera.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            idleUntil(() -> recorder.has("info zdeer_M6"), 3000);
        }
    }

    /**
     * A 48-byte reply: it begins with the marker bytes 0x55 0xaa, byte 4 holds its own length of
     * 48, and the Wi-Fi name starts at offset 16.
     */
    private static byte[] statusReply(String wifi) {
        byte[] reply = new byte[48];
        reply[0] = 0x55;
        reply[1] = (byte) 0xaa;
        reply[2] = 1;
        reply[4] = 48;
        System.arraycopy(wifi.getBytes(), 0, reply, 16, wifi.length());
        return reply;
    }

    @Test
    public void aShortBodyOrAnOverlongTlvIsRejected() {
        MyEarMsgClient client = MyEarMsgClient.getInstance();
        client.addIoMsgListsener(recorder);
        // 47 bytes are allocated, 40 plus 7, with the name copied to offset 8. Passing a length of
        // 39, one short of 40, still reports connected but yields no device info.
        byte[] body = new byte[40 + 7];
        System.arraycopy("zdeer_T7".getBytes(), 0, body, 8, 8);
        client.receivedata(body, 0, 39);
        assertTrue(recorder.has("connected"));
        assertFalse(recorder.has("info zdeer_T7"));

        // The 7 bytes after offset 40 hold one attribute entry: byte 40 is attribute 2 and byte 42
        // its length. A length of 4 is too long and gives no attribute, while 3 fits and gives
        // attr 2 with its zero value bytes.
        body[40] = 2;
        body[42] = 4;
        client.receivedata(body, 0, body.length);
        assertTrue(recorder.has("info zdeer_T7"));
        // The event list is the failure message, so a stray attribute event shows up when the
        // assertion fails.
        assertFalse(recorder.events.toString(), recorder.events.stream().anyMatch(e -> e.startsWith("attr")));
        body[42] = 3;
        client.receivedata(body, 0, body.length);
        assertTrue(recorder.has("attr 2=0"));
        // Disconnects the shared client that this test drove through receivedata.
        client.disconnect();
    }
}
