package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A peaking equalizer: stage count and, per stage, centre frequency (Hz), Q and gain (dB).
 * Stored as a marshalled parcel, so the parcel layout must not change.
 */
public class AudioEq implements Parcelable {
    private static final int DEFAULT_STAGE_NUM = 10;
    private static final double[] DEFAULT_FREQ = new double[]{
            31.25, 62.5, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    // One octave per band
    private static final double DEFAULT_Q = 1.41;

    private int stateNum;
    private double[] freq;
    private double[] q;
    private double[] gains;

    /**
     * The 10-band default: octave-spaced centre frequencies, Q 1.41, all gains 0 dB.
     */
    public AudioEq() {
        this.stateNum = DEFAULT_STAGE_NUM;
        this.freq = DEFAULT_FREQ.clone();
        this.q = new double[DEFAULT_STAGE_NUM];
        this.gains = new double[DEFAULT_STAGE_NUM];
        for (int i = 0; i < DEFAULT_STAGE_NUM; i++) {
            this.q[i] = DEFAULT_Q;
        }
    }

    public AudioEq(int stageNum, double[] freq, double[] q, double[] gains) {
        this.stateNum = stageNum;
        this.freq = freq;
        this.q = q;
        this.gains = gains;
    }

    /**
     * The read order must match writeToParcel: stage count, then freq, q and gains arrays.
     */
    protected AudioEq(Parcel in) {
        stateNum = in.readInt();
        freq = in.createDoubleArray();
        q = in.createDoubleArray();
        gains = in.createDoubleArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stateNum);
        dest.writeDoubleArray(freq);
        dest.writeDoubleArray(q);
        dest.writeDoubleArray(gains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioEq> CREATOR = new Creator<AudioEq>() {
        @Override
        public AudioEq createFromParcel(Parcel in) {
            return new AudioEq(in);
        }

        @Override
        public AudioEq[] newArray(int size) {
            return new AudioEq[size];
        }
    };

    public int getStateNum() {
        return stateNum;
    }

    public double[] getGains() {
        return gains;
    }

    public double[] getFreq() {
        return freq;
    }

    public void setFreq(double[] freq) {
        this.freq = freq;
    }

    public double[] getQ() {
        return q;
    }

    public void setQ(double[] q) {
        this.q = q;
    }
}
