// Replacement for the SDK's missing core library: DataConverter, bytes to hex and back.
package com.realsil.sdk.core.utility;

/**
 * Hex conversions. bytes2Hex is also used to store data, so hex2Bytes(bytes2Hex(x)) gives x back.
 */
public class DataConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators; null gives an empty string.
     */
    public static String bytes2Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Decodes two hex digits (either case) per byte.
     */
    public static byte[] hex2Bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * For logs: bytes as upper-case hex separated by spaces; null gives an empty string.
     */
    public static String bytes2HexWithSeparate(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
