package com.realsil.sdk.bbpro.tts;

import java.util.Locale;

/**
 * Outcome of a synthesis: code 0 on success, filename is the base name of the encoded file.
 */
public class TtsResult {
    public int code;
    public String filename;

    public TtsResult(int code, String filename) {
        this.code = code;
        this.filename = filename;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "code=%d, filename=%s", code, filename);
    }
}
