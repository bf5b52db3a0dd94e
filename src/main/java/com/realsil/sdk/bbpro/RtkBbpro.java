package com.realsil.sdk.bbpro;

import android.content.Context;

import com.realsil.sdk.bbpro.utilities.SettingsPref;

/**
 * Entry point of the SDK: call initialize once, from Application.onCreate, before using
 * BeeProManager.
 */
public final class RtkBbpro {
    private RtkBbpro() {
    }

    /**
     * Prepares the SDK's settings store on the application context.
     */
    public static void initialize(Context context) {
        SettingsPref.initialize(context.getApplicationContext());
    }
}
