/*
 * Runs the app from LoadingActivity and plays Android's part: screens is a stack of activity
 * controllers. run() advances the main looper in 50 ms steps; it pushes a new screen for each
 * explicit intent started and pops the top one when it finishes. Each named click is found on a
 * showing dialog or the top screen, performed, and followed by 1.5 s of running. show() then
 * prints the visible texts and draws the screen, plus any dialog, into a picture.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvadex.zuodian.tools.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: launches the app as Android does, under Robolectric, against the camera at
 * 127.0.0.1 (run stubs/device/DeviceStandIn.java beside it). -Dclicks names views by id, clicked
 * in turn; -Dseconds is how long the last screen runs. It prints the screen's texts and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * The head of the deque is the screen in front; the ones below stay created but stopped.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // Both server addresses point at the local machine before the first screen starts.
        Configuration.SERVER_IP = "127.0.0.1";
        Configuration.SERVER_IP2 = "127.0.0.1";
        screens.push(Robolectric.buildActivity(LoadingActivity.class).setup());
        run(1000);
        // An unset or empty clicks property splits into one empty name, which the blank check
        // skips.
        for (String name : System.getProperty("clicks", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            View view = find(name.trim());
            if (view == null) {
                System.out.println("no view " + name + " on " + top().getClass().getSimpleName());
                continue;
            }
            System.out.println("click " + name);
            view.performClick();
            run(1500);
        }
        // Long.getLong reads seconds with a default of 3, so the final run lasts 3000 ms.
        run(Long.getLong("seconds", 3) * 1000);
        show();
    }

    private Activity top() {
        return screens.peek().get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing dialog counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        Dialog dialog = dialog();
        // Looks in a showing dialog first, so its view wins over one with the same id behind it.
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    /** Runs the main looper for the given time, starting and finishing screens as Android does. */
    private void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while makes at least one step even for a zero duration. Each step's 50 ms of
        // looper time and 50 ms of real sleep let posted work and background threads move forward
        // together.
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An explicit intent becomes a new screen on top, with the old one paused and stopped;
            // an intent without a component is only reported.
            if (next != null && next.getComponent() != null) {
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
                System.out.println("screen " + top().getClass().getSimpleName());
            } else if (next != null) {
                System.out.println("the app asks Android for " + next.getAction());
            }
            // The bottom screen is never popped, so top() always has a screen.
            if (top().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                // The uncovered screen goes through restart, start and resume, as on return from
                // another activity.
                screens.peek().restart().start().resume();
                System.out.println("back to " + top().getClass().getSimpleName());
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // An unknown class name fails the run with an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show() throws Exception {
        Dialog dialog = dialog();
        View root = top().getWindow().getDecorView();
        System.out.println("== " + top().getClass().getSimpleName() + (dialog != null ? " with a dialog" : ""));
        texts(root);
        if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        // Bitmap.createBitmap rejects a zero width or height, hence at least 1 pixel each way.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            texts(window);
            // Centres the dialog over the screen: a 720 px wide screen and a 600 px wide dialog
            // give a 60 px shift.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    private static void texts(View view) {
        // Skips a view that is not shown, and so its whole subtree; the rest is walked depth
        // first, printing each non-empty TextView.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
