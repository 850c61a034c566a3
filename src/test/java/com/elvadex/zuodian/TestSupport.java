package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvadex.zuodian.tools.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import device.DeviceStandIn;

/** What the tests share: the camera stand-in on this machine, frames, and waiting on the main looper. */
public class TestSupport {

    /** Points the app at this machine and starts the camera stand-in with these options. */
    public static DeviceStandIn camera(String... args) throws Exception {
        Configuration.SERVER_IP = "127.0.0.1";
        Configuration.SERVER_IP2 = "127.0.0.1";
        return DeviceStandIn.start(args);
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric gives each test its own storage, while Configuration's paths are fixed once a
     * run, as on a phone: points this test's storage where they are.
     */
    public static void sameStorage() {
        File appDir = new File(Configuration.PATH).getParentFile();
        File storage = appDir;
        while (!storage.getName().equals("external-files")) storage = storage.getParentFile();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        assertEquals(appDir, RuntimeEnvironment.getApplication().getExternalFilesDir(""));
    }

    /** Deletes the photos and videos a test left. */
    public static void deleteMedia() {
        for (String dir : new String[]{Configuration.PATH_IMAGE, Configuration.PATH_VIDEO}) {
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        }
    }

    /** The next screen the app started, past its requests for permissions; null when none. */
    public static Intent started() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(int rgb, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static String file(byte[] data) throws Exception {
        File file = File.createTempFile("frame", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file.getPath();
    }
}
