/*
 * Maps each recording-rate constant to its rate in hertz, as used for AudioRecorder setup and for
 * progress counting.
 */
package com.prilaren.utility;

public enum SampleRate {
    REC_8K, REC_11K, REC_16K, REC_22K, REC_44K, REC_48K;

    public final int getSampleRate() {
        // Only REC_48K reaches the default branch, so it keeps 48000.
        int n = 48000;
        switch (this) {
            case REC_8K:
                n = 8000;
                break;
            case REC_11K:
                n = 11025;
                break;
            case REC_16K:
                n = 16000;
                break;
            case REC_22K:
                n = 22050;
                break;
            case REC_44K:
                n = 44100;
                break;
            default:
                break;
        }
        return n;
    }
}
