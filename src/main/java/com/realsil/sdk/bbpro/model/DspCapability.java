/*
 * Decodes a capability bitmap payload into one int flag per feature and carries the result across
 * Android process boundaries as a Parcelable. The byte-array constructor masks and shifts each bit
 * into its own field. The Parcel constructor and writeToParcel move the same fourteen fields in
 * one fixed order, so the two must be kept in step. Getters expose the flags, and only ota and mfb
 * can be overwritten after construction.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class DspCapability implements Parcelable {
    /**
     * Values a parsed flag takes: each field holds 0 or 1 after the byte-array constructor.
     */
    public static final int DISABLE = 0x00;
    public static final int ENABLE = 0x01;
    /**
     * Masks for byte 0; each picks one bit, and the matching shift moves it down to bit 0.
     */
    private static final int LE_NAME_MASK = 0x01;
    private static final int BREDR_NAME_MASK = 0x02;
    private static final int LANGUAGE_MASK = 0x04;
    private static final int BATTERY_MASK = 0x08;
    private static final int OTA = 0x10;
    /**
     * Masks for byte 1, reusing the same bit positions as byte 0 but for different features.
     */
    private static final int TTS_MASK = 0x01;
    private static final int RWS_MASK = 0x02;
    private static final int APT_MASK = 0x04;
    private static final int EQ_MASK = 0x08;
    private static final int VADMASK = 0x10;
    private static final int ANC_MASK = 0x20;
    /**
     * Masks for byte 4; bytes 2 and 3 are never read.
     */
    private static final int ANCS_MASK = 0x01;
    private static final int VIBRATION_MASK = 0x02;
    private static final int MFB_MASK = 0x04;

    private int leName;
    private int brEdrName;
    private int language;
    private int battery;
    private int ota;

    private int tts;
    private int rws;
    private int apt;
    private int eq;
    private int vad;
    private int anc;

    private int ancs;
    private int vibration;
    private int mfb;

    // Each capability is a single bit flag in bytes 0, 1 and 4 of the payload
    public DspCapability(byte[] value) {
        // A null payload leaves every flag at its default of 0.
        if (null == value) {
            return;
        }
        // Each block runs only if its byte exists, so a short payload leaves later flags at 0. For
        // example, value[0] = 0x0A (binary 1010) gives brEdrName 1 and battery 1, with leName,
        // language and ota 0. Masking before shifting also clears the sign extension of negative
        // bytes.
        if (value.length >= 1) {
            this.leName = value[0] & LE_NAME_MASK;
            this.brEdrName = (value[0] & BREDR_NAME_MASK) >> 1;
            this.language = (value[0] & LANGUAGE_MASK) >> 2;
            this.battery = (value[0] & BATTERY_MASK) >> 3;
            this.ota = (value[0] & OTA) >> 4;
        }
        if (value.length >= 2) {
            this.tts = value[1] & TTS_MASK;
            this.rws = (value[1] & RWS_MASK) >> 1;
            this.apt = (value[1] & APT_MASK) >> 2;
            this.eq = (value[1] & EQ_MASK) >> 3;
            this.vad = (value[1] & VADMASK) >> 4;
            this.anc = (value[1] & ANC_MASK) >> 5;
        }

        // Byte 4 is needed, so these three flags need a payload of at least five bytes.
        if (value.length >= 5) {
            this.ancs = value[4] & ANCS_MASK;
            this.vibration = (value[4] & VIBRATION_MASK) >> 1;
            this.mfb = (value[4] & MFB_MASK) >> 2;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * scrambles the flags.
     */
    protected DspCapability(Parcel in) {
        leName = in.readInt();
        brEdrName = in.readInt();
        language = in.readInt();
        battery = in.readInt();
        ota = in.readInt();
        tts = in.readInt();
        rws = in.readInt();
        apt = in.readInt();
        eq = in.readInt();
        vad = in.readInt();
        anc = in.readInt();
        ancs = in.readInt();
        vibration = in.readInt();
        mfb = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(leName);
        dest.writeInt(brEdrName);
        dest.writeInt(language);
        dest.writeInt(battery);
        dest.writeInt(ota);
        dest.writeInt(tts);
        dest.writeInt(rws);
        dest.writeInt(apt);
        dest.writeInt(eq);
        dest.writeInt(vad);
        dest.writeInt(anc);
        dest.writeInt(ancs);
        dest.writeInt(vibration);
        dest.writeInt(mfb);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract to rebuild instances through the Parcel constructor.
     */
    public static final Creator<DspCapability> CREATOR = new Creator<DspCapability>() {
        @Override
        public DspCapability createFromParcel(Parcel in) {
            return new DspCapability(in);
        }

        @Override
        public DspCapability[] newArray(int size) {
            return new DspCapability[size];
        }
    };

    /**
     * Prints the flags in three lines, one for each payload byte they come from.
     */
    @Override
    public String toString() {
        String value;
        value = String.format(Locale.US, "leName(%d), brEdrName(%d), language(%d), battery(%d), ota(%d)\n",
                leName, brEdrName, language, battery, ota);
        value += String.format(Locale.US, "tts(%d), rws(%d), apt(%d), eq(%d), vad(%d), anc(%d)\n",
                tts, rws, apt, eq, vad, anc);
        value += String.format(Locale.US, "ancs(%d), vibration(%d), mfb(%d)",
                ancs, vibration, mfb);
        return value;
    }

    public int getLeName() {
        return leName;
    }

    public int getBrEdrName() {
        return brEdrName;
    }

    public int getLanguage() {
        return language;
    }

    public int getBattery() {
        return battery;
    }

    public int getOta() {
        return ota;
    }

    /**
     * Stores the value as given, with no masking to 0 or 1.
     */
    public void setOta(int ota) {
        this.ota = ota;
    }

    public int getTts() {
        return tts;
    }

    public int getRws() {
        return rws;
    }

    public int getApt() {
        return apt;
    }

    public int getEq() {
        return eq;
    }

    public int getVad() {
        return vad;
    }

    public int getAnc() {
        return anc;
    }

    public int getAncs() {
        return ancs;
    }

    public int getVibration() {
        return vibration;
    }

    public int getMfb() {
        return mfb;
    }

    /**
     * Like setOta, this stores the raw value and is the only other mutator.
     */
    public void setMfb(int mfb) {
        this.mfb = mfb;
    }
}
