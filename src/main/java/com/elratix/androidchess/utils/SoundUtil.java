/*
 * Plays short game sound effects through one SoundPool that is filled when the singleton is
 * created. The constructor loads each raw clip and stores the pool's sample id under the key
 * ordinal+1, then reads the saved volume level from PreferenceUtil (default 2). playSound maps a
 * Sound to that key and plays it at a loudness derived from the level. The instance is built when
 * the class is loaded, so MyApplication.getAppContext() must already work by the first use.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

import java.util.HashMap;

public class SoundUtil {

    private static SoundUtil ourInstance = new SoundUtil();

    public static SoundUtil getInstance() {
        return ourInstance;
    }

    public AudioManager audio;

    private void initSoundUtil() {
        try {
            // Any exception while getting the service, creating the pool or loading clips is
            // caught silently. soundMap may then be partly filled, and missing sounds later fail
            // quietly in realPlaySound.
            audio = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

            // Sets maxStreams to soundId.length, which is nine, so up to nine clips can play at
            // once.
            sdPool = new SoundPool(soundId.length, AudioManager.STREAM_MUSIC, 0);

            // The key is ordinal+1, so START maps to 1 and WIN to 9. SoundPool loads clips
            // asynchronously, so a play request made before loading finishes produces no sound.
            soundMap.put(Sound.START.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.start, 1));
            soundMap.put(Sound.CLICK.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.click, 1));
            soundMap.put(Sound.MOVE.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.move, 1));
            soundMap.put(Sound.CAPTURE.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.capture, 1));
            soundMap.put(Sound.CHECK.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.check_en, 1));
            soundMap.put(Sound.ILLEGAL.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.illegal, 1));
            soundMap.put(Sound.DRAW.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.draw, 1));
            soundMap.put(Sound.LOSS.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.loss, 1));
            soundMap.put(Sound.WIN.ordinal() + 1, sdPool.load(MyApplication.getAppContext(), R.raw.win, 1));
        } catch (Exception e) {

        }

        int volume = PreferenceUtil.getInt(MyApplication.getAppContext(), PreferenceUtil.KSettingSoundVolume, 2);
        setVolume(volume);
    }

    private SoundUtil() {
        initSoundUtil();
    }

    /**
     * Only the length of this array is read, to size the pool.
     */
    int[] soundId = {R.raw.start, R.raw.click, R.raw.move, R.raw.capture, R.raw.check_en, R.raw.illegal,
            R.raw.draw, R.raw.loss, R.raw.win};
    SoundPool sdPool;
    HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    MediaPlayer mp = null;

    public enum Sound {
        START,
        CLICK,
        MOVE,
        CAPTURE,
        CHECK,
        ILLEGAL,
        DRAW,
        LOSS,
        WIN
    }

    int volume = 2; // 0是静音。
    /**
     * Divisor for the attenuation formula. With steps of 20 per level, level 4 reaches zero
     * attenuation.
     */
    final int maxVolume = 80;

    public void setVolume(int v) {
        volume = v;
    }

    /**
     * Levels 4 and up play at full loudness, levels 1 to 3 are scaled, and level 0 returns before
     * anything is played.
     */
    private void realPlaySound(Sound sound) {
        if (volume == 0) {
            return;
        }

        float value;
        if (volume == 0) {
            value = 0;
        } else if (volume >= 4) {
            value = 1;
        } else {
            // Computes loudness as 1 - (80 - 20 * level) / 80. Example: level 1 gives 1 - 0.75 =
            // 0.25, level 2 gives 0.5 and level 3 gives 0.75.
            double attenuation = (maxVolume - 20 * volume) * 1.0 / maxVolume;
            value = 1 - (float) (attenuation);
        }

        try {
            int id = sound.ordinal() + 1;
            // Plays the same value on both channels at priority 0, with loop 0 (no repeat) and
            // rate 1 (normal speed). If the key is missing, get returns null, unboxing it throws,
            // and the catch skips the sound.
            sdPool.play(soundMap.get(id), value, value, 0, 0, 1);
        } catch (Exception e) {

        }
    }

    public static void playSound(Sound sound) {
        SoundUtil.getInstance().realPlaySound(sound);
    }


}
