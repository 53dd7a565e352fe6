package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtil {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    /** Null for null, blank or malformed input. */
    fun <T> fromJson(src: String?, type: Class<T>): T? =
        if (src.isNullOrBlank()) null else runCatching { gson.fromJson(src, type) }.getOrNull()
}
