package com.realsil.sdk.bbpro.core.protocol;

/**
 * EQ commands.
 * <p>
 * Every command set version: 0x0204 set DSP audio EQ [sample rate index][EQ data].
 * <p>
 * Command set version 1 and later: 0x0200 query [0 EQ state | 1 entry number], 0x0201 enable EQ,
 * 0x0202 disable EQ, 0x0205 set EQ index [index], 0x0209 get EQ index, 0x020A get EQ index
 * parameter [index], 0x020B set EQ index parameter (V1.0: [index][u8 length][value],
 * V1.1: [index][u16 LE length][value]). Their answers are events 0x0200 [type][value],
 * 0x0201 (EQ index parameter) and 0x0202 [index].
 */
public class EqProfile {
    private static final short CMD_DSP_SET_AUDIO_EQ = 0x0204;
    private static final short CMD_EQ_QUERY = 0x0200;
    private static final short CMD_EQ_ENABLE = 0x0201;
    private static final short CMD_EQ_DISABLE = 0x0202;
    private static final short CMD_EQ_SET_INDEX = 0x0205;
    private static final short CMD_EQ_GET_INDEX = 0x0209;
    private static final short CMD_EQ_GET_INDEX_PARAMETER = 0x020A;
    private static final short CMD_EQ_SET_INDEX_PARAMETER = 0x020B;

    /**
     * @param sampleRate sample rate index of the block
     * @param eqData     EQ data of the block (204 bytes)
     */
    public static byte[] builderDspSetAudioEQPacket(byte sampleRate, byte[] eqData) {
        byte[] params = new byte[1 + eqData.length];
        params[0] = sampleRate;
        System.arraycopy(eqData, 0, params, 1, eqData.length);
        return CommandContract.buildPacket(CMD_DSP_SET_AUDIO_EQ, params);
    }

    public static byte[] queryEqState() {
        return CommandContract.buildPacket(CMD_EQ_QUERY, (byte) 0x00);
    }

    public static byte[] queryEqEntryNumber() {
        return CommandContract.buildPacket(CMD_EQ_QUERY, (byte) 0x01);
    }

    public static byte[] enableEq() {
        return CommandContract.buildPacket(CMD_EQ_ENABLE);
    }

    public static byte[] disableEq() {
        return CommandContract.buildPacket(CMD_EQ_DISABLE);
    }

    public static byte[] setEqIndex(byte index) {
        return CommandContract.buildPacket(CMD_EQ_SET_INDEX, index);
    }

    public static byte[] getEqIndex() {
        return CommandContract.buildPacket(CMD_EQ_GET_INDEX);
    }

    public static byte[] getEqIndexParameter(byte index) {
        return CommandContract.buildPacket(CMD_EQ_GET_INDEX_PARAMETER, index);
    }

    /**
     * Command set version 1.0.
     *
     * @param value sample rate and EQ data
     */
    public static byte[] setEqIndexParameter(byte index, byte[] value) {
        byte[] params = new byte[2 + value.length];
        params[0] = index;
        params[1] = (byte) value.length;
        System.arraycopy(value, 0, params, 2, value.length);
        return CommandContract.buildPacket(CMD_EQ_SET_INDEX_PARAMETER, params);
    }

    /**
     * Command set version 1.1.
     *
     * @param value sample rate and EQ data
     */
    public static byte[] setEqIndexParameterV11(byte index, byte[] value) {
        byte[] params = new byte[3 + value.length];
        params[0] = index;
        params[1] = (byte) (value.length & 0xFF);
        params[2] = (byte) ((value.length >> 8) & 0xFF);
        System.arraycopy(value, 0, params, 3, value.length);
        return CommandContract.buildPacket(CMD_EQ_SET_INDEX_PARAMETER, params);
    }
}
