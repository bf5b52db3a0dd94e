package com.realsil.sdk.bbpro;

import android.app.Notification;
import android.app.PendingIntent;

import com.realsil.sdk.bbpro.tts.BaseTtsEngine;

import java.util.Locale;

/**
 * SDK configuration read by the manager, the service and the application layer. Build it with
 * {@link Builder}; {@code new BeeProParams()} gives the defaults.
 * <p>
 * Defaults: auto-connect on start off, foreground on, SPP server on, sync when connected on,
 * A2DP connect on, HFP listening on, function and EQ modules on, OTA and TTS modules off, no
 * notification, pending intent or TTS engine.
 */
public class BeeProParams {
    private boolean autoConnectOnStart = false;
    private boolean foregroundEnabled = true;
    private boolean serverEnabled = true;
    private boolean syncDataWhenConnected = true;
    private boolean connectA2dp = true;
    private boolean listenHfp = true;
    private boolean functionModuleEnabled = true;
    private boolean otaModuleEnabled = false;
    private boolean ttsModuleEnabled = false;
    private boolean eqModuleEnabled = true;
    private Notification notification;
    private PendingIntent pendingIntent;
    private BaseTtsEngine ttsEngine;

    public BeeProParams() {
    }

    public boolean isAutoConnectOnStart() {
        return autoConnectOnStart;
    }

    public boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    /**
     * Whether the service listens for devices connecting to the phone's SPP server.
     */
    public boolean isServerEnabled() {
        return serverEnabled;
    }

    public boolean isSyncDataWhenConnected() {
        return syncDataWhenConnected;
    }

    public boolean isConnectA2dp() {
        return connectA2dp;
    }

    public boolean isListenHfp() {
        return listenHfp;
    }

    public boolean isFunctionModuleEnabled() {
        return functionModuleEnabled;
    }

    public boolean isOtaModuleEnabled() {
        return otaModuleEnabled;
    }

    public boolean isTtsModuleEnabled() {
        return ttsModuleEnabled;
    }

    public boolean isEqModuleEnabled() {
        return eqModuleEnabled;
    }

    /**
     * Foreground notification; when null the service builds one from the app name.
     */
    public Notification getNotification() {
        return notification;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public BaseTtsEngine getTtsEngine() {
        return ttsEngine;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "autoConnectOnStart=%b, foreground=%b, server=%b, "
                        + "syncDataWhenConnected=%b, connectA2dp=%b, listenHfp=%b, "
                        + "functionModule=%b, otaModule=%b, ttsModule=%b, eqModule=%b, "
                        + "notification=%s, pendingIntent=%s, ttsEngine=%s",
                autoConnectOnStart, foregroundEnabled, serverEnabled,
                syncDataWhenConnected, connectA2dp, listenHfp,
                functionModuleEnabled, otaModuleEnabled, ttsModuleEnabled, eqModuleEnabled,
                notification, pendingIntent, ttsEngine);
    }

    public static class Builder {
        private final BeeProParams params = new BeeProParams();

        public Builder() {
        }

        public Builder autoConnectOnStart(boolean enabled) {
            params.autoConnectOnStart = enabled;
            return this;
        }

        public Builder foreground(boolean enabled) {
            params.foregroundEnabled = enabled;
            return this;
        }

        public Builder serverEnabled(boolean enabled) {
            params.serverEnabled = enabled;
            return this;
        }

        public Builder syncDataWhenConnected(boolean enabled) {
            params.syncDataWhenConnected = enabled;
            return this;
        }

        public Builder connectA2dp(boolean enabled) {
            params.connectA2dp = enabled;
            return this;
        }

        public Builder listenHfp(boolean enabled) {
            params.listenHfp = enabled;
            return this;
        }

        public Builder functionModuleEnabled(boolean enabled) {
            params.functionModuleEnabled = enabled;
            return this;
        }

        public Builder otaModuleEnabled(boolean enabled) {
            params.otaModuleEnabled = enabled;
            return this;
        }

        public Builder ttsModuleEnabled(boolean enabled) {
            params.ttsModuleEnabled = enabled;
            return this;
        }

        public Builder eqModuleEnabled(boolean enabled) {
            params.eqModuleEnabled = enabled;
            return this;
        }

        /**
         * Engine the SDK's caller hands in; used only with the TTS module enabled.
         */
        public Builder ttsEngine(BaseTtsEngine engine) {
            params.ttsEngine = engine;
            return this;
        }

        public BeeProParams build() {
            return params;
        }
    }
}
