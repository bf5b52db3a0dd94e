/*
 * Holds string keys for a key-value cache and one storage path, all shared through the companion
 * object.
 */
package com.brirenia.letshear.utils

import android.os.Environment

import java.io.File

class Constant {

    companion object {
        //第一次进入App
        const val CACHE_FIRST_ENTER_APP = "cache_first_enter_app"
        /**
         * Built once, when the companion is first used, from the external storage root plus
         * Android/cache.
         */
        val GUILD_CACHE_PATH =
            Environment.getExternalStorageDirectory().path + File.separator + "Android" + File.separator + "cache";

        const val CACHE_KEY_EFFECT_POSITION = "cache_key_effect_position"
        const val CACHE_KEY_EFFECT_DATA = "cache_key_effect_data"
        /**
         * BlueToothFilterUtil reads this key expecting an ArrayList of uppercase MACs without
         * colons.
         */
        const val CACHE_CONNECTED_MAC_DATA = "cache_connected_mac_data"
    }
}
