package com.realsil.sdk.bbpro.tts;

/**
 * Output of TtsManager. Every method has an empty default.
 */
public abstract class TtsCallback {

    /**
     * @param packet a complete command packet to send to the device
     */
    public void onPacketReady(byte[] packet) {
    }

    /**
     * Called when a TTS session ends, aborted or not.
     */
    public void onAbort() {
    }

    /**
     * @param errorCode e.g. TtsManager.ERR_NO_TTS_ENGINE
     */
    public void onError(int errorCode) {
    }
}
