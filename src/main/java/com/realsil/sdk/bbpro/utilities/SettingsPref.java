/*
 * Persists the SDK's settings in one private SharedPreferences file through a single process-wide
 * instance that initialize creates and getInstance returns. Each getter reads its key with a fixed
 * default. Each setter opens its own editor and saves with apply(), so a read sees the new value
 * at once while the disk write happens later. Keys are plain strings, so renaming one leaves
 * values stored under the old name unread.
 */
package com.realsil.sdk.bbpro.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings kept in SharedPreferences. Call initialize once (RtkBbpro.initialize does) before
 * getInstance. Reads and apply() writes may come from any thread.
 */
public class SettingsPref {
    /**
     * Name of the preferences file; changing it starts from an empty store and leaves the old file
     * behind.
     */
    private static final String PREF_NAME = "bbpro_settings";

    /**
     * Each setter and its getter must share one key, and a value stored as one type must be read
     * as that type, or the platform getter throws ClassCastException.
     */
    private static final String KEY_CURRENT_DSP_EQ_DATA = "current_dsp_eq_data";
    private static final String KEY_DEFAULT_DSP_EQ_DATA = "default_dsp_eq_data";
    private static final String KEY_DEFAULT_DSP_SAMPLE_RATE = "default_dsp_sample_rate";
    private static final String KEY_VIBRATOR_ENABLED = "vibrator_enabled";
    private static final String KEY_MOTO_VIBRATOR_MODE_ON_TIME = "moto_vibrator_mode_on_time";
    private static final String KEY_MOTO_VIBRATOR_MODE_OFF_TIME = "moto_vibrator_mode_off_time";
    private static final String KEY_MOTO_VIBRATOR_MODE_ON_COUNT = "moto_vibrator_mode_on_count";
    private static final String KEY_CURRENT_LANGUAGE = "current_language";
    private static final String KEY_SUPPORTED_LANGUAGE = "supported_language";
    private static final String KEY_CURRENT_EQ_INDEX = "current_eq_index";
    private static final String KEY_SUPPORTED_EQ_INDEX = "supported_eq_index";

    /**
     * volatile so an instance set by initialize on one thread is seen by getInstance on another
     * without locking.
     */
    private static volatile SettingsPref mInstance;

    private final SharedPreferences mSharedPreferences;

    private SettingsPref(Context context) {
        // The application context is used rather than the caller's, so an Activity passed in is
        // not held for the life of the store.
        mSharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds the store to the application's preferences; a later call rebinds it.
     */
    public static void initialize(Context context) {
        mInstance = new SettingsPref(context);
    }

    /**
     * @return the store, or null before initialize
     */
    public static SettingsPref getInstance() {
        return mInstance;
    }

    /**
     * @return hex of the marshalled AudioEq last sent, or null
     */
    public String getCurrentDspEqData() {
        return mSharedPreferences.getString(KEY_CURRENT_DSP_EQ_DATA, null);
    }

    /**
     * @param value null removes it
     */
    public void setCurrentDspEqData(String value) {
        // apply() updates memory at once and writes to disk in the background, so no failed write
        // is reported to the caller.
        mSharedPreferences.edit().putString(KEY_CURRENT_DSP_EQ_DATA, value).apply();
    }

    public String getDefaultDspEqData() {
        return mSharedPreferences.getString(KEY_DEFAULT_DSP_EQ_DATA, null);
    }

    /**
     * @param value null removes it
     */
    public void setDefaultDspEqData(String value) {
        mSharedPreferences.edit().putString(KEY_DEFAULT_DSP_EQ_DATA, value).apply();
    }

    public int getDefaultDspSampleRate() {
        // 0 is returned when no rate has been stored, so callers can tell an unset rate from a
        // real one.
        return mSharedPreferences.getInt(KEY_DEFAULT_DSP_SAMPLE_RATE, 0);
    }

    public void setDefaultDspSampleRate(int sampleRate) {
        mSharedPreferences.edit().putInt(KEY_DEFAULT_DSP_SAMPLE_RATE, sampleRate).apply();
    }

    public void setVibratorEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_VIBRATOR_ENABLED, enabled).apply();
    }

    public void setMotoVibratorModeOnTime(int onTime) {
        mSharedPreferences.edit().putInt(KEY_MOTO_VIBRATOR_MODE_ON_TIME, onTime).apply();
    }

    public void setMotoVibratorModeOffTime(int offTime) {
        mSharedPreferences.edit().putInt(KEY_MOTO_VIBRATOR_MODE_OFF_TIME, offTime).apply();
    }

    public void setMotoVibratorModeOnCount(int count) {
        mSharedPreferences.edit().putInt(KEY_MOTO_VIBRATOR_MODE_ON_COUNT, count).apply();
    }

    /**
     * @return the local language id, English (1) until the device reports one
     */
    public int getCurrentLanuage() {
        return mSharedPreferences.getInt(KEY_CURRENT_LANGUAGE, 1);
    }

    public void setCurrentLanuage(int language) {
        mSharedPreferences.edit().putInt(KEY_CURRENT_LANGUAGE, language).apply();
    }

    /**
     * The mask is stored as a whole int; no check is made on which bits are set.
     */
    public void setSupportedLanuage(int languageMask) {
        mSharedPreferences.edit().putInt(KEY_SUPPORTED_LANGUAGE, languageMask).apply();
    }

    public void setCurrentEqIndex(int index) {
        mSharedPreferences.edit().putInt(KEY_CURRENT_EQ_INDEX, index).apply();
    }

    public void setSupportedEqIndex(int indexBitmap) {
        mSharedPreferences.edit().putInt(KEY_SUPPORTED_EQ_INDEX, indexBitmap).apply();
    }
}
