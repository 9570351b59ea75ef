/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message's data map is logged, and
 * each non-empty refreshed registration token is handed to DataRepository.updateToken.
 */
package com.km.adsdk.firebase.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.km.adsdk.data.DataRepository
import com.km.adsdk.utils.LogUtils

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val map = remoteMessage.data
        LogUtils.i(TAG, "onMessageReceived: $map")
        try {
            map.containsKey("ext")
        } catch (e: Exception) {
        }
    }

    override fun onNewToken(token: String) {
        LogUtils.i(TAG, "---> Refreshed Firebase token: $token")
        // An empty token is logged but never passed on to DataRepository.
        if (token.isNotEmpty()) {
            DataRepository.updateToken(token)
        }
    }

}
