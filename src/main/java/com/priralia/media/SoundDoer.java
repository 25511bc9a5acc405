/*
 * Plays short named sound effects through a SoundPool on the music stream, and reads or sets that
 * stream's volume. The constructor fetches the AudioManager and then starts a background thread
 * that loads each raw resource into the pool and stores its sample id under a name. playSound
 * looks a name up in that map and plays the sample at a slightly random rate. A name the loader
 * has not yet stored is ignored.
 */
package com.priralia.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.priralia.lorocam_sdk22.MainActivity;
import com.priralia.lorocam_sdk22.R;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SoundDoer {

    private MainActivity mainActivity;
    private Random rand;
    /** Filled by the loader thread while playSound reads it on the UI thread. */
    private Map<String, Integer> sounds = new ConcurrentHashMap<>();
    /**
     * Up to 10 sounds play at once, on the music stream, whose volume the methods below read and
     * set.
     */
    private SoundPool sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

    public SoundDoer(MainActivity activity) {
        mainActivity = activity;
        rand = new Random();
        audiomgr = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        loadSounds();
    }

    /**
     * Scales a 0 to 100 value onto the stream's own range with integer division: with a maximum of
     * 15, 50 gives 750 / 100 = 7. Flag 0 asks for no volume UI.
     */
    public void setVolume(int volume100) {
        int maxstreamvol = audiomgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int spotVolume = (volume100 * maxstreamvol) / 100;
        audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, spotVolume, 0);
    }

    public int getSysVolume() {
        return audiomgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Takes raw stream units, the same scale getSysVolume returns, so a volume read earlier can be
     * restored unchanged.
     */
    public void setSysVolume(int sysVolume) {
        audiomgr.setStreamVolume(AudioManager.STREAM_MUSIC, sysVolume, 0);
    }

    /**
     * Checking containsKey first keeps get from returning null, which would fail when unboxed to
     * the int parameter of play.
     */
    public void playSound(String soundName) {
        if (sounds.containsKey(soundName)) play(sounds.get(soundName));
    }

    private void play(int soundId) {
        float speed;
        float lowBound = 0.9f;
        float highBound = 1.1f;
        // Picks a rate evenly in [0.9, 1.1): a nextFloat of 0.5 gives 0.5 * 0.2 + 0.9 = 1.0, the
        // normal speed.
        speed = rand.nextFloat() * (highBound - lowBound) + lowBound;
        sp.play(soundId, 1f, 1f, 0, 0, speed);   // left, right, priority, loop, rate

    }


    /**
     * Assigned in the constructor before loadSounds runs; the volume methods depend on it.
     */
    AudioManager audiomgr;

    private void loadSounds() {

        // Loads run off the constructing thread, and each name is put into the map only after its
        // load call returns an id.
        Thread t = new Thread() {
            @Override
            public void run() {
                sounds.put("applause", sp.load(mainActivity, R.raw.applause, 1));
                sounds.put("chicken", sp.load(mainActivity, R.raw.chicken, 1));
                sounds.put("creature_growl", sp.load(mainActivity, R.raw.creature_growl, 1));
                sounds.put("crowd_laughing", sp.load(mainActivity, R.raw.crowd_laughing, 1));
                sounds.put("dog", sp.load(mainActivity, R.raw.dog, 1));
                sounds.put("droid", sp.load(mainActivity, R.raw.droid, 1));
                sounds.put("glass_break", sp.load(mainActivity, R.raw.glass_break, 1));
                sounds.put("gong", sp.load(mainActivity, R.raw.gong, 1));
                sounds.put("horn", sp.load(mainActivity, R.raw.horn, 1));
                sounds.put("junk_crash", sp.load(mainActivity, R.raw.junk_crash, 1));
                sounds.put("knocking", sp.load(mainActivity, R.raw.knocking, 1));
                sounds.put("laugh", sp.load(mainActivity, R.raw.laugh, 1));
                sounds.put("ooooh", sp.load(mainActivity, R.raw.ooooh, 1));
                sounds.put("scissors", sp.load(mainActivity, R.raw.scissors, 1));
                sounds.put("scream", sp.load(mainActivity, R.raw.scream, 1));
                sounds.put("shoot", sp.load(mainActivity, R.raw.shoot, 1));
                sounds.put("soda_kicked", sp.load(mainActivity, R.raw.soda_kicked, 1));
                sounds.put("spanner", sp.load(mainActivity, R.raw.spanner, 1));
                sounds.put("toilet_flush", sp.load(mainActivity, R.raw.toilet_flush, 1));
                sounds.put("walkie", sp.load(mainActivity, R.raw.walkie, 1));
                sounds.put("witch", sp.load(mainActivity, R.raw.witch, 1));
                sounds.put("yaw", sp.load(mainActivity, R.raw.yaw, 1));
                sounds.put("lorocam", sp.load(mainActivity, R.raw.lorocam, 1));

            }
        };

        t.start();
    }
}
