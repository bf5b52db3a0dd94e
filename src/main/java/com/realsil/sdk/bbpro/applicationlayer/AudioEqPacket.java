package com.realsil.sdk.bbpro.applicationlayer;

/**
 * One piece of the DSP audio EQ report (event 0x0204, command set version 0). Parameters:
 * [flag][sample rate index][EQ data...], flag 0x01 first, 0x02 middle, 0x03 last piece, 0xFF the
 * whole EQ in one piece.
 */
public class AudioEqPacket {
    private final byte flag;
    private final byte eqSampleRate;
    private final byte[] payload;

    private AudioEqPacket(byte flag, byte eqSampleRate, byte[] payload) {
        this.flag = flag;
        this.eqSampleRate = eqSampleRate;
        this.payload = payload;
    }

    /**
     * @return the piece, or null if the parameters are shorter than the 2-byte header
     */
    public static AudioEqPacket builder(byte[] params) {
        if (params == null || params.length < 2) {
            return null;
        }
        byte[] payload = new byte[params.length - 2];
        System.arraycopy(params, 2, payload, 0, payload.length);
        return new AudioEqPacket(params[0], params[1], payload);
    }

    public byte getFlag() {
        return flag;
    }

    public byte getEqSampleRate() {
        return eqSampleRate;
    }

    /**
     * @return the EQ data of this piece
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @param accumulated EQ data of the earlier pieces, may be null
     * @return accumulated followed by this piece's data
     */
    public byte[] wrapper(byte[] accumulated) {
        if (accumulated == null) {
            return payload;
        }
        byte[] data = new byte[accumulated.length + payload.length];
        System.arraycopy(accumulated, 0, data, 0, accumulated.length);
        System.arraycopy(payload, 0, data, accumulated.length, payload.length);
        return data;
    }
}
