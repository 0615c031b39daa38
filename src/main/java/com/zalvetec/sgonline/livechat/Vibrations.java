package com.zalvetec.sgonline.livechat;

import android.os.VibrationEffect;

/** Vibration patterns for the ringer (API 26 and up; CallController vibrates the older way before that). */
public final class Vibrations {
    private Vibrations() {
    }

    /** Plays the timings (off, on, off, ...) and repeats them from the start until cancelled. */
    public static VibrationEffect waveform(long[] timings) {
        return VibrationEffect.createWaveform(timings, 0);
    }
}
