package com.realsil.sdk.bbpro.core.transportlayer;

/**
 * The device's answer to a command: the acked opcode and a status (0 success, 1/2 not supported
 * or failed, 4 busy, 5 error). Carried as the parameters of opcode 0x0000:
 * [u16 LE acked opcode][status].
 */
public class AckPacket {
    private final int toAckId;
    private final byte status;

    public AckPacket(int toAckId, byte status) {
        this.toAckId = toAckId;
        this.status = status;
    }

    /**
     * @return the ACK, or null if the parameters are too short
     */
    public static AckPacket builder(byte[] parameters) {
        if (parameters == null || parameters.length < 3) {
            return null;
        }
        int toAckId = (parameters[0] & 0xFF) | ((parameters[1] & 0xFF) << 8);
        return new AckPacket(toAckId, parameters[2]);
    }

    public int getToAckId() {
        return toAckId;
    }

    public byte getStatus() {
        return status;
    }
}
