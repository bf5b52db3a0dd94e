/*
 * Models one equalizer entry: an index byte, a display name, a sample-rate byte and the raw EQ
 * bytes. Entries are built in one of three ways: from a device packet with a one-byte length field
 * (parseV10), from a device packet with a little-endian two-byte length field after extra header
 * bytes (parseV11), or from a capability bitmap (getSupportedIndexs). They are passed between
 * Android components through Parcel. Equality and hashing use only the index, so hash-based
 * collections treat two entries with the same index as one entry.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @brief EQ Index
 */
public class EqIndex implements Parcelable {

    /**
     * Slot identifier; for bitmap-built entries it equals the bit value for bits 0x01 through
     * 0x80.
     */
    public byte index;
    public String nickName;
    /**
     * Raw sample-rate byte taken from the packet, which toString prints in hex.
     */
    public byte sampleRate;
    /**
     * EQ payload that follows the sample rate; it stays null when a constructor without data is
     * used.
     */
    public byte[] eqData;

    /**
     * Leaves sampleRate at 0 and eqData null.
     */
    public EqIndex(byte index, String nickName) {
        this.index = index;
        this.nickName = nickName;
    }

    public EqIndex(byte index, String nickName, byte[] eqData) {
        this.index = index;
        this.nickName = nickName;
        this.eqData = eqData;
    }

    public EqIndex(byte index, String nickName, byte sampleRate, byte[] eqData) {
        this.index = index;
        this.nickName = nickName;
        this.sampleRate = sampleRate;
        this.eqData = eqData;
    }

    /**
     * Reads fields in the same order that writeToParcel writes them; changing either order
     * corrupts the fields.
     */
    protected EqIndex(Parcel in) {
        index = in.readByte();
        nickName = in.readString();
        sampleRate = in.readByte();
        eqData = in.createByteArray();
    }


    /**
     * parse packet: index, length (1 byte, includes the sample rate), sample rate, EQ data
     *
     * @return the parsed EQ index, or null if the packet is invalid
     */
    public static EqIndex parseV10(final byte[] packet) {
        byte index;
        int eqDataLen;
        byte sampleRate;
        byte[] eqData;
        EqIndex eqIndex = null;
        // Packets that are null or shorter than 3 bytes return null without logging.
        if (packet != null && packet.length >= 3) {
            index = packet[0];
            eqDataLen = 0x00FF & packet[1];
            sampleRate = packet[2];

            // The length byte counts the sample rate, so it must be at least 2. Example: a length
            // byte of 4 needs at least 6 bytes and copies 3 data bytes from offsets 3 to 5.
            if (packet.length >= (eqDataLen + 2) &&
                    eqDataLen - 1 > 0) {
                eqData = new byte[eqDataLen - 1];
                System.arraycopy(packet, 3, eqData, 0, eqData.length);
                eqIndex = new EqIndex(index, String.format(Locale.US,
                        "EQ %d", index), sampleRate, eqData);
            } else {
                ZLogger.d(String.format(Locale.US, "invalid eqData, packet.length=%d, eqDataLen=%d",
                        packet.length, eqDataLen));
            }
        }
        return eqIndex;
    }


    /**
     * parse packet: index, point count, EQ mode, length (2 bytes, little endian,
     * includes the sample rate), sample rate, EQ data
     */
    public static EqIndex parseV11(final byte[] packet) {
        EqIndex eqIndex = null;
        if (packet != null && packet.length >= 6) {
            byte index = packet[0];
            byte pointCount = packet[1];
            byte eqMode = packet[2];
            // packet[4] is sign-extended before the shift, and the 0xFFFF mask clears the extra
            // high bits. Example: bytes 0x0A,0x00 give 10.
            int eqDataLen = ((packet[4] << 8) | (packet[3] & 0xFF)) & 0xFFFF;

            byte sampleRate = packet[5];

            // With a length of 10, the packet needs at least 15 bytes, and 9 data bytes are copied
            // from offsets 6 to 14.
            if (packet.length >= (eqDataLen + 5) &&
                    eqDataLen - 1 > 0) {
                byte[] eqData = new byte[eqDataLen - 1];
                System.arraycopy(packet, 6, eqData, 0, eqData.length);

                eqIndex = new EqIndex(index, String.format(Locale.US,
                        "EQ %d", index), sampleRate, eqData);
            } else {
                ZLogger.w(String.format(Locale.US,
                        "invalid eqData, packet.length=%d, eqDataLen=%d",
                        packet.length, eqDataLen));
            }
        }
        return eqIndex;
    }

    @Override
    public boolean equals(Object obj) {
        // Name, sample rate and data are ignored, so entries with equal indexes compare equal.
        if (obj instanceof EqIndex) {
            return index == ((EqIndex) obj).index;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the index.
        return index;
    }

    /**
     * list the EQ indexes whose bits are set in the bitmap
     */
    public static List<EqIndex> getSupportedIndexs(int bitmap) {
        // Bits are tested from low to high, so list order follows bit order. Bits above 0x200 are
        // ignored, and a bitmap of 0 gives an empty list. Example: 0x12 yields CUSTOMER_EQ_1 and
        // then BUILD_IN_EQ_1.
        List<EqIndex> eqIndexes = new ArrayList<>();
        if ((bitmap & 0x01) == 0x01) {
            eqIndexes.add(new EqIndex((byte) 0x01, "EQ_OFF"));
        }
        if ((bitmap & 0x02) == 0x02) {
            eqIndexes.add(new EqIndex((byte) 0x02, "CUSTOMER_EQ_1"));
        }
        if ((bitmap & 0x04) == 0x04) {
            eqIndexes.add(new EqIndex((byte) 0x04, "CUSTOMER_EQ_2"));
        }
        if ((bitmap & 0x08) == 0x08) {
            eqIndexes.add(new EqIndex((byte) 0x08, "CUSTOMER_EQ_3"));
        }
        if ((bitmap & 0x10) == 0x10) {
            eqIndexes.add(new EqIndex((byte) 0x10, "BUILD_IN_EQ_1"));
        }
        if ((bitmap & 0x20) == 0x20) {
            eqIndexes.add(new EqIndex((byte) 0x20, "BUILD_IN_EQ_2"));
        }
        if ((bitmap & 0x40) == 0x40) {
            eqIndexes.add(new EqIndex((byte) 0x40, "BUILD_IN_EQ_3"));
        }
        if ((bitmap & 0x80) == 0x80) {
            eqIndexes.add(new EqIndex((byte) 0x80, "BUILD_IN_EQ_4"));
        }
        if ((bitmap & 0x100) == 0x100) {
            eqIndexes.add(new EqIndex((byte) 0x00, "BUILD_IN_EQ_5"));
        }
        if ((bitmap & 0x200) == 0x200) {
            eqIndexes.add(new EqIndex((byte) 0x00, "REALTIME_EQ"));
        }

        return eqIndexes;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "index %d, nickname=%s, sampleRate=0x%02X, data=(%d)%s",
                index, nickName, sampleRate,
                eqData != null ? eqData.length : 0,
                DataConverter.bytes2Hex(eqData));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(index);
        dest.writeString(nickName);
        dest.writeByte(sampleRate);
        // Pairs with createByteArray in the Parcel constructor, which reads the array back.
        dest.writeByteArray(eqData);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR field to unmarshal instances.
     */
    public static final Creator<EqIndex> CREATOR = new Creator<EqIndex>() {
        @Override
        public EqIndex createFromParcel(Parcel in) {
            return new EqIndex(in);
        }

        @Override
        public EqIndex[] newArray(int size) {
            return new EqIndex[size];
        }
    };
}
