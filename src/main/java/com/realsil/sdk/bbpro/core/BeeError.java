/*
 * Pairs an integer result code with readable text; the one-argument constructor derives the text
 * from the code.
 */
package com.realsil.sdk.bbpro.core;

import java.util.Locale;

/**
 * Result of an SDK request: code 0 is success.
 */
public class BeeError {
    public int code;
    public String message;

    /**
     * The message is filled in from the code.
     */
    public BeeError(int code) {
        // parseMessage is static, so it can run inside this(...) before the instance exists.
        this(code, parseMessage(code));
    }

    public BeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private static String parseMessage(int code) {
        switch (code) {
            case 0:
                return "success";
            case 1:
                return "failed";
            case 16:
                return "service not initialized";
            case 32:
                return "not connected";
            case 48:
                return "invalid parameter";
            default:
                // Unlisted codes get generic text, e.g. 5 gives "unknown error: 5"; Locale.US
                // keeps the digits ASCII.
                return String.format(Locale.US, "unknown error: %d", code);
        }
    }
}
