/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device): it keeps the tone
 * data it is given and sounds nothing, so it always reports the stopped state 1.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }

    public int getState() {
        return 1;
    }
}
