/*
 * Runs the gallery end to end under Robolectric. A camera screen starts on prepared hardware, and
 * its video folder gets two videos with set modification times, a merge_tmp folder and a thumbnail
 * with no video. GalleryActivity is then built from the intent that the gallery button starts. The
 * test checks the grid's count, that the orphan thumbnail is removed, and the intent sent for a
 * tapped cell.
 */
package com.priralia.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.priralia.lorocam_sdk22.Device;
import com.priralia.lorocam_sdk22.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The gallery button: one thumbnail per video, stale thumbnails removed, a tap plays the video. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void listsTheVideosNewestFirstAndPlaysTheTappedOne() throws Exception {
        Device.prepare("640x480", "640x480");
        MainActivity main = Device.startCamera().get();
        File dir = new File(main.getAppPath());
        // The older video gets the smaller time (1000000 ms against 2000000 ms), so with newest
        // first it sits at position 1, the cell tapped below.
        File older = video(dir, "VID_20260101_100000.mp4", 1000000L);
        video(dir, "VID_20260102_100000.mp4", 2000000L);
        // A folder inside the video folder; the count of 2 below shows that folders are not
        // listed.
        new File(dir, "merge_tmp").mkdirs();
        File stale = new File(dir, "_thumb/VID_gone.mp4.png");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        main.onGalleryClick(null);
        Intent open = shadowOf(main).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();

        assertFalse(stale.exists());
        GridView grid = (GridView) shadowOf(gallery).getContentView();
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(Uri.fromFile(older), play.getData());
    }

    /**
     * Creates an empty file and sets its time; only lastModified decides the order, so the file
     * needs no content.
     */
    private static File video(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }
}
