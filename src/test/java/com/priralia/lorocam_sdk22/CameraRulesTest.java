/*
 * Checks the sizing and logo rules on hand-set camera data rather than through a whole recording.
 * Size choice is tested directly on CameraHelper. The logo test starts MainActivity, reads its
 * logo file through reflection and compares it byte for byte with the raw resource expected for
 * each camera.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.priralia.media.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the preview, the resolution lists and the logo step rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void optimalPreviewSizeIsTheLargestOfTheVideosAspectRatioElseTheSmallest() {
        Camera camera = Camera.open();
        List<Camera.Size> previews = Arrays.asList(camera.new Size(640, 360),
                camera.new Size(1920, 1080), camera.new Size(1280, 720), camera.new Size(640, 480));

        // Of the four previews, 640x360, 1920x1080 and 1280x720 share the 16:9 ratio of 1280x720,
        // and 1920x1080 is the largest of them.
        Camera.Size wide = CameraHelper.getOptimalPreviewSize(previews, camera.new Size(1280, 720));
        assertEquals(1920, wide.width);
        // No preview is square like 720x720, so the choice falls to the smallest by area, 640x360
        // rather than 640x480.
        Camera.Size square = CameraHelper.getOptimalPreviewSize(previews, camera.new Size(720, 720));
        assertEquals(640, square.width);
        assertEquals(360, square.height);
    }

    @Test
    public void cameraSizesComeLargestFirstFromVideoSizesElsePreviewSizes() {
        Device.declareCameras();
        assertEquals(Arrays.asList("1920x1080", "1280x960", "1280x720", "640x480"),
                names(CameraHelper.getBackCameraSizes()));

        // With video sizes set, the front list includes 1920x1080, which its preview list lacks,
        // so those values are used instead of the preview sizes.
        Camera.open(1).getParameters().set("video-size-values", "1920x1080,1280x720,640x480");
        assertEquals(Arrays.asList("1920x1080", "1280x720", "640x480"),
                names(CameraHelper.getFrontCameraSizes()));
    }

    @Test
    public void logoClipFollowsCameraRotationAndAspectRatio() throws Exception {
        Device.prepare("1280x720", "640x480");
        MainActivity main = Device.startCamera().get();
        assertLogo(main, "logo90_16_9.mp4", R.raw.logo90);

        main.onCameraSwitchClick(null);
        // After the switch the front camera records 640x480; the file name is logo90.mp4 and its
        // bytes must match the logo270 resource.
        assertLogo(main, "logo90.mp4", R.raw.logo270);
    }

    private static void assertLogo(MainActivity main, String name, int res) throws Exception {
        File logo = new File((String) ReflectionHelpers.callInstanceMethod(main, "getLogoPath"));
        assertEquals(name, logo.getName());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        InputStream in = main.getResources().openRawResource(res);
        byte[] buffer = new byte[4096];
        // Copies the raw resource through a 4 KB buffer until read returns -1.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) expected.write(buffer, 0, n);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(logo.toPath()));
    }

    private static List<String> names(List<Camera.Size> sizes) {
        List<String> names = new ArrayList<>();
        for (Camera.Size size : sizes) names.add(Device.sizeName(size));
        return names;
    }
}
