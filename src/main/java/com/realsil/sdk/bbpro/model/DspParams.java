/*
 * Six integer DSP values from the device, fixed at construction, that travel inside DeviceInfo as
 * a nested Parcelable and print on one line for logs.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * DSP parameters reported by the device (event 515 of command set version 0).
 */
public class DspParams implements Parcelable {
    private int currentEq;
    private int noOfEq;
    private int noOfGain;
    private int bassGain;
    private int sbassGain;
    private int vocGain;

    public DspParams(int currentEq, int noOfEq, int noOfGain, int bassGain, int sbassGain, int vocGain) {
        this.currentEq = currentEq;
        this.noOfEq = noOfEq;
        this.noOfGain = noOfGain;
        this.bassGain = bassGain;
        this.sbassGain = sbassGain;
        this.vocGain = vocGain;
    }

    /**
     * Reads the six ints in the same order writeToParcel writes them; any change must be made in
     * both places.
     */
    protected DspParams(Parcel in) {
        currentEq = in.readInt();
        noOfEq = in.readInt();
        noOfGain = in.readInt();
        bassGain = in.readInt();
        sbassGain = in.readInt();
        vocGain = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(currentEq);
        dest.writeInt(noOfEq);
        dest.writeInt(noOfGain);
        dest.writeInt(bassGain);
        dest.writeInt(sbassGain);
        dest.writeInt(vocGain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an instance through the protected Parcel constructor when DeviceInfo reads its
     * dspParams.
     */
    public static final Creator<DspParams> CREATOR = new Creator<DspParams>() {
        @Override
        public DspParams createFromParcel(Parcel in) {
            return new DspParams(in);
        }

        @Override
        public DspParams[] newArray(int size) {
            return new DspParams[size];
        }
    };

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the default locale.
        return String.format(Locale.US,
                "currentEq=%d, noOfEq=%d, noOfGain=%d, bassGain=%d, sbassGain=%d, vocGain=%d",
                currentEq, noOfEq, noOfGain, bassGain, sbassGain, vocGain);
    }
}
