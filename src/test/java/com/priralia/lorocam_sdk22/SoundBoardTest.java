/*
 * Robolectric tests drive MainActivity's sound board and volume seek bar as a user would. The
 * first test waits until every sound is loaded into the activity's sound pool. It then clicks each
 * tagged button and checks that the pool played that raw resource once, at a rate near normal. It
 * also checks that an unknown tag plays nothing. The second test sets the system music volume to
 * 4, checks the seek bar's default of 60 percent, applies 20 percent, sees 4 put back on pause,
 * and finds 20 kept on a new start.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

/** The sound board's buttons and the volume seek bar, as a user touches them. */
@RunWith(RobolectricTestRunner.class)
public class SoundBoardTest {

    /**
     * Each name is both a button tag on the board and a raw resource name, and the array's length
     * is the number of loaded sounds to wait for.
     */
    private static final String[] SOUNDS = {"applause", "chicken", "creature_growl",
            "crowd_laughing", "dog", "droid", "glass_break", "gong", "horn", "junk_crash",
            "knocking", "laugh", "ooooh", "scissors", "scream", "shoot", "soda_kicked", "spanner",
            "toilet_flush", "walkie", "witch", "yaw", "lorocam"};

    @Test
    public void eachSoundButtonPlaysItsSoundAndAnUnknownTagNone() throws Exception {
        Device.prepare("640x480", "640x480");
        MainActivity main = Device.startCamera().get();
        Object sound = ReflectionHelpers.getField(main, "sound");
        final Map<?, ?> loaded = ReflectionHelpers.getField(sound, "sounds");
        // Loading runs asynchronously, so clicks made before the map holds one entry per name
        // could find no sound to play.
        Device.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.size() == SOUNDS.length;
            }
        });
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "sp"));

        View board = main.findViewById(R.id.lyMain);
        for (String name : SOUNDS) {
            board.findViewWithTag(name).performClick();
            int res = main.getResources().getIdentifier(name, "raw", main.getPackageName());
            // Exactly one playback per resource, so a click that played its sound twice would fail
            // here.
            assertEquals(name, 1, pool.getResourcePlaybacks(res).size());
            float rate = pool.getResourcePlaybacks(res).get(0).rate;
            // The rate may vary a little around 1.0 but must stay within 0.9 to 1.1.
            assertTrue(name + " at " + rate, rate >= 0.9f && rate <= 1.1f);
        }

        // Clearing the history makes the checks below see only what the unknown tag triggers.
        pool.clearPlayed();
        View unknown = new View(main);
        unknown.setTag("silence");
        main.playSound(unknown);
        for (String name : SOUNDS) {
            assertFalse(pool.wasResourcePlayed(
                    main.getResources().getIdentifier(name, "raw", main.getPackageName())));
        }
    }

    @Test
    public void volumeIsAppliedKeptAcrossStartsAndTheSystemVolumePutBackOnPause() throws Exception {
        Device.prepare("640x480", "640x480");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // Expected levels use integer division; with a maximum of 15, 60 percent gives 9 and 20
        // percent gives 3.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 4 is the user's own level that pausing must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);

        ActivityController<MainActivity> first = Device.startCamera();
        SeekBar volume = first.get().findViewById(R.id.sbVolume);
        assertEquals(60, volume.getProgress());
        assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        volume.setProgress(20);
        // The listener is called directly because the volume is expected to change only once
        // tracking stops.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(20 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        first.pause();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second start must read the 20 percent chosen before the pause, not the default 60.
        SeekBar again = Device.startCamera().get().findViewById(R.id.sbVolume);
        assertEquals(20, again.getProgress());
        assertEquals(20 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
