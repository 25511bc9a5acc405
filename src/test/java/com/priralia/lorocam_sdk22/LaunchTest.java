/*
 * Follows a first launch with no stored video sizes: the launcher activity, then Settings opened
 * with isFirstBoot, then back to MainActivity. Each step's started intent is read from the
 * application shadow and used to build the next activity. The sizes Settings stores are checked in
 * the shared preferences. A second test makes Camera.open() return null and gives the phone a
 * single front camera at id 0.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;


/** The app's start: the launcher intent on a first boot, through Settings back to the camera. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @SuppressWarnings("unchecked")
    public void firstBootStoresSizesAndReturnsToTheCameraScreen() throws Exception {
        Device.declareCameras();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent instead of being named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());

        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        // The first screen finishes itself and hands over to Settings, flagged as a first boot.
        assertTrue(first.isFinishing());

        Intent toSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), toSettings.getComponent().getClassName());
        assertTrue(toSettings.getBooleanExtra("isFirstBoot", false));
        Activity settings = Robolectric.buildActivity(Settings.class, toSettings).setup().get();
        // On a first boot Settings stores the sizes and finishes without waiting for the user.
        assertTrue(settings.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // 1280x960 is the largest 4:3 entry in the back list, and 640x480 the largest in the front
        // list.
        assertEquals("1280x960", prefs.getString("lp_video_size_back", ""));
        assertEquals("640x480", prefs.getString("lp_video_size_front", ""));

        Intent toCamera = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toCamera.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(MainActivity.class, toCamera).setup().get();
        assertFalse(camera.isFinishing());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.pbSoundMeter).getVisibility());
        // The camera screen stays up with its sound meter shown and starts nothing further.
        assertNull(shadowOf(app).getNextStartedActivity());

        // This test never calls VideoMerger.installBin itself; it waits until the app's start-up
        // has left ffmpeg executable.
        Device.waitForBin();
    }

    @Test
    @Config(shadows = NoBackCamera.class)
    public void firstBootOnAPhoneWithOnlyAFrontCamera() throws Exception {
        ShadowCamera.clearCameraInfo();
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, "320x240,640x480");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Whatever MainActivity starts is built as Settings.
        Robolectric.buildActivity(Settings.class, shadowOf(app).getNextStartedActivity()).setup();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With no back camera, the back size comes from the only camera, whose largest 4:3 size is
        // 640x480.
        assertEquals("640x480", prefs.getString("lp_video_size_back", ""));
        Device.waitForBin();
    }

    /** Camera.open() finds no back-facing camera, as on a phone that has none. */
    @Implements(Camera.class)
    public static class NoBackCamera extends ShadowCamera {
        /**
         * Shadows only the no-argument open(); the Camera.open(id) used by Device.addCamera keeps
         * working.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }
}
