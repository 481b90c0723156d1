/*
 * Keeps the most recent error as text, both in a volatile in-memory field and in preferences under
 * KEY_LAST_ERROR. record formats the exception and up to three causes, clear wipes both copies,
 * and persisted reads only the stored copy, so it survives a process restart. Preference failures
 * are swallowed, so no method here throws them.
 */
package com.jalvalia.healthopen

import android.content.Context

object HcDiagnostics {
    @Volatile
    var lastError: String? = null
        private set

    fun record(context: Context, tag: String, e: Throwable) {
        val sb = StringBuilder()
        sb.append(tag).append(": ").append(e.javaClass.name)
        if (!e.message.isNullOrBlank()) sb.append(": ").append(e.message)
        var cause = e.cause
        var depth = 0
        // The depth cap appends at most three causes. For example, a wrapped IOException gives
        // "tag: Outer: msg" followed by one "caused by java.io.IOException: …" line.
        while (cause != null && depth < 3) {
            sb.append("\n  caused by ").append(cause.javaClass.name)
            if (!cause.message.isNullOrBlank()) sb.append(": ").append(cause.message)
            cause = cause.cause
            depth++
        }
        val joined = sb.toString()
        // The in-memory copy is set before the preference write, so it is still visible if
        // persisting fails.
        lastError = joined
        try {
            Prefs.get(context).edit().putString(Prefs.KEY_LAST_ERROR, joined).apply()
        } catch (ignored: Exception) {
        }
    }

    fun clear(context: Context) {
        lastError = null
        try {
            Prefs.get(context).edit().remove(Prefs.KEY_LAST_ERROR).apply()
        } catch (ignored: Exception) {
        }
    }

    fun persisted(context: Context): String? {
        return try {
            Prefs.get(context).getString(Prefs.KEY_LAST_ERROR, null)
        } catch (ignored: Exception) {
            null
        }
    }
}
