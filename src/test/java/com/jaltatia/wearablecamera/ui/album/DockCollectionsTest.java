/*
 * Tests the dock's backup collections in one run. Two collection folders are created on the dock,
 * and the wizard is opened in dock mode. Its two hint pages are passed, and
 * CameraAlbumTest.connect then joins the dock and reaches home. The home list must show both
 * collections. A tap opens the album grid of one, and a long press on the other deletes it after a
 * confirmation dialog.
 */
package com.jaltatia.wearablecamera.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.onboard.WizardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;


/** The dock's backup collections on its home screen: list, open one into the grid, delete one. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class DockCollectionsTest {

    private DeviceHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        AppStart.tearDown();
    }

    @Test
    public void listsOpensAndDeletesBackupCollections() throws Exception {
        // collection names are base64 ("Phone1", "Phone2"), one folder each on the dock
        File dir = Files.createTempDirectory("dock").toFile();
        // The first folder gets one video and the second two, so the list expects two rows and the
        // second collection's grid expects two files.
        new File(dir, "UGhvbmUx").mkdirs();
        new File(dir, "UGhvbmUy").mkdirs();
        CameraAlbumTest.write(new File(dir, "UGhvbmUx/20240102-video-10160000.MP4"));
        CameraAlbumTest.write(new File(dir, "UGhvbmUy/20240105-video-08000000.MP4"));
        CameraAlbumTest.write(new File(dir, "UGhvbmUy/20240105-video-08100000.MP4"));
        host = DeviceHost.start(DeviceHost.Kind.DOCK, dir);
        OnboardActivity onboard = AppStart.start();
        AppStart.runFor(3500);
        // the user says it is a dock: the pages to switch it and its Wi-Fi on, then the scan
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(onboard, WizardActivity.class)
                .putExtra("key_action", "wizard_1").putExtra("key_is_camera", false)).setup().get();
        wizard.findViewById(R.id.hint_next_btn).performClick();
        AppStart.runFor(1000);
        wizard.findViewById(R.id.hint_next_btn).performClick();
        AppStart.runFor(1000);
        // The intent recorded by the hint pages is taken off the queue here. connect peeks the
        // wizard's next started activity and requires it to be MainActivity, so a left-over intent
        // would fail that check.
        shadowOf(wizard).getNextStartedActivity();
        MainActivity home = CameraAlbumTest.connect(host, wizard).get();

        ListView[] list = new ListView[1];
        // The home screen's collection list must hold two rows, one per folder, within 20 s.
        assertTrue(AppStart.waitFor(() -> (list[0] = (ListView) home.findViewById(R.id.collection_list)) != null
                && list[0].getAdapter().getCount() == 2, 20000));
        // Row 1's view is built straight from the adapter, so its text is checked without waiting
        // for the list to lay itself out.
        TextView row = (TextView) list[0].getAdapter().getView(1, null, list[0]).findViewById(R.id.item_collection_name);
        assertTrue(row.getText().toString(), row.getText().toString().contains("Phone2"));

        // a tap opens the album grid of that collection
        list[0].performItemClick(null, 1, 1);
        // Tapping row 1 must start AlbumActivity, whose grid shows the two files in that
        // collection.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, open).setup().get();
        GridView grid = PhoneAlbumTest.grid(album);
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == 2
                && grid.getAdapter().getCount() >= 2, 20000));
        // The album is finished before the list is used again.
        album.finish();

        // a long press asks; cancel keeps it, confirm deletes the collection on the dock
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, 0, 0);
        // The long press is sent straight to the list's listener for row 0, which shows an
        // AlertDialog asking first.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the collection, so its file is still on the dock.
        ask.getNegativeButton().performClick();
        assertTrue(new File(dir, "UGhvbmUx/20240102-video-10160000.MP4").exists());
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        // Confirming removes row 0's folder on the dock and shrinks the list to one row, while the
        // other folder's files stay.
        assertTrue(AppStart.waitFor(() -> list[0].getAdapter().getCount() == 1, 20000));
        assertFalse(new File(dir, "UGhvbmUx/20240102-video-10160000.MP4").exists());
        assertTrue(new File(dir, "UGhvbmUy/20240105-video-08000000.MP4").exists());
    }
}
