package com.km.adsdk.application

import com.km.adsdk.data.enums.SdkModule
import com.km.adsdk.data.model.UserInfo
import com.km.adsdk.utils.SharedPrefs
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's session: app key and secret, game id and the logged-in user (kept in SharedPrefs, so that
 * BaseApplication.restoreSession finds them on the next start), the modules started, the messages that wait for
 * Unity and the requests that wait for a login.
 */
object AppController {
    @JvmField
    val instance: AppController = this

    private const val SP_GAME_ID = "SP_GAME_ID"
    private const val SP_APP_KEY = "SP_APP_KEY"
    private const val SP_USER_INFO = "SP_USER_INFO"

    private var gameId: String? = null
    private var appKey: String? = null
    private var appSecret: String? = null
    private var userInfo: UserInfo? = null
    private val enabledModules = LinkedHashSet<SdkModule>()
    private val pendingMessages = LinkedHashMap<String, String?>()
    private val pendingRequests = CopyOnWriteArrayList<() -> Unit>()

    fun getGameId(): String? = gameId

    fun setGameId(gameId: String) {
        this.gameId = gameId
        SharedPrefs.get().edit().putString(SP_GAME_ID, gameId).apply()
    }

    fun getAppKey(): String? = appKey

    fun setAppKey(appKey: String?) {
        this.appKey = appKey
        SharedPrefs.get().edit().putString(SP_APP_KEY, appKey).apply()
    }

    fun getAppSecret(): String? = appSecret

    fun setAppSecret(appSecret: String?) {
        this.appSecret = appSecret
    }

    fun getUserInfo(): UserInfo? = userInfo

    fun getToken(): String? = userInfo?.accessToken

    /** The token of the user kept in SharedPrefs. */
    fun getCachedToken(): String? {
        val cache = SharedPrefs.get().getString(SP_USER_INFO, null) ?: return null
        return runCatching {
            BaseApplication.getInstance().gson.fromJson(cache, UserInfo::class.java)?.accessToken
        }.getOrNull()
    }

    fun login(userInfo: UserInfo) {
        this.userInfo = userInfo
        val json = BaseApplication.getInstance().gson.toJson(userInfo)
        SharedPrefs.get().edit().putString(SP_USER_INFO, json).apply()
    }

    fun logout() {
        userInfo = null
        SharedPrefs.get().edit().remove(SP_USER_INFO).apply()
    }

    fun getEnabledModules(): MutableSet<SdkModule> = enabledModules

    /** Messages for Unity by method name, sent by SDKBridge.flushPendingMessages once the SDK is inited. */
    fun getPendingMessages(): MutableMap<String, String?> = pendingMessages

    fun addPage(type: String, data: String?) {
        pendingMessages[type] = data
    }

    fun getPendingRequests(): MutableList<() -> Unit> = pendingRequests

    /** Running means the game shows an activity, so Unity can take a message now. */
    fun isAppRunning(): Boolean {
        return BaseApplication.hasInstance() && BaseApplication.getInstance().getCurrentActivity() != null
    }
}
