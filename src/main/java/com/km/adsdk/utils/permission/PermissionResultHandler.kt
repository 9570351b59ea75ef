package com.km.adsdk.utils.permission

import android.app.Activity
import android.content.Intent

/**
 * Asks for runtime permissions through PermissionProxyActivity and hands its result to the waiting callback.
 */
object PermissionResultHandler {
    private var callback: ((PermissionResult) -> Unit)? = null

    /** denied: refused, a rationale may be shown; permanentlyDenied: refused for good. */
    class PermissionResult(val granted: List<String>, val denied: List<String>, val permanentlyDenied: List<String>)

    fun request(activity: Activity, permissions: Array<String>, callback: (PermissionResult) -> Unit) {
        this.callback = callback
        val intent = Intent(activity, PermissionProxyActivity::class.java)
            .putExtra(PermissionProxyActivity.EXTRA_PERMISSIONS, permissions)
        activity.startActivity(intent)
    }

    fun dispatchResult(granted: List<String>, rationale: List<String>, denied: List<String>) {
        val callback = callback ?: return
        this.callback = null
        callback(PermissionResult(granted, rationale, denied))
    }
}
