package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, which no registry serves, in place of the phone's speaker: it
 * plays nothing and always reports the stopped state.
 */
public class Sound {

    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
