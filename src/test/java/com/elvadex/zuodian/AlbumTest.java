/*
 * Robolectric tests that drive the album from the home screen through the photo and video grids,
 * selection, share, delete, the image viewer and the video player. photos() prepares each test
 * after TestSupport.sameStorage(): it writes two picture files and a text file to
 * Configuration.PATH_IMAGE. tearDown deletes the media, clears the static Configuration lists that
 * GridView scans fill, and restores the default time zone. album() is the shared entry: it opens
 * the album the way a user does and idles the main looper so posted work has run.
 */
package com.elvadex.zuodian;

import static android.os.Looper.getMainLooper;
import static com.elvadex.zuodian.TestSupport.idleUntil;
import static com.elvadex.zuodian.TestSupport.jpeg;
import static com.elvadex.zuodian.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.view.ControlView;
import com.elvadex.zuodian.view.D3Gallery;
import com.elvadex.zuodian.view.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * The expected grid order of the two picture names, filled by photos().
     */
    private final List<String> photoNames = new ArrayList<>();

    @Before
    public void photos() throws Exception {
        TestSupport.sameStorage();
        new File(Configuration.PATH_IMAGE).mkdirs();
        Files.write(new File(Configuration.PATH_IMAGE, "20260101120000.jpg").toPath(), jpeg(0xff0000, 32, 24));
        // The second picture has a .png name over jpeg() bytes; the tests still expect it among
        // the two photos.
        Files.write(new File(Configuration.PATH_IMAGE, "20260101120001.png").toPath(), jpeg(0x0000ff, 32, 24));
        // A non-picture file, which the first test expects the album's scan to remove from the
        // folder.
        Files.write(new File(Configuration.PATH_IMAGE, "notes.txt").toPath(), new byte[]{1});
        File[] listed = new File(Configuration.PATH_IMAGE).listFiles();
        // Walks the listing backwards and skips the text file, so photoNames.get(0) is the name
        // the tests expect in the grid's first cell.
        for (int i = listed.length - 1; i >= 0; i--) {
            if (!listed[i].getName().endsWith(".txt")) photoNames.add(listed[i].getName());
        }
    }

    /**
     * Captured once, so tearDown can undo the player test's switch to another zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        TestSupport.deleteMedia();
        // Cleared so the next test's scans start from empty lists; the rescanning test counts
        // exactly three entries.
        Configuration.files.clear();
        Configuration.images.clear();
        Configuration.videos.clear();
    }

    private PhotoActivity album() {
        // The home screen is built first, so the album is reached through its album_icon click as
        // a user would reach it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.album_icon).performClick();
        // The album is built from the intent that started() gives after the click, and the looper
        // is idled so the grids' posted work has run.
        PhotoActivity album = (PhotoActivity) Robolectric.buildActivity(PhotoActivity.class, started()).setup().get();
        shadowOf(getMainLooper()).idle();
        return album;
    }

    private static GridView grid(PhotoActivity album, boolean shown) {
        ViewGroup root = album.findViewById(R.id.photo_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Matches on visibility, so with PhotoActivity's two grids, shown=true returns the
            // current tab's grid.
            if (child instanceof GridView && (child.getVisibility() == View.VISIBLE) == shown) return (GridView) child;
        }
        throw new AssertionError("no grid");
    }

    /**
     * Searches only the direct children of root, so a text nested deeper is not found.
     */
    private static View visibleText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE && text.equals(((TextView) child).getText().toString())) return child;
        }
        return null;
    }

    private static boolean checked(int index) {
        // Reads the selection flag from the shared images list rather than from the views.
        return ((GridView.Filez) Configuration.images.get(index)).check;
    }

    @Test
    public void albumListsPhotosWithNamesAndThumbnailsAndSaysWhenATabIsEmpty() throws Exception {
        PhotoActivity album = album();
        GridView photos = grid(album, true);
        // Opening the album is expected to have deleted notes.txt, leaving the two pictures as the
        // grid's only entries.
        assertFalse(new File(Configuration.PATH_IMAGE, "notes.txt").exists());
        assertEquals(2, photos.getAdapter().getCount());
        // Each cell is a group whose child 0 is the thumbnail and child 1 the name text.
        ViewGroup cell = (ViewGroup) photos.getChildAt(0);
        assertEquals(photoNames.get(0), ((TextView) cell.getChildAt(1)).getText().toString());
        ImageView thumbnail = (ImageView) cell.getChildAt(0);
        // The thumbnail arrives later, so this polls up to 200 times at 20 ms each (about 4
        // seconds), idling the looper each time so the result can be posted.
        for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(thumbnail.getDrawable());
        ViewGroup root = album.findViewById(R.id.photo_root);
        String none = album.getString(R.string.nofile);
        // With pictures present, the "nofile" text must not be showing among the root's children.
        assertEquals(null, visibleText(root, none));

        album.findViewById(R.id.tab_video).performClick();
        // After the tab switch, the visible grid is the videos one. It is empty because no video
        // was written, so "nofile" shows; switching back hides it again.
        assertEquals(View.VISIBLE, grid(album, true).getVisibility());
        assertEquals(0, grid(album, true).getAdapter().getCount());
        assertNotNull(visibleText(root, none));
        album.findViewById(R.id.tab_photo).performClick();
        assertEquals(null, visibleText(root, none));
    }

    @Test
    public void longPressSelectsAndSelectAllAndCancelWork() {
        PhotoActivity album = album();
        GridView photos = grid(album, true);
        View selectBar = album.findViewById(R.id.all_cancel);
        View actionBar = album.findViewById(R.id.layout_actionbar);
        // The selection bar stays hidden until something is selected.
        assertEquals(View.GONE, selectBar.getVisibility());
        // A long press selects only the pressed cell and brings up both bars.
        photos.getChildAt(0).performLongClick();
        assertTrue(checked(0) && !checked(1));
        assertEquals(View.VISIBLE, selectBar.getVisibility());
        assertEquals(View.VISIBLE, actionBar.getVisibility());
        // txt_all selects every entry; txt_cancel then clears them all and hides both bars again.
        album.findViewById(R.id.txt_all).performClick();
        assertTrue(checked(0) && checked(1));
        album.findViewById(R.id.txt_cancel).performClick();
        assertTrue(!checked(0) && !checked(1));
        assertEquals(View.GONE, selectBar.getVisibility());
        assertEquals(View.GONE, actionBar.getVisibility());
    }

    @Test
    public void shareSendsTheFirstSelectedFileThroughTheFileProvider() {
        PhotoActivity album = album();
        // Selects only the second picture, so the shared file must be that one.
        grid(album, true).getChildAt(1).performLongClick();
        album.findViewById(R.id.iv_share).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's FileProvider authority, and its path ends
        // with the folder and the file's name.
        assertEquals("com.elvadex.zuodian.FileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/mdk/image/" + photoNames.get(1)));
        // Sharing also closes the action bar.
        assertEquals(View.GONE, album.findViewById(R.id.layout_actionbar).getVisibility());
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndKeepsOneThatCannotBeDeleted() throws Exception {
        PhotoActivity album = album();
        File stuck = new File(Configuration.PATH_IMAGE, photoNames.get(0));
        // Turns the first picture into a directory holding an entry, so File.delete fails on it
        // while the other file deletes normally.
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());
        album.findViewById(R.id.txt_all).performClick();
        grid(album, true).getChildAt(0).performLongClick();
        grid(album, true).getChildAt(0).performLongClick();
        album.findViewById(R.id.iv_delete).performClick();
        // The plain file is gone, the directory stays as the only entry of images, and the toast
        // carries the delete string.
        assertFalse(new File(Configuration.PATH_IMAGE, photoNames.get(1)).exists());
        assertEquals(1, Configuration.images.size());
        assertEquals(photoNames.get(0), ((GridView.Filez) Configuration.images.get(0)).name);
        assertEquals(album.getString(R.string.delete), ShadowToast.getTextOfLatestToast());
        // Empties the directory again, since File.delete cannot remove a directory that still
        // holds an entry.
        new File(stuck, "inside").delete();
    }

    @Test
    public void rescanningOneTabKeepsTheOtherTabsEntriesAndAFilezTravelsWhole() throws Exception {
        new File(Configuration.PATH_VIDEO).mkdirs();
        Files.write(new File(Configuration.PATH_VIDEO, "20260101120002.mp4").toPath(), new byte[]{1});
        GridView videos = new GridView(RuntimeEnvironment.getApplication());
        // A bare GridView given type 1 scans the video folder; the second grid, with no control
        // view set, scans the pictures.
        videos.setControlView(new android.widget.RelativeLayout(RuntimeEnvironment.getApplication()), 1);
        videos.listFiles();
        GridView photos = new GridView(RuntimeEnvironment.getApplication());
        photos.listFiles();
        // Scanning the pictures twice must neither duplicate them nor drop the video: 1 video plus
        // 2 pictures gives 3 entries in files.
        photos.listFiles();
        assertEquals(3, Configuration.files.size());
        assertTrue(Configuration.files.contains(Configuration.videos.get(0)));

        GridView.Filez video = (GridView.Filez) Configuration.videos.get(0);
        // Round-trips a Filez through a Parcel; setDataPosition(0) rewinds so the creator reads
        // from the start.
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GridView.Filez copy = GridView.Filez.CREATOR.createFromParcel(parcel);
        assertEquals(video.path, copy.path);
        assertEquals("20260101120002.mp4", copy.name);
        // Filez.type is 0 for a video entry and 1 for a picture entry.
        assertEquals(0, copy.type);
        assertEquals(1, ((GridView.Filez) Configuration.images.get(0)).type);
    }

    @Test
    public void viewerShowsThePhotoPicksOthersAndTogglesOnTap() {
        PhotoActivity album = album();
        // A click, not a long press, on the second cell opens the viewer at that picture.
        grid(album, true).getChildAt(1).performClick();
        Intent intent = started();
        // The viewer is built from the intent that the click started.
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView title = viewer.findViewById(R.id.title);
        D3Gallery gallery = viewer.findViewById(R.id.gallery);
        ImageView image = viewer.findViewById(R.id.img);
        assertEquals(photoNames.get(1), title.getText().toString());
        assertEquals(1, gallery.getSelectedItemPosition());
        assertNotNull(image.getDrawable());
        // Only the viewer window's brightness is set, at 0.8 of full within 0.01.
        assertEquals(0.8f, viewer.getWindow().getAttributes().screenBrightness, 0.01);

        // Picking another entry in the gallery strip changes the title to that file's name.
        gallery.setSelection(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(photoNames.get(0), title.getText().toString());

        // taps on the middle of the picture, sent through the window as a finger's are
        View window = viewer.getWindow().getDecorView();
        float x = window.getWidth() / 2f, y = window.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make one tap. The first tap hides the strip and the title;
        // the second shows the strip again.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.INVISIBLE, gallery.getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, gallery.getVisibility());

        // a shorter list without the photo's path still reaches the strip
        gallery.updateView("/no/such/photo.jpg", new ArrayList<>(Configuration.images.subList(0, 1)));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, gallery.getCount());
        // back finishes the viewer.
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void playerPlaysPausesSeeksSwitchesAndHidesItsControls() throws Exception {
        // a phone at UTC+5:30, where a time of day is not a duration
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        new File(Configuration.PATH_VIDEO).mkdirs();
        for (String name : new String[]{"20260101120003.mp4", "20260101120004.mp4"}) {
            File file = new File(Configuration.PATH_VIDEO, name);
            Files.write(file.toPath(), new byte[]{1});
            // Each file is registered as 75000 ms long with no preparation delay, so a MediaPlayer
            // can be prepared on its path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
        }
        PhotoActivity album = album();
        album.findViewById(R.id.tab_video).performClick();
        shadowOf(getMainLooper()).idle();
        GridView videos = grid(album, true);
        ViewGroup cell = (ViewGroup) videos.getChildAt(0);
        String firstName = ((TextView) cell.getChildAt(1)).getText().toString();
        // Child 2 of a video cell opens the player; the first name is kept to check the later
        // switch.
        cell.getChildAt(2).performClick();
        Intent intent = started();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        ActivityController<MediaActivity> playing = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        MediaActivity player = playing.get();
        shadowOf(getMainLooper()).idle();

        TextView title = player.findViewById(R.id.title);
        TextView total = player.findViewById(R.id.total);
        ImageView play = player.findViewById(R.id.play);
        android.widget.VideoView video = player.findViewById(R.id.videoview);
        // the phone's part: the player has opened the file
        MediaPlayer opened = new MediaPlayer();
        opened.setDataSource(shadowOf(video).getVideoPath());
        opened.prepare();
        // Handing the prepared player to the VideoView's listener is what the screen needs to
        // start playing and to fill the title and total.
        shadowOf(video).getOnPreparedListener().onPrepared(opened);
        assertEquals(firstName, title.getText().toString());
        // 75000 ms is 1 min 15 s, so "01:15"; read as a clock time in the +5:30 zone, it would
        // show 31:15.
        assertEquals("01:15", total.getText().toString());
        assertTrue(video.isPlaying());
        // While playing, the button shows ic_play; a click pauses and swaps it to ic_pause, and a
        // second click resumes.
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(video.isPlaying());

        SeekBar bar = player.findViewById(R.id.progressBar);
        // A user drag to 30000 ms goes straight to the bar's listener; the video must move there
        // and the current time must read 00:3x.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(video.getCurrentPosition() >= 30000);
        assertTrue(((TextView) player.findViewById(R.id.current)).getText().toString().startsWith("00:3"));

        D3Gallery strip = player.findViewById(R.id.gallerys);
        // Selecting the second strip entry switches the video path and the title to the other
        // file.
        strip.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertFalse(firstName.equals(title.getText().toString()));
        assertTrue(shadowOf(video).getVideoPath().endsWith(title.getText().toString()));

        ControlView controls = player.findViewById(R.id.control);
        // After 6 s untouched, the controls and title hide; a click on the root brings the
        // controls back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        player.findViewById(R.id.media_root).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // getIndex gives 0 for a path not in the list.
        assertEquals(0, controls.getIndex("/no/such/video.mp4"));

        // the progress tick ends with the screen
        TextView current = player.findViewById(R.id.current);
        // After destroy, the text is set by hand; if the progress tick still ran, it would
        // overwrite "gone" within the second.
        playing.pause().stop().destroy();
        current.setText("gone");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("gone", current.getText().toString());
    }
}
