/*
 * Checks the privacy consent on LoadingActivity under Robolectric. On first launch the dialog
 * shows the privacy text and nothing starts. Agreeing closes the dialog, stores AGREE in the
 * "file" preferences, starts MainActivity and finishes. A second launch in the same test sees the
 * stored flag, goes straight to MainActivity and shows no new dialog.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static com.elvadex.zuodian.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchAsksConsentThenLaterLaunchesGoStraightHome() {
        ActivityController<LoadingActivity> first = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = first.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        assertEquals(loading.getString(R.string.privacy_dialog), content.getText().toString());
        // Until the user agrees, no screen is started.
        assertNull(started());

        dialog.findViewById(R.id.agree).performClick();
        // Idles so any work the click posted to the main looper runs before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(loading.getSharedPreferences("file", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(loading.isFinishing());
        first.destroy();

        // The preferences persist within this test, so this launch reads the stored AGREE flag.
        LoadingActivity later = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Intent next = started();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The latest dialog is still the first one, so this launch showed none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
