/*
 * Drives MainActivity's buttons, seek bars and lifecycle under Robolectric and checks the camera,
 * recorder and files that result. Each test starts from @Before: cameras are declared, 1280x720 is
 * stored as the back size and 640x480 as the front size, and the preview surface is handed over.
 * Device reads the screen's CameraDoer, camera and recorder by reflection. Device.film puts a real
 * clip where the recorder writes, and Device.waitForLogo blocks until the background logo step is
 * over. Tests that stop a recording end with that wait.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.priralia.media.CameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;

/** The camera screen's jobs, from MainActivity's buttons and seek bars. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startCamera() throws Exception {
        Device.prepare("1280x720", "640x480");
        controller = Device.startCamera();
        main = controller.get();
    }

    @Test
    public void previewOpensTheBackCameraWithTheSizeOfTheVideosAspectRatio() {
        // The back list offers 1920x1080 and 1280x720 at 16:9, and the larger of the two is
        // chosen.
        Camera camera = Device.openCamera(main);
        ShadowCamera shadow = Shadow.extract(camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadow.isPreviewing());
        assertEquals(90, shadow.getDisplayOrientation());
        assertEquals("1920x1080", Device.sizeName(camera.getParameters().getPreviewSize()));
    }

    @Test
    public void recordingGetsTheLogoAppended() throws Exception {
        ImageView capture = main.findViewById(R.id.bCapture);
        SeekBar zoom = main.findViewById(R.id.sbZoom);
        // Zoom and torch are set before recording so the checks afterwards can show that both were
        // reset, to 0 and to off.
        zoom.setProgress(50);
        main.findViewById(R.id.bFlash).performClick();
        capture.performClick();

        String video = CameraHelper.getLastVideoPath();
        assertEquals(main.getAppPath(), new File(video).getParent() + "/");
        // The name is VID_, then an eight-digit date and a six-digit time.
        assertTrue(new File(video).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(R.drawable.stop, shadowOf(capture.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recLed).getVisibility());
        // While recording, the screen is held in portrait and the recorder writes 1280 wide, the
        // stored back size.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        ShadowMediaRecorder recorder = Shadow.extract(Device.recorder(main));
        assertEquals(video, recorder.getOutputPath());
        assertEquals(1280, recorder.getVideoWidth());

        // Writes a one-second 1280x720 clip with sound at the recorder's path, so the logo step
        // has a real file to work on.
        Device.film(video, 1280, 720);
        capture.performClick();

        assertEquals(R.drawable.rec, shadowOf(capture.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.recLed).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
        // The preview is running again once recording stops.
        assertTrue(((ShadowCamera) Shadow.extract(Device.openCamera(main))).isPreviewing());
        Device.waitForLogo(main, video);
        assertEquals(0, zoom.getProgress());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        // Width, height and duration: the one-second clip now lasts two seconds, which shows the
        // logo was appended.
        assertEquals("1280,720,2.0", Device.probe(video).substring(0, 12));
    }

    @Test
    public void recordingIsKeptWholeWhenTheLogoStepFails() throws Exception {
        // The app's copy of ffmpeg is gone, so every ffmpeg step fails.
        assertTrue(new File(main.getDir("bin", 0), "ffmpeg").delete());
        main.onCaptureClick(null);
        String video = CameraHelper.getLastVideoPath();
        // Device.film runs the ffmpeg found on the test machine's path, not the deleted copy, so
        // filming still works.
        Device.film(video, 1280, 720);
        // Threads alive before the stop; any thread that appears after it is taken to be the logo
        // step.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        main.onCaptureClick(null);
        // Each new thread gets ten seconds to end; one still alive means the failing step never
        // finished.
        for (Thread merge : Thread.getAllStackTraces().keySet()) {
            if (running.contains(merge)) continue;
            merge.join(10000);
            assertFalse("the logo step hangs", merge.isAlive());
        }
        // The clip still lasts one second at 1280x720, so a failed step leaves the recording as it
        // was filmed.
        assertEquals("1280,720,1.0", Device.probe(video).substring(0, 12));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordingDoesNotStartWithoutTheMicrophoneOrStorage() {
        // The screen came up while another app held the microphone.
        main.onCaptureClick(null);
        assertFalse(Device.cameraDoer(main).isRecording());

        // With the microphone free but storage unmounted, recording must still not start.
        BusyMicrophone.busy = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main.onCaptureClick(null);
        assertFalse(Device.cameraDoer(main).isRecording());
    }

    @Test
    public void flashTogglesTheTorchOnlyWhereTheDeviceHasOne() {
        View flash = main.findViewById(R.id.bFlash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        // A running animation on the button goes with the torch being on, and it is cleared when
        // the torch goes off.
        assertNotNull(flash.getAnimation());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertNull(flash.getAnimation());

        // Once the device reports no flash feature, a click leaves the mode off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void switchCameraOpensTheFrontCameraButNotWhileRecordingNorSettingsOrGallery()
            throws Exception {
        Camera back = Device.openCamera(main);
        main.onCameraSwitchClick(null);
        // The back camera is released and id 1 is opened with a 640x480 preview, the largest 4:3
        // size in the front list, matching the 640x480 front video.
        assertTrue(((ShadowCamera) Shadow.extract(back)).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("640x480", Device.sizeName(Device.openCamera(main).getParameters().getPreviewSize()));

        // The screen goes back to camera 0 and starts recording. From here the switch, settings
        // and gallery clicks must do nothing: the last opened id stays 0 and no activity is
        // started.
        main.onCameraSwitchClick(null);
        main.onCaptureClick(null);
        main.onCameraSwitchClick(null);
        main.settingsClick(null);
        main.onGalleryClick(null);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNull(shadowOf(main).getNextStartedActivity());
        Device.film(CameraHelper.getLastVideoPath(), 1280, 720);
        main.onCaptureClick(null);
        Device.waitForLogo(main, CameraHelper.getLastVideoPath());
    }

    @Test
    public void zoomSetsThePercentOfTheMaximumWhenLetGo() {
        SeekBar zoom = main.findViewById(R.id.sbZoom);
        zoom.setProgress(50);
        assertEquals(0, Device.openCamera(main).getParameters().getZoom());
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        // The value only applies when the bar is let go: 50 percent of the declared max-zoom of 30
        // gives 15.
        assertEquals(15, Device.openCamera(main).getParameters().getZoom());
    }

    @Test
    @Config(shadows = LevelMicrophone.class)
    public void soundMeterReadsTheMicrophoneBeforeDuringAndAfterARecording() throws Exception {
        // LevelMicrophone answers only while a recorder records, so a meter that reaches each
        // level shows that a recorder is recording before, during and after the video.
        meterShows(1000);
        main.onCaptureClick(null);
        meterShows(2000);
        Device.film(CameraHelper.getLastVideoPath(), 1280, 720);
        main.onCaptureClick(null);
        meterShows(3000);
        Device.waitForLogo(main, CameraHelper.getLastVideoPath());
    }

    @Test
    public void pauseStopsTheRecordingAndReleasesTheCamera() throws Exception {
        main.onCaptureClick(null);
        String video = CameraHelper.getLastVideoPath();
        Device.film(video, 1280, 720);
        controller.pause();

        // Pausing stops the recording and releases the camera, and the two-second probe shows the
        // logo is still appended.
        assertFalse(Device.cameraDoer(main).isRecording());
        assertTrue(((ShadowCamera) Shadow.extract(Device.openCamera(main))).isReleased());
        Device.waitForLogo(main, video);
        assertEquals("1280,720,2.0", Device.probe(video).substring(0, 12));
    }

    private void meterShows(final int level) throws Exception {
        // The level is static, so the shadow reads it on whatever thread polls it; Device.waitFor
        // idles the main looper until the bar shows it, for up to ten seconds.
        LevelMicrophone.level = level;
        final ProgressBar meter = main.findViewById(R.id.pbSoundMeter);
        Device.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meter.getProgress() == level;
            }
        });
    }

    private String flashMode() {
        return Device.openCamera(main).getParameters().getFlashMode();
    }

    /** A microphone that hears a set level while its recorder records. */
    @Implements(MediaRecorder.class)
    public static class LevelMicrophone extends ShadowMediaRecorder {
        static int level;

        @Implementation
        protected int getMaxAmplitude() {
            // Any meter read from a recorder that is not recording throws, which makes the test
            // fail.
            if (getState() != STATE_RECORDING) throw new IllegalStateException();
            return level;
        }
    }

    /** A microphone that another app holds: no recorder can be prepared, so none can start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        static boolean busy = true;

        @Implementation
        protected void prepare() {
            if (busy) throw new IllegalStateException("microphone busy");
            super.prepare();
        }

        @Implementation
        protected void start() {
            // A start after a failed prepare throws, so a recorder whose prepare failed cannot
            // record.
            if (getState() != STATE_PREPARED) throw new IllegalStateException();
            super.start();
        }
    }
}
