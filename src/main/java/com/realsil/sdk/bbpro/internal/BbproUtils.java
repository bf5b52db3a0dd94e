package com.realsil.sdk.bbpro.internal;

/**
 * Prompt-language id conversion between the app and the device.
 * <p>
 * Local ids: 0 system, 1 English, 2 Chinese, 3 French, 4 Portuguese. From command set version
 * 256 the device numbers them the same way; before it there is no "system" entry, so the device
 * starts at English = 0.
 */
public class BbproUtils {

    public static byte convertServerLang2Local(int cmdSetVersion, byte serverLang) {
        if (cmdSetVersion >= 256) {
            return serverLang;
        }
        return (byte) (serverLang + 1);
    }

    public static byte convertLocalLang2Server(int cmdSetVersion, byte localLang) {
        if (cmdSetVersion >= 256) {
            return localLang;
        }
        return (byte) (localLang - 1);
    }
}
