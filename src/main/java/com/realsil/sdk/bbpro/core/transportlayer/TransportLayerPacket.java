package com.realsil.sdk.bbpro.core.transportlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One packet of the link, the same format in both directions:
 * <pre>
 * [0xAA sync][u16 LE length][u16 LE opcode][parameters...][check]
 * </pre>
 * length counts the opcode and the parameters (the payload). check is chosen so that the length
 * bytes, the payload and the check add up to 0 (mod 256); a packet whose check fails is dropped
 * and the reader looks for the next sync byte.
 * <p>
 * Opcode 0x0000 is an ACK: its parameters are [u16 LE acked opcode][status]. Every other opcode is
 * a command (phone to device) or an event (device to phone).
 */
public class TransportLayerPacket {
    private static final byte SYNC = (byte) 0xAA;
    public static final int OPCODE_ACK = 0x0000;

    private final byte[] payload;

    public TransportLayerPacket(byte[] payload) {
        this.payload = payload;
    }

    /**
     * @return the 16-bit opcode
     */
    public int getOpcode() {
        return (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
    }

    /**
     * @return the bytes after the opcode
     */
    public byte[] getParameters() {
        byte[] parameters = new byte[payload.length - 2];
        System.arraycopy(payload, 2, parameters, 0, parameters.length);
        return parameters;
    }

    /**
     * @return the opcode (2 bytes, little endian) followed by the parameters
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Frames an opcode and its parameters into a complete packet.
     */
    public static byte[] encode(int opcode, byte[] parameters) {
        int length = 2 + parameters.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 4);
        out.write(SYNC);
        out.write(length & 0xFF);
        out.write((length >> 8) & 0xFF);
        out.write(opcode & 0xFF);
        out.write((opcode >> 8) & 0xFF);
        out.write(parameters, 0, parameters.length);
        byte[] packet = out.toByteArray();
        int sum = 0;
        for (int i = 1; i < packet.length; i++) {
            sum += packet[i];
        }
        out.write(-sum & 0xFF);
        return out.toByteArray();
    }

    /**
     * Reads the next valid packet from a stream, skipping bytes until a sync byte and dropping
     * packets whose check fails.
     *
     * @return the packet, or null at the end of the stream
     */
    public static TransportLayerPacket read(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if ((byte) b != SYNC) {
                continue;
            }
            int lengthLow = in.read();
            int lengthHigh = in.read();
            if (lengthHigh < 0) {
                return null;
            }
            int length = lengthLow | (lengthHigh << 8);
            if (length < 2) {
                continue;
            }
            byte[] payload = new byte[length];
            int offset = 0;
            while (offset < length) {
                int n = in.read(payload, offset, length - offset);
                if (n < 0) {
                    return null;
                }
                offset += n;
            }
            int check = in.read();
            if (check < 0) {
                return null;
            }
            int sum = lengthLow + lengthHigh + check;
            for (byte p : payload) {
                sum += p;
            }
            if ((sum & 0xFF) == 0) {
                return new TransportLayerPacket(payload);
            }
        }
    }
}
