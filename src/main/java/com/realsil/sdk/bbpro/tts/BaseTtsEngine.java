package com.realsil.sdk.bbpro.tts;

import android.content.Context;

/**
 * Text-to-speech engine handed in by the SDK's caller. synthesize works asynchronously and
 * reports through the TtsEngineCallback a TtsResult whose filename names the encoded file
 * ConstantParam.VOICE_FILE_SAVE_CACHE/&lt;filename&gt;.aac.
 */
public abstract class BaseTtsEngine {
    protected Context mContext;
    protected TtsEngineCallback mTtsEngineCallback;

    public void initialize(Context context) {
        mContext = context;
    }

    public void setTtsEngineCallback(TtsEngineCallback callback) {
        mTtsEngineCallback = callback;
    }

    /**
     * @param language local language id (1 English, 2 Chinese, 3 French, 4 Portuguese)
     */
    public abstract void synthesize(String text, byte language);

    public static class TtsEngineCallback {
        public void onTtsResult(TtsResult result) {
        }
    }
}
