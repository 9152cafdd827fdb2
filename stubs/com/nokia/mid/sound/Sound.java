// Stand-in for the phone's speaker (Nokia's Sound API): it keeps what it is told and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public int type;
    public int gain;
    public int loop;
    public boolean playing;

    /**
     * Arguments ignored, unlike Nokia's tone-making constructor.
     */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
