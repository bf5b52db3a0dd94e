package com.realsil.sdk.bbpro.core.protocol;

import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;

import java.nio.charset.StandardCharsets;

/**
 * Builders of complete command packets. The packet format, the same in both directions, is
 * described in {@link TransportLayerPacket}:
 * <pre>
 * [0xAA sync][u16 LE length = 2 + n][u16 LE opcode][n parameter bytes][check]
 * </pre>
 * ACK (device to phone): opcode 0x0000, parameters [u16 LE acked opcode][status].
 * <p>
 * Command opcodes: 0x0004 MMI [action], 0x0008 tone [tone], 0x000B TTS, 0x000C info request
 * [type], 0x0014 set name [type][length][UTF-8 name], 0x0015 get prompt language, 0x0016 set
 * language [language], 0x0017 get name [type], 0x0018 get status [index], 0x0105 get LE address,
 * 0x02xx EQ (see {@link EqProfile}), 0x0600 get OTA device info, 0x0B00-0x0B07 motor,
 * 0x0C00 set MFB [value], 0x0C01 get MFB setting.
 */
public class CommandContract {
    private static final short CMD_MMI = 0x0004;
    private static final short CMD_INFO_REQ = 0x000C;
    private static final short CMD_SET_CFG_SETTINGS = 0x0014;

    public static byte[] buildPacket(short opcode) {
        return buildPacket(opcode, new byte[0]);
    }

    public static byte[] buildPacket(short opcode, byte param) {
        return buildPacket(opcode, new byte[]{param});
    }

    public static byte[] buildPacket(short opcode, byte[] params) {
        return TransportLayerPacket.encode(opcode & 0xFFFF, params);
    }

    /**
     * Set a device name.
     *
     * @param type 0 LE name, 1 BR/EDR name
     */
    public static byte[] prepareSetConfigurationPacket(byte type, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] params = new byte[2 + nameBytes.length];
        params[0] = type;
        params[1] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, params, 2, nameBytes.length);
        return buildPacket(CMD_SET_CFG_SETTINGS, params);
    }

    /**
     * Info request, answered by event 0x0011 (or ACK status 2 when not supported).
     *
     * @param infoType 0 command set version, 1 capability
     */
    public static byte[] reqCmdInfo(byte infoType) {
        return buildPacket(CMD_INFO_REQ, infoType);
    }

    /**
     * MMI action, e.g. 'e' toggle passthrough, 't' switch RWS channel, '0'/'1' volume up/down.
     */
    public static byte[] builderCmdMmiPacket(byte action) {
        return buildPacket(CMD_MMI, action);
    }
}
