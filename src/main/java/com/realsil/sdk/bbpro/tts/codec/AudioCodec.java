package com.realsil.sdk.bbpro.tts.codec;

/**
 * Framing of the encoded TTS file: after the 10-byte header, frames of a 2-byte big-endian length
 * and that many bytes, ended by TAILER in place of a length.
 */
public class AudioCodec {
    /**
     * Stream terminator: a zero length, which no real frame has.
     */
    public static final byte[] TAILER = {0x00, 0x00};
}
