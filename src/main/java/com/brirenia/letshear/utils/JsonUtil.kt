package com.brirenia.letshear.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class JsonUtil {
    companion object {
        private val gson = Gson()

        /**
         * A null object gives the text "null".
         */
        fun toJson(any: Any?): String {
            return gson.toJson(any)
        }

        /**
         * Parses json into the type the token names, e.g. a List of a DTO; null for empty input.
         */
        fun <T> fromJsonByTypeToken(json: String, token: TypeToken<T>): T? {
            return gson.fromJson(json, token.type)
        }
    }
}
