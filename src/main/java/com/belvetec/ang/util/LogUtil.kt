package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    // An app reads only its own log lines anyway, so the recent ones are kept here for
    // LogcatActivity; the bound keeps a chatty run from growing it without end.
    private const val KEPT = 500
    private val lines = ArrayDeque<String>()

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        keep("I", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        keep("W", tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        keep("E", tag, msg + throwable?.let { " — $it" }.orEmpty())
    }

    /** The kept lines, oldest first. */
    fun recent(): List<String> = synchronized(lines) { lines.toList() }

    fun clear() = synchronized(lines) { lines.clear() }

    private fun keep(level: String, tag: String, msg: String) = synchronized(lines) {
        if (lines.size == KEPT) lines.removeFirst()
        lines.addLast("%tT $level/$tag: $msg".format(System.currentTimeMillis()))
    }
}
