package com.km.adsdk.utils

import android.util.Log

/**
 * Log thresholds, ordered as android.util.Log's priorities; SUPPRESS lies above every level.
 */
enum class LogLevel(private val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ASSERT(Log.ASSERT),
    SUPPRESS(Log.ASSERT + 1);

    fun priority(): Int = priority
}
