// Stand-in for the Nokia sound device, which no registry serves: it keeps its state and tells its
// listener, and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
