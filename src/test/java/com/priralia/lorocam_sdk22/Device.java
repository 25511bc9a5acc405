package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    private static void addCamera(int id, int facing, String sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera.Parameters parameters = Camera.open(id).getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("max-zoom", "30");
    }

    /** Cameras, flash, camcorder profile, storage and stored video sizes, as after a first boot. */
    public static void prepare(String backSize, String frontSize) {
        declareCameras();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
                .createProfile(10, 2, 2, 3000000, 30, 640, 480, 3, 96000, 44100, 1, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lp_video_size_back", backSize)
                .putString("lp_video_size_front", frontSize).commit();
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

    /** The camera that the camera screen has open now. */
    public static Camera openCamera(MainActivity activity) {
        Object cam = ReflectionHelpers.getField(activity, "cam");
        return ReflectionHelpers.getField(cam, "mCamera");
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
