/*
 * A plain stand-in for the Wi-Fi ear camera, a device that is not rebuilt here. It answers the
 * camera's protocol (../shared/JOBS.md) on 127.0.0.1 so the app runs against it: status replies on
 * UDP 7090 built from its options, the reply to each setting, and on UDP 7080 a stream of the
 * given JPEG files, one after another, about ten frames a second, to each app that asked for it.
 *
 * Run: java stubs/device/DeviceStandIn.java [--wifi NAME] [--version a.b.c] [--battery N]
 *          [--axis x,y,z] [--attr a,b,c] frame.jpg...
 * A line "snap" on its input marks the next frame as taken with the camera's button.
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn implements Closeable {
    public static final int STATUS_PORT = 7090;
    public static final int VIDEO_PORT = 7080;
    private static final int PIECE = 1024;
    private static final int VIDEO_HEADER = 28;

    private String wifi = "zdeer_standin";
    private int[] version = {1, 0, 0};
    private int battery = 100;
    private int[] axis = {0, 0, 100};
    private int[] attr;
    private final List<byte[]> frames = new ArrayList<>();

    private final Set<SocketAddress> viewers = ConcurrentHashMap.newKeySet();
    private volatile boolean snapNext;
    private volatile boolean running;
    /** The last setting the app sent, {type, value}; null before the first. */
    public volatile int[] lastSetting;
    private DatagramSocket status;
    private DatagramSocket video;

    /** Parses the command line's options and JPEG files and starts answering. */
    public static DeviceStandIn start(String... args) throws IOException {
        DeviceStandIn device = new DeviceStandIn();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--wifi": device.wifi = args[++i]; break;
                case "--version": device.version = ints(args[++i], "\\."); break;
                case "--battery": device.battery = Integer.parseInt(args[++i]); break;
                case "--axis": device.axis = ints(args[++i], ","); break;
                case "--attr": device.attr = ints(args[++i], ","); break;
                default: device.frames.add(Files.readAllBytes(Paths.get(args[i])));
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        device.status = bind(new InetSocketAddress(local, STATUS_PORT));
        device.video = bind(new InetSocketAddress(local, VIDEO_PORT));
        device.running = true;
        device.thread("status", device::answerStatus);
        device.thread("video", device::answerVideo);
        device.thread("stream", device::stream);
        return device;
    }

    /** Marks the next frame sent with snap=1, as the camera's button does. */
    public void snap() {
        snapNext = true;
    }

    /** How many apps are being streamed to now. */
    public int viewerCount() {
        return viewers.size();
    }

    @Override
    public void close() {
        running = false;
        status.close();
        video.close();
    }

    private static DatagramSocket bind(SocketAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(address);
        return socket;
    }

    private static int[] ints(String text, String separator) {
        String[] parts = text.split(separator);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i].trim());
        return values;
    }

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "stand-in " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static ByteBuffer header(int length, int cmd) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).put((byte) 0xaa).put((byte) cmd).put((byte) 0).putShort((short) length).putShort((short) 0);
        return b;
    }

    private void answerStatus() {
        byte[] buffer = new byte[1024];
        while (running) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                status.receive(in);
            } catch (IOException e) {
                continue;
            }
            if (in.getLength() < 8 || buffer[0] != (byte) 0x55 || buffer[1] != (byte) 0xaa) continue;
            ByteBuffer out;
            if (buffer[2] == 0x00) {
                out = header(8 + 40 + (attr == null ? 0 : 7), 0x01);
                out.put((byte) version[2]).put((byte) version[1]).put((byte) version[0]).put((byte) 0);
                out.put((byte) battery).put(new byte[3]);
                byte[] name = wifi.getBytes(StandardCharsets.UTF_8);
                out.put(name, 0, Math.min(32, name.length)).position(8 + 40);
                if (attr != null) {
                    out.putShort((short) 2).putShort((short) 3);
                    for (int i = 0; i < 3; i++) out.put((byte) attr[i]);
                }
            } else if (buffer[2] == 0x0c && in.getLength() == 16) {
                ByteBuffer setting = ByteBuffer.wrap(buffer, 8, 8).order(ByteOrder.LITTLE_ENDIAN);
                int type = setting.getInt();
                int value = setting.getInt();
                lastSetting = new int[]{type, value};
                System.out.println("setting type " + type + " value " + value);
                out = header(16, 0x0f);
                out.putInt(type).putInt(value);
            } else {
                continue;
            }
            send(status, out.array(), in.getSocketAddress());
        }
    }

    private void answerVideo() {
        byte[] buffer = new byte[64];
        while (running) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                video.receive(in);
            } catch (IOException e) {
                continue;
            }
            if (in.getLength() != 2 || buffer[0] != 0x20) continue;
            if (buffer[1] == 0x46) viewers.add(in.getSocketAddress());
            else if (buffer[1] == 0x37) viewers.remove(in.getSocketAddress());
        }
    }

    private void stream() {
        int next = 0;
        int frameId = 0;
        while (running) {
            if (!viewers.isEmpty() && !frames.isEmpty()) {
                byte[] jpeg = frames.get(next++ % frames.size());
                boolean snap = snapNext;
                snapNext = false;
                List<byte[]> packets = packets(frame(jpeg), frameId++ & 0xff, snap);
                for (SocketAddress viewer : viewers) {
                    for (byte[] packet : packets) send(video, packet, viewer);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The JPEG, one spare byte, then the JPEG's length. */
    public static byte[] frame(byte[] jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, jpeg.length);
        out.write(0);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.length).array(), 0, 4);
        return out.toByteArray();
    }

    private List<byte[]> packets(byte[] frame, int frameId, boolean snap) {
        List<byte[]> packets = new ArrayList<>();
        int count = (frame.length + PIECE - 1) / PIECE;
        for (int number = 1; number <= count; number++) {
            int from = (number - 1) * PIECE;
            packets.add(packet(frameId, number, number == count, snap, axis, frame, from, Math.min(PIECE, frame.length - from)));
        }
        return packets;
    }

    /** One packet: the 28-byte header, then size bytes of the frame from the given place. */
    public static byte[] packet(int frameId, int number, boolean last, boolean snap, int[] axis, byte[] frame, int from, int size) {
        ByteBuffer b = ByteBuffer.allocate(VIDEO_HEADER + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).put((byte) 0xaa).put((byte) frameId).put((byte) (last ? 1 : 0));
        b.put((byte) number).put((byte) (snap ? 1 : 0)).putShort((short) 0).putInt(VIDEO_HEADER + size);
        if (last) b.putInt(axis[0]).putInt(axis[1]).putInt(axis[2]);
        b.position(VIDEO_HEADER);
        b.put(frame, from, size);
        return b.array();
    }

    private static void send(DatagramSocket socket, byte[] data, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            System.err.println("stand-in: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = start(args);
        System.out.println("stand-in camera on 127.0.0.1 UDP " + STATUS_PORT + " and " + VIDEO_PORT);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.trim().equals("snap")) device.snap();
        }
        Thread.currentThread().join();
    }
}
