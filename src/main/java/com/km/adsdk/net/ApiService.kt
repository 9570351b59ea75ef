package com.km.adsdk.net

import android.content.pm.PackageManager
import com.google.gson.JsonElement
import com.km.adsdk.application.AppController
import com.km.adsdk.application.BaseApplication
import com.km.adsdk.net.listener.TokenListenerRegistry
import com.km.adsdk.utils.DeviceInfo
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON over HTTP to the SDK server, whose base address the game's manifest gives as the meta-data KM_SDKServer.
 * Each request carries the app key, the device id and, once logged in, the token; answers saying that the token
 * has expired or is invalid go to the registered TokenListeners.
 */
class ApiService {
    companion object {
        const val META_SERVER = "KM_SDKServer"
        const val CODE_OK = 0
        const val CODE_TOKEN_EXPIRED = 100006
        const val CODE_TOKEN_INVALID = 100007
        private const val TIMEOUT_MS = 10_000
    }

    data class Response(val code: Int = -1, val msg: String? = null, val data: JsonElement? = null)

    private val baseUrl: String by lazy {
        val app = BaseApplication.getInstance()
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        metaData?.getString(META_SERVER).orEmpty().trimEnd('/') + "/"
    }

    /** Posts body as JSON to path; throws IOException when the server can't be reached. */
    fun post(path: String, body: Map<String, Any?>): Response {
        val gson = BaseApplication.getInstance().gson
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-App-Key", AppController.getAppKey().orEmpty())
            connection.setRequestProperty("X-Device-Id", DeviceInfo.getDeviceId())
            AppController.getToken()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val response = gson.fromJson(text, Response::class.java) ?: Response(msg = "empty answer")
            when (response.code) {
                CODE_TOKEN_EXPIRED -> TokenListenerRegistry.notifyExpired(response.code, response.msg)
                CODE_TOKEN_INVALID -> TokenListenerRegistry.notifyInvalid(response.code, response.msg)
            }
            return response
        } finally {
            connection.disconnect()
        }
    }
}
