/*
 * Plays one short beep for any named debug sound, through a single shared instance, and only while
 * the config's debug flag is on. The sound name is only logged, so every name gives the same 150
 * ms tone at full notification volume.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Debug sounds: a short tone for each named sound, when the config's debug is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        TSLog.logger.debug("Debug sound: " + sound);
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
