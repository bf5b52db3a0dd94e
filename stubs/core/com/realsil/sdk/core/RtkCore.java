// Replacement for the SDK's missing core library: RtkCore, its global initialisation.
package com.realsil.sdk.core;

import android.content.Context;

/**
 * Global start of the core library; the app calls it once before the SDK is initialised.
 */
public class RtkCore {

    private static Context mContext;

    /**
     * Keeps the application context, so no Activity is held.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The application context kept by init, or null before it.
     */
    public static Context getContext() {
        return mContext;
    }
}
