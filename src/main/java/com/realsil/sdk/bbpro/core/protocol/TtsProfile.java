package com.realsil.sdk.bbpro.core.protocol;

import java.nio.charset.StandardCharsets;

/**
 * TTS packets, all on opcode 0x000B; the device ACKs each with 0x000B.
 * <p>
 * Flow mechanism 0 (command set version 0), parameters: [0x00 0x00] open session, [0x01][block
 * type][u16 LE length][data] audio file block (type 0 single, 1 first, 2 middle, 3 last),
 * [0x02] TTS connected.
 * <p>
 * Flow mechanism 1, parameters: [type][index][u16 LE length][data], type 0 open session (data is
 * the 10-byte file header), 3 abort, 4 close (data is the tailer), 5/6/7/8 single/first/middle/last
 * chunk of an audio frame.
 * <p>
 * Events: 0x0005 caller ID [type][length][UTF-8 caller id], 0x000E TTS request [type],
 * 0x000F resume.
 */
public class TtsProfile {
    private static final short CMD_TTS = 0x000B;
    private static final int EVENT_RESUME_TTS = 0x000F;
    private static final byte TTS_DATA = 0x01;

    /**
     * Parameters of a mechanism 1 packet.
     *
     * @param data may be null when len is 0
     */
    public static byte[] build(int type, int index, int len, byte[] data) {
        byte[] params = new byte[4 + len];
        params[0] = (byte) type;
        params[1] = (byte) index;
        params[2] = (byte) (len & 0xFF);
        params[3] = (byte) ((len >> 8) & 0xFF);
        if (len > 0) {
            System.arraycopy(data, 0, params, 4, len);
        }
        return params;
    }

    /**
     * Complete mechanism 0 packet carrying one block of the audio file.
     */
    public static byte[] buildPacket1(byte type, byte[] data, int len) {
        byte[] params = new byte[4 + len];
        params[0] = TTS_DATA;
        params[1] = type;
        params[2] = (byte) (len & 0xFF);
        params[3] = (byte) ((len >> 8) & 0xFF);
        System.arraycopy(data, 0, params, 4, len);
        return CommandContract.buildPacket(CMD_TTS, params);
    }

    /**
     * Complete mechanism 1 packet from the first len bytes of {@link #build}'s parameters.
     */
    public static byte[] buildPacket2(byte[] params, int len) {
        byte[] buf = new byte[len];
        System.arraycopy(params, 0, buf, 0, len);
        return CommandContract.buildPacket(CMD_TTS, buf);
    }

    /**
     * Event 0x0005 parameters: [type][length][UTF-8 caller id], type 0 phone number, otherwise a
     * name.
     */
    public static class CallerId {
        private byte type;
        private String callerId;

        public static CallerId builderPacket(byte[] params) {
            if (params == null || params.length < 2) {
                return null;
            }
            int length = params[1] & 0xFF;
            if (params.length < 2 + length) {
                return null;
            }
            CallerId callerId = new CallerId();
            callerId.type = params[0];
            callerId.callerId = new String(params, 2, length, StandardCharsets.UTF_8);
            return callerId;
        }

        public byte getType() {
            return type;
        }

        public String getCallerId() {
            return callerId;
        }
    }

    /**
     * Event 0x000F, no parameters.
     */
    public static class Resume {

        /**
         * @return true if the payload is a resume event
         */
        public static boolean parse(byte[] payload) {
            return payload != null && payload.length >= 2
                    && ((payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8)) == EVENT_RESUME_TTS;
        }
    }
}
