/*
 * Keeps one shared Session with a foreground flag and a start time. Callers set the flag, call
 * start, and later call finish, which logs the elapsed time.
 */
package com.km.adsdk.utils

import android.os.SystemClock

/**
 * Tracks the app's foreground session: started on foreground, finished on background with its length logged.
 */
object SessionTracker {
    private const val TAG = "SessionTracker"
    private val session = Session()

    @JvmStatic
    fun session(): Session = session

    class Session {
        private var foreground = false
        private var startedAt = 0L

        fun setForeground(foreground: Boolean): Session {
            this.foreground = foreground
            return this
        }

        fun start() {
            startedAt = SystemClock.elapsedRealtime()
            LogUtils.i(TAG, "session start, foreground: $foreground")
        }

        fun finish() {
            // A start time of zero means no session is running, so a finish without a start, or a
            // second finish, logs nothing.
            if (startedAt == 0L) {
                return
            }
            LogUtils.i(TAG, "session finish, foreground: $foreground, length: ${SystemClock.elapsedRealtime() - startedAt} ms")
            startedAt = 0L
        }
    }
}
