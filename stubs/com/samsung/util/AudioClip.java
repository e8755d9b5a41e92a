// Stand-in for com.samsung.util.AudioClip, a handset vendor's sound API that no registry serves.
// It keeps the clip's state (playing, paused, stopped) and plays nothing.
package com.samsung.util;

public class AudioClip {
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;

    public final int type;
    public final int length;
    public int state = STOPPED;
    public int loops;
    public int volume;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.type = type;
        this.length = length;
    }

    public void play(int loops, int volume) {
        this.loops = loops;
        this.volume = volume;
        state = PLAYING;
    }

    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
        }
    }

    public void resume() {
        if (state == PAUSED) {
            state = PLAYING;
        }
    }

    public void stop() {
        state = STOPPED;
    }
}
