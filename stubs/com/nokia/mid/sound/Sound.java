// Stand-in for the Nokia UI API's Sound, which no registry serves. It makes no noise: it holds
// the sample and gain and reports its state as PC reads it (0 playing, from play until stop;
// 1 stopped; 3 before init).
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int gain;
    private int state = 3;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = 1;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        if (data != null) {
            state = 0;
        }
    }

    public void stop() {
        if (state == 0) {
            state = 1;
        }
    }

    public int getState() {
        return state;
    }
}
