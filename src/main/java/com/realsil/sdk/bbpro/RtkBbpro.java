package com.realsil.sdk.bbpro;

import android.content.Context;

import com.realsil.sdk.bbpro.utilities.SettingsPref;

/**
 * Entry point of the SDK: call initialize once, from Application.onCreate, before using
 * BeeProManager.
 */
public final class RtkBbpro {
    private static Context mContext;

    private RtkBbpro() {
    }

    /**
     * Keeps the application context and prepares the SDK's settings store.
     */
    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
        SettingsPref.initialize(mContext);
    }
}
