/*
 * Posts every request through BaseApplication's apiService on one background thread, so requests
 * run one at a time, in the order they were made. Each response, or null when the post threw, is
 * handed back on the main looper. fetchInitConfig keeps the config that the ad managers read.
 * login stores the user and then runs the requests that withLogin parked while no token was set.
 * failure turns a missing or unsuccessful answer into the ApiResult that callers pass on.
 */
package com.km.adsdk.data

import android.os.Handler
import android.os.Looper
import com.km.adsdk.application.AppController
import com.km.adsdk.application.BaseApplication
import com.km.adsdk.data.enums.ErrorType
import com.km.adsdk.data.enums.ListType
import com.km.adsdk.data.model.ApiResult
import com.km.adsdk.data.model.DataModel
import com.km.adsdk.data.model.UserInfo
import com.km.adsdk.data.model.report.ErrorReport
import com.km.adsdk.data.model.unity_callback.UnityResult
import com.km.adsdk.net.ApiService
import com.km.adsdk.utils.LogUtils
import java.util.concurrent.Executors

/**
 * The SDK server's calls. Each runs off the main thread and calls back on it; calls that need a login wait in
 * AppController.getPendingRequests() until one succeeds.
 */
object DataRepository {
    private const val TAG = "DataRepository"
    /**
     * A single thread means a login queued before a request is sent before it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * There is only one listener, and a later setOnDataChanged replaces it. It gets 0 and the new
     * config on each successful fetch.
     */
    private var onDataChanged: ((Int, DataModel) -> Unit)? = null

    /** The init config last fetched, or null before one arrived. */
    var dataModel: DataModel? = null
        private set

    private fun call(path: String, body: Map<String, Any?>, onResponse: (ApiService.Response?) -> Unit) {
        val app = BaseApplication.getInstance()
        // The handler posts to the main looper whatever thread calls, so every onResponse runs on
        // the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            val response = try {
                app.apiService.post(path, body)
            } catch (e: Exception) {
                LogUtils.e(TAG, "$path failed: $e")
                null
            }
            mainHandler.post { onResponse(response) }
        }
    }

    private fun failure(response: ApiService.Response?): ApiResult {
        // No response gives code -1 with "network error". A server answer keeps its own values, so
        // code 5 with msg "bad key" gives ApiResult(5) holding UnityResult(5, "bad key").
        val code = response?.code ?: -1
        return ApiResult(code, UnityResult(code, response?.msg ?: "network error").toJson())
    }

    /** Calls back with the answer's code and the config, or null data when there is none (-1: no answer). */
    fun fetchInitConfig(callback: (Int, DataModel?) -> Unit) {
        call("sdk/init", mapOf("appSecret" to AppController.getAppSecret())) { response ->
            val model = response?.takeIf { it.code == ApiService.CODE_OK }?.data
                ?.let { BaseApplication.getInstance().gson.fromJson(it, DataModel::class.java) }
            // Data is parsed only for CODE_OK answers; other codes leave model null and the stored
            // config unchanged.
            if (model != null) {
                dataModel = model
                model.gameId?.let { AppController.setGameId(it) }
                onDataChanged?.invoke(0, model)
            }
            // The callback always runs, with -1 when there was no answer.
            callback(response?.code ?: -1, model)
        }
    }

    fun setOnDataChanged(callback: (Int, DataModel) -> Unit) {
        onDataChanged = callback
    }

    @JvmOverloads
    fun refresh(type: ListType = ListType.COLD) {
        // An empty callback: only the stored user and the drained queue matter to callers such as
        // withLogin.
        login(type) {}
    }

    /** Logs in, stores the user through AppController.login, then runs the requests that waited for it. */
    fun login(type: ListType, callback: (ApiResult) -> Unit) {
        call("sdk/login", mapOf("type" to type.name)) { response ->
            val user = response?.takeIf { it.code == ApiService.CODE_OK }?.data
                ?.let { BaseApplication.getInstance().gson.fromJson(it, UserInfo::class.java) }
            // An OK answer without an access token also counts as a failure, and the waiting
            // requests stay queued.
            if (user?.accessToken == null) {
                callback(failure(response))
                return@call
            }
            AppController.login(user)
            callback(ApiResult(ApiService.CODE_OK, UnityResult(ApiService.CODE_OK, user).toJson()))
            // The queue is copied and then cleared first, so each waiting request runs once even
            // if running it adds to the queue.
            val pending = AppController.getPendingRequests().toList()
            AppController.getPendingRequests().clear()
            // Waiting requests run after the caller's callback, each posting its own call to the
            // executor.
            pending.forEach { it() }
        }
    }

    fun deleteAccount(callback: (ApiResult) -> Unit) = withLogin {
        call("sdk/account/delete", emptyMap()) { response ->
            if (response?.code == ApiService.CODE_OK) {
                // Only an OK answer removes the local and stored user.
                AppController.logout()
                callback(ApiResult(ApiService.CODE_OK, UnityResult(ApiService.CODE_OK, response.msg).toJson()))
            } else {
                callback(failure(response))
            }
        }
    }

    /** Sends the push token of this device. */
    fun updateToken(token: String) = withLogin {
        // The server's answer is ignored.
        call("sdk/push/token", mapOf("pushToken" to token)) {}
    }

    fun reportError(type: ErrorType, where: String, report: ErrorReport) {
        // Reports need no login, and their answer is ignored.
        call("sdk/report", mapOf("type" to type.name, "where" to where, "code" to report.code, "message" to report.message)) {}
    }

    private fun withLogin(request: () -> Unit) {
        // An empty or missing token parks the request and starts a COLD login. Two calls before it
        // answers queue two logins, and the first success runs both requests.
        if (AppController.getToken().isNullOrEmpty()) {
            AppController.getPendingRequests().add(request)
            refresh()
        } else {
            request()
        }
    }
}
