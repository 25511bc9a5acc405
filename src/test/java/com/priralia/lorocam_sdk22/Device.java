package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;

import com.priralia.media.CameraDoer;
import com.priralia.media.VideoMerger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Plays the phone where Robolectric does not: cameras and their sizes, the flash feature, a
 * camcorder profile, mounted storage and the preview surface.
 */
public final class Device {

    /** A back camera (id 0) and a front one (id 1) with their sizes, smallest first. */
    public static void declareCameras() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "640x480,1280x720,1280x960,1920x1080");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "320x240,640x480,1280x720");
    }

    static void addCamera(int id, int facing, String sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera.Parameters parameters = Camera.open(id).getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("max-zoom", "30");
    }

    /** Cameras, flash, camcorder profile, storage and stored video sizes, as after a first boot. */
    public static void prepare(String backSize, String frontSize) throws Exception {
        declareCameras();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
                .createProfile(10, 2, 2, 3000000, 30, 640, 480, 3, 96000, 44100, 1, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lp_video_size_back", backSize)
                .putString("lp_video_size_front", frontSize).commit();
        VideoMerger.installBin(app);
        waitForBin();
    }

    /** Waits for the app's copy of the ffmpeg binary to be executable. */
    public static void waitForBin() throws Exception {
        final File bin = new File(RuntimeEnvironment.getApplication().getDir("bin", 0), "ffmpeg");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bin.canExecute();
            }
        });
    }

    /** Starts MainActivity and hands its preview surface to the camera, as the screen would. */
    public static ActivityController<MainActivity> startCamera() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        TextureView preview = controller.get().findViewById(R.id.surface_view);
        preview.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        return controller;
    }

    /** The camera screen's CameraDoer. */
    public static CameraDoer cameraDoer(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "cam");
    }

    /** The camera that the camera screen has open now. */
    public static Camera openCamera(MainActivity activity) {
        return ReflectionHelpers.getField(cameraDoer(activity), "mCamera");
    }

    /** The camera screen's MediaRecorder now: the microphone's or the video's. */
    public static MediaRecorder recorder(MainActivity activity) {
        return ReflectionHelpers.getField(cameraDoer(activity), "mMediaRecorder");
    }

    /** Writes a short real video at the path, as the camera would while recording. */
    public static void film(String path, int width, int height) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=s=" + width + "x" + height + ":r=30:d=1", "-f", "lavfi", "-i",
                "sine=r=48000:d=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", path);
    }

    /** Width, height and duration of a video: "640,480,2.000000". */
    public static String probe(String path) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0:s=,", path)
                .replaceAll("\\s+", ",").replaceAll(",$", "");
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        Scanner scanner = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next() : "";
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Waits for the logo step of the recording at videoPath to end. */
    public static void waitForLogo(final MainActivity activity, final String videoPath) throws Exception {
        final File resampled = activity.getDir("videoLogosResampled", 0);
        final File tmp = new File(new File(videoPath).getParent(), "merge_tmp");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return resampled.list().length > 0 && tmp.list().length == 0
                        && new File(videoPath).exists();
            }
        });
    }

    /** Nothing takes the market URL; a browser takes the https one. */
    public static void onlyBrowserOpens(String httpsUrl) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl)), browser);
    }

    /** "WxH", as Settings stores a video size. */
    public static String sizeName(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    /** The address of the activity started last. */
    public static Uri nextStartedUri() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
