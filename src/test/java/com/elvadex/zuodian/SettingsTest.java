/*
 * Tests the settings screen and the language list, starting from MainActivity. Screens are opened
 * from the intents the app started and the screen below is stopped, so returning to it runs
 * restart, start and resume. It checks that the app version shows at once, that the device version
 * appears once home is back in front, and that help, privacy and language open the right screens.
 * It also checks that a chosen language rebuilds the open screens, reaches every screen resumed
 * later and the next LoadingActivity, and that choosing the system entry restores English.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static com.elvadex.zuodian.TestSupport.camera;
import static com.elvadex.zuodian.TestSupport.idleUntil;
import static com.elvadex.zuodian.TestSupport.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started only by the test that needs a device version; tearDown closes it if set.
     */
    private DeviceStandIn device;
    /**
     * The home screen, kept for tearDown; the screens above it are destroyed within each test.
     */
    private ActivityController<MainActivity> home;

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        if (device != null) device.close();
    }

    /** Opens the screen that the given activity started, as Android does, and stops the one below. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, ActivityController<?> below) {
        // Builds the next screen from the intent the app actually started; started() skips
        // permission requests. The class check fails if the app started another screen.
        ActivityController<T> next = Robolectric.buildActivity(screen, started()).setup();
        assertEquals(screen, next.get().getClass());
        // Stopping the screen below, as Android would, means later restart, start and resume calls
        // on it are valid.
        below.pause().stop();
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowVersionsAndOpenHelpLanguageAndPrivacy() throws Exception {
        // The device reports the product version 3.4.5.
        device = camera("--version", "3.4.5");
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.img_setting).performClick();
        ActivityController<SettingActivity> settings = open(SettingActivity.class, home);
        SettingActivity screen = settings.get();
        // The app's own version is shown at once, without a device.
        assertEquals("v1.0", text(screen, R.id.tv_ver));
        // Home is brought back to the front; while it is, the settings screen is expected to show
        // the device's version within 5 seconds.
        home.restart().start().resume();
        idleUntil(() -> text(screen, R.id.tv_productver).equals("3.4.5"), 5000);

        screen.findViewById(R.id.help).performClick();
        NoteActivity help = open(NoteActivity.class, settings).get();
        assertEquals(help.getString(R.string.note), text(help, R.id.tv_note));
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());

        screen.findViewById(R.id.privacy).performClick();
        PrivacyActivity privacy = open(PrivacyActivity.class, settings).get();
        TextView content = privacy.findViewById(R.id.tv_content);
        assertEquals(privacy.getString(R.string.privacy), content.getText().toString());
        // LinkMovementMethod makes the links in the privacy text respond to taps.
        assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);

        screen.findViewById(R.id.language).performClick();
        open(LanguageListActivity.class, settings);
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void settingsShowLoadingUntilTheCameraReports() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no device, the product version shows the loading text.
        assertEquals(screen.getString(R.string.note_loading), text(screen, R.id.tv_productver));
    }

    private static RecyclerView list(LanguageListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.language_list);
        // Idles so the adapter's rows are posted, then measures and lays the list out at 480 by
        // 800. Without this layout the list has no child rows for getChildAt to return.
        shadowOf(getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static CheckBox tick(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.lang_check);
    }

    @Test
    public void pickingALanguageRebuildsTheScreensInItAndLastsToTheNextLaunch() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.img_setting).performClick();
        ActivityController<SettingActivity> settings = open(SettingActivity.class, home);
        settings.get().findViewById(R.id.language).performClick();
        ActivityController<LanguageListActivity> languages = open(LanguageListActivity.class, settings);
        RecyclerView list = list(languages.get());
        // At first only row 0, the system entry, is ticked.
        assertTrue(tick(list, 0).isChecked());
        assertTrue(!tick(list, 1).isChecked() && !tick(list, 2).isChecked());

        // Ticking row 2 stores Chinese, read back as {"zh", "CN"}, and recreates the list screen.
        tick(list, 2).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{"zh", "CN"}, LanguageUtil.getLanguage());
        // The controller now holds the rebuilt instance, so the list is looked up and laid out
        // again from it.
        LanguageListActivity rebuilt = languages.get();
        list = list(rebuilt);
        assertTrue(tick(list, 2).isChecked() && !tick(list, 0).isChecked());
        // The rebuilt screen shows its labels and the back button in Chinese, with the tick moved
        // to row 2.
        assertEquals("跟随系统", ((TextView) list.getChildAt(0).findViewById(R.id.lang_text)).getText().toString());
        assertEquals("返回", text(rebuilt, R.id.back));

        languages.pause().stop().destroy();
        // The settings and home screens, resumed after the language screen is gone, show their
        // text in Chinese too.
        settings.restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("帮助", text(settings.get(), R.id.help));
        settings.pause().stop().destroy();
        home.restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("设置", text(home.get(), R.id.img_setting));

        // A new LoadingActivity shows the consent dialog; its Chinese text shows the choice lasts
        // into the next launch.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        TextView consent = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        assertTrue(consent.getText().toString().startsWith("左点"));

        home.get().findViewById(R.id.img_setting).performClick();
        settings = open(SettingActivity.class, home);
        settings.get().findViewById(R.id.language).performClick();
        languages = open(LanguageListActivity.class, settings);
        // Picking row 0 stores two empty strings, and the screen returns to the English "Back".
        tick(list(languages.get()), 0).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{"", ""}, LanguageUtil.getLanguage());
        assertEquals("Back", text(languages.get(), R.id.back));
        languages.pause().stop().destroy();
        settings.pause().stop().destroy();
    }
}
