/*
 * Requests the runtime permissions passed in EXTRA_PERMISSIONS, sorts each result into granted,
 * rationale or denied, hands the three lists to PermissionResultHandler.dispatchResult and
 * finishes.
 */
package com.km.adsdk.utils.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat

class PermissionProxyActivity : Activity() {
    private val REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent?.getStringArrayExtra(EXTRA_PERMISSIONS)
        // Null or empty input finishes at once and dispatches nothing, so no result reaches the
        // handler.
        if (permissions.isNullOrEmpty()) {
            finish()
            return
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            val grantedList = ArrayList<String>()
            val rationaleList = ArrayList<String>()
            val deniedList = ArrayList<String>()

            // Order matters: a granted result wins, a denial with a rationale to show goes to
            // rationaleList, and any other denial, such as one the user asked never to see again,
            // goes to deniedList.
            permissions.forEachIndexed { index, permission ->
                when {
                    grantResults[index] == PackageManager.PERMISSION_GRANTED -> {
                        grantedList.add(permission)
                    }
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission) -> {
                        rationaleList.add(permission)
                    }
                    else -> {
                        deniedList.add(permission)
                    }
                }
            }

            PermissionResultHandler.dispatchResult(grantedList, rationaleList, deniedList)
        }
        finish()
    }

    companion object {
        const val EXTRA_PERMISSIONS = "extra_permissions"
    }
}
