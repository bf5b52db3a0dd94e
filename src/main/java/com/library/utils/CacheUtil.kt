/*
 * Wraps Hawk key-value storage in static calls, with string keys for cached login, user and banner
 * data. Reads that throw are logged and the key is deleted, so a later read of that key finds
 * nothing instead of throwing again.
 */
package com.library.utils

import com.orhanobut.hawk.Hawk

class CacheUtil {
    companion object {
		const val KEY_FIRST_INSTALL = "cache_first_install" // 是否第一次安装

		const val KEY_LOGIN_DTO = "cache_login_dto"
		const val KEY_BANNER_DATA = "cache_banner_data"
        const val KEY_USER = "cache_user"
        const val KEY_SESSION_ID = "cache_session_id"
        /*保存用户*/
        const val KEY_ID = "cache_id"
        const val KEY_USER_LA = "cache_user_la"
        const val KEY_USER_ACCOUNT = "cache_user_account"
        const val KEY_AVATAR ="cache_avatar"
        const val KEY_PRODUCT_PIC ="cache_product_pic"
        const val KEY_HAS_LOGIN ="cache_has_login"
		const val KEY_SAVE_EFFECT_TIME ="cache_save_effect_time" // 保存有效时间

		fun <T> put(key: String, any: T) {
            Hawk.put(key, any)
        }

        /**
         * Returns null both for a missing key and after a failed read that removed the entry.
         */
        fun <T> get(key: String): T? {
            try {
                return Hawk.get<T>(key)
            } catch (e: Exception) {
                e.printStackTrace()
                delete(key)
            }
            return null
        }

        /**
         * Returns defaultValue both when the key is absent and when reading it throws.
         */
        fun <T> get(key: String, defaultValue: T): T {
            try {
                return Hawk.get(key, defaultValue)
            } catch (e: Exception) {
                e.printStackTrace()
                delete(key)
            }
            return defaultValue
        }

        fun delete(key: String): Boolean {
            return Hawk.delete(key)
        }

        fun deleteAll(): Boolean {
            return Hawk.deleteAll()
        }
    }
}
