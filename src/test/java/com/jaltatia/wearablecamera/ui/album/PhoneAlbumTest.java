/*
 * Tests the phone album, with no device connected. Each test saves files into the app's media
 * folder, opens the album from onboarding's offline-album button, and waits until the store holds
 * the expected count. The static helpers find the grid, map a file index to its grid cell,
 * long-press, pick a list-dialog option, read the last toast and find the viewer's play button.
 * The other album tests in this package use those helpers as well.
 */
package com.jaltatia.wearablecamera.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.ListDialog;
import com.jaltatia.wearablecamera.ui.view.OnThrottledClickListener;
import com.jaltatia.wearablecamera.ui.view.RefreshGridView;
import com.jaltatia.wearablecamera.ui.view.RefreshListView;
import com.jaltatia.wearablecamera.ui.view.TPViewPager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;


/** The phone album (offline session), opened from the known-devices screen, over the files the app saved. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class PhoneAlbumTest {

    static File local(String name) {
        // The path inside the app's media folder, the same folder downloads are saved to.
        return new File(AppUtils.getMediaDirPath(AppStart.app()), name);
    }

    // Each name gets three bytes; its parent folder is created first, and an existing file is
    // overwritten.
    static void save(String... names) throws IOException {
        for (String name : names) {
            local(name).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(local(name))) {
                out.write(new byte[] {1, 2, 3});
            }
        }
    }

    static GridView grid(AlbumActivity album) {
        AppStart.waitFor(() -> album.findViewById(R.id.gallary_imagine_gridview) != null, 5000);
        // The grid used for cells is the content view inside the RefreshGridView, not the wrapper
        // itself.
        return ((RefreshGridView) album.findViewById(R.id.gallary_imagine_gridview)).getContentView();
    }

    /** The grid position of the n-th file cell (the grid also holds date headers and fillers). */
    static int cell(GridView grid, int n) {
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            // "n-- == 0" compares before decrementing, so n counts down over file cells only. With
            // [header, A, B] and n = 1: A sees 1 and leaves n = 0, then B matches and position 2
            // is returned. When nothing matches, the error message shows n after all those
            // decrements.
            if (grid.getAdapter().getItem(p) instanceof AlbumItem && n-- == 0) {
                return p;
            }
        }
        throw new AssertionError("no cell " + n);
    }

    // The long press goes straight to StickyGridHeadersGridView.onItemLongClick at the file's grid
    // position, so the grid must be of that type.
    static void longPress(GridView grid, int n) {
        ((StickyGridHeadersGridView) grid).onItemLongClick(grid, null, cell(grid, n), 0);
    }

    /** Picks the row holding the given text in the list dialog on screen. */
    static void choose(String text) {
        // Only an exact match of an item's text counts; the first match is clicked, and no match
        // ends the test with an AssertionError.
        ListDialog dialog = (ListDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ListDialog.ListDialogItem) list.getAdapter().getItem(i)).text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    static String toast() {
        // Waits up to 2 s for a toast but then reads it anyway; its text comes from the "toast_tv"
        // view in the app's own toast layout.
        AppStart.waitFor(() -> ShadowToast.getLatestToast() != null, 2000);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    private AlbumActivity album;

    @After
    public void tearDown() {
        AppStart.tearDown();
        // The throttled-click listener's static last click time is reset so it does not carry into
        // the next test.
        OnThrottledClickListener.lastClickTime = 0;
    }

    private GridView openPhoneAlbum(int files) {
        OnboardActivity start = AppStart.start();
        start.findViewById(R.id.offline_album).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        GridView grid = grid(album);
        // The store must hold exactly the expected number of files, while the adapter may hold
        // more because it also has date headers and fillers.
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == files
                && grid.getAdapter() != null && grid.getAdapter().getCount() >= files, 10000));
        return grid;
    }

    /** The phone album lists the saved photos and videos under their dates, skipping other files. */
    @Test
    public void showsTheSavedFilesUnderTheirDates() throws IOException {
        // Four files are saved, but only three are expected: "notes.txt" is not listed.
        save("20240102101500.jpg", "20240102101600.MP4", "20240103090000.jpg", "notes.txt");
        GridView grid = openPhoneAlbum(3);
        // A local name maps back to the uri form, so "20240102101500.jpg" is listed as
        // "20240102-image-10150000".
        assertEquals("20240102-image-10150000", ((AlbumItem) grid.getAdapter().getItem(cell(grid, 0))).getItem().uri);
        assertEquals("20240103-image-09000000", ((AlbumItem) grid.getAdapter().getItem(cell(grid, 2))).getItem().uri);
        // More than three adapter items means header or filler cells sit beside the three files.
        assertTrue(grid.getAdapter().getCount() > 3);
    }

    /** The categories tab counts photos and videos; a row opens the grid of that type. */
    @Test
    public void categoriesCountEachTypeAndOpenItsGrid() throws IOException {
        save("20240102101500.jpg", "20240102101600.MP4", "20240103090000.jpg");
        openPhoneAlbum(3);
        // The "top_file" button switches to the categories tab, whose list holds one row per type.
        album.findViewById(R.id.top_file).performClick();
        ListView[] rows = new ListView[1];
        assertTrue(AppStart.waitFor(() -> album.findViewById(R.id.category_refresh_listview) != null
                && (rows[0] = ((RefreshListView) album.findViewById(R.id.category_refresh_listview)).getContentView())
                .getAdapter().getCount() == 2, 10000));
        AlbumItemGroup video = (AlbumItemGroup) rows[0].getAdapter().getItem(1);
        assertEquals("video", video.title);
        // A group's count is read from its thumbnailPath: one video, and two photos in row 0.
        assertEquals("1", video.thumbnailPath);
        assertEquals("2", ((AlbumItemGroup) rows[0].getAdapter().getItem(0)).thumbnailPath);

        // Tapping the video row opens the "CG" fragment, and the store narrows to that type's
        // single file.
        rows[0].performItemClick(null, 1, 1);
        assertTrue(AppStart.waitFor(() -> album.getFragmentManager().findFragmentByTag("CG") != null
                && album.getAlbumController().getDownloadStore().getMediaList().size() == 1, 10000));
        MediaInfo only = album.getAlbumController().getDownloadStore().getMediaAt(0);
        assertEquals("20240102-video-10160000", only.uri);
        assertEquals(album.getString(R.string.type_gallary_video_cn),
                ((TextView) album.findViewById(R.id.category_grid_name)).getText().toString());
    }

    /** Edit mode, delete, the dialog asks; cancelling keeps the files, confirming deletes them. */
    @Test
    public void deletesTheSelectedFilesAfterAsking() throws IOException {
        save("20240102101500.jpg", "20240102101600.MP4", "20240103090000.jpg");
        GridView grid = openPhoneAlbum(3);
        longPress(grid, 0);
        // File 0 is selected by the long press and file 1 by the tap, so the delete covers two of
        // the three files.
        grid.performItemClick(null, cell(grid, 1), 0);
        album.findViewById(R.id.edit_btn_delete).performClick();
        choose(album.getString(R.string.file_management_select_cancel));
        assertTrue(local("20240102101500.jpg").exists());

        album.findViewById(R.id.edit_btn_delete).performClick();
        // With no locked file, the simple delete option is used, formatted with the count of 2.
        choose(String.format(album.getString(R.string.delete_option_simple), 2));
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == 1, 10000));
        assertFalse(local("20240102101500.jpg").exists());
        assertFalse(local("20240102101600.MP4").exists());
        assertTrue(local("20240103090000.jpg").exists());
        // The delete_sure toast confirms the deletion.
        assertEquals(album.getString(R.string.delete_sure), toast());
    }

    /** A tap on the n-th cell opens the viewer there. */
    private AlbumPageActivity openViewer(GridView grid, int n) {
        grid.performItemClick(null, cell(grid, n), 0);
        Intent intent = shadowOf(album).getNextStartedActivity();
        // "img_position" carries the file index n, not the grid position, which would count header
        // cells too.
        assertEquals(n, intent.getIntExtra("img_position", -1));
        AlbumPageActivity viewer = Robolectric.buildActivity(AlbumPageActivity.class, intent).setup().get();
        // The viewer's pager may take up to 5 s to appear; the result is not checked here.
        AppStart.waitFor(() -> viewer.findViewById(R.id.img_viewpager) != null, 5000);
        return viewer;
    }

    /** The viewer pages through the files from the one tapped; the info panel shows its details. */
    @Test
    public void viewerShowsTheTappedFileAndItsInfo() throws IOException {
        save("20240102101500.jpg", "20240102101600.MP4", "20240103090000.jpg");
        AlbumPageActivity viewer = openViewer(openPhoneAlbum(3), 2);
        TPViewPager pager = (TPViewPager) viewer.findViewById(R.id.img_viewpager);
        // The pager holds one page per file, three here, and starts on the tapped file, index 2.
        assertTrue(AppStart.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 10000));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("20240103-image-09000000", viewer.ensureDialog().uri);

        viewer.findViewById(R.id.albums_navigation_item_info).performClick();
        // Opening the info panel turns the viewer's selection mode on.
        assertTrue(viewer.isSelectionMode());
        TextView name = (TextView) viewer.findViewById(R.id.albums_name_textvu);
        assertTrue(AppStart.waitFor(() -> viewer.ensureDialog().getDisplayName().equals(name.getText().toString()), 5000));
    }

    /** On a phone-album video, the capture button saves the frame into the phone album. */
    @Test
    public void captureSavesTheVideoFrameIntoThePhoneAlbum() throws IOException {
        save("20240102101500.jpg", "20240102101600.MP4");
        // The metadata retriever is given a 16 x 9 frame at time 0 for this video's path, so a
        // capture has a frame to save.
        ShadowMediaMetadataRetriever.addFrame(local("20240102101600.MP4").getPath(), 0,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        AlbumPageActivity viewer = openViewer(openPhoneAlbum(2), 1);
        View[] play = new View[1];
        assertTrue(AppStart.waitFor(() -> (play[0] = shownPlayButton(viewer)) != null, 10000));
        play[0].performClick();
        assertTrue(AppStart.waitFor(() -> viewer.getFragmentManager().findFragmentByTag(AlbumPageVideoFragment.TAG) != null
                && viewer.getFragmentManager().findFragmentByTag(AlbumPageVideoFragment.TAG).isVisible(), 5000));
        viewer.findViewById(R.id.edit_top_btn_capture).performClick();
        // The captured frame is saved under the video's base name with ".jpg".
        assertTrue(AppStart.waitFor(() -> local("20240102101600.jpg").exists(), 5000));
    }

    // Only the pages the pager has attached are searched. The first play view that is visible and
    // has a click listener is returned, or null; callers poll it with waitFor.
    static View shownPlayButton(AlbumPageActivity viewer) {
        ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.img_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.screen_nail_video_player_imgvu);
            if (play != null && play.getVisibility() == View.VISIBLE && play.hasOnClickListeners()) {
                return play;
            }
        }
        return null;
    }
}
