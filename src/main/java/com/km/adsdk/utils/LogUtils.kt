/*
 * Wraps android.util.Log behind one global switch and one minimum level. Each writer first asks
 * its isXEnabled check, which passes only when logEnable is true and the stored logLevel is no
 * greater than that level's LogLevel priority. Both settings are process-wide state on this
 * object, so changing them affects every later call from any caller. The three-argument overloads
 * apply the same checks and also pass a Throwable.
 */
package com.km.adsdk.utils

import android.util.Log

object LogUtils {
    /**
     * Setting this to false silences every writer, whatever logLevel holds.
     */
    var logEnable = true
    /**
     * Starts at VERBOSE's priority, so by default a level is written when its priority is at least
     * VERBOSE's.
     */
    private var logLevel = LogLevel.VERBOSE.priority()

    @JvmStatic
    fun d(tag: String?, msg: String) {
        if (!isDebugEnabled()) {
            return
        }
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String?, msg: String) {
        if (!isErrorEnabled()) {
            return
        }
        Log.e(tag, msg)
    }

    @JvmStatic
    fun i(tag: String?, msg: String) {
        if (!isInfoEnabled()) {
            return
        }
        Log.i(tag, msg)
    }

    @JvmStatic
    fun v(tag: String?, msg: String) {
        if (!isVerboseEnabled()) {
            return
        }
        Log.v(tag, msg)
    }

    @JvmStatic
    fun w(tag: String?, msg: String) {
        if (!isWarnEnabled()) {
            return
        }
        Log.w(tag, msg)
    }

    fun isAssertEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.ASSERT.priority()
    }
    fun isDebugEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.DEBUG.priority()
    }
    fun isErrorEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.ERROR.priority()
    }
    fun isVerboseEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.VERBOSE.priority()
    }
    fun isWarnEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.WARN.priority()
    }

    /**
     * Takes a raw priority with no range check; a value above every LogLevel priority makes all
     * the checks false.
     */
    fun setLogLevel(logLevel: Int) {
        this.logLevel = logLevel
    }

    @JvmStatic
    fun d(tag: String?, msg: String, tr: Throwable?) {
        if (!isDebugEnabled()) {
            return
        }
        Log.d(tag, msg, tr)
    }

    @JvmStatic
    fun e(tag: String?, msg: String, tr: Throwable?) {
        if (!isErrorEnabled()) {
            return
        }
        Log.e(tag, msg, tr)
    }

    @JvmStatic
    fun i(tag: String?, msg: String, tr: Throwable?) {
        if (!isInfoEnabled()) {
            return
        }
        Log.i(tag, msg, tr)
    }

    @JvmStatic
    fun v(tag: String?, msg: String, tr: Throwable?) {
        if (!isVerboseEnabled()) {
            return
        }
        Log.v(tag, msg, tr)
    }

    @JvmStatic
    fun w(tag: String?, msg: String, tr: Throwable?) {
        if (!isWarnEnabled()) {
            return
        }
        Log.w(tag, msg, tr)
    }

    fun isInfoEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.INFO.priority()
    }

    fun isSuppressEnabled(): Boolean {
        return logEnable && logLevel <= LogLevel.SUPPRESS.priority()
    }
}
