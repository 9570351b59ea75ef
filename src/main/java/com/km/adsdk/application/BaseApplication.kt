/*
 * Android Application base that registers itself as the process-wide instance, reads SDK flags
 * from manifest metadata, restores a cached session and keeps the user logged in. onCreate wires
 * this up in a fixed order: config, activity callbacks, translator, prefs and analytics, session
 * restore, token listener, login check, then the process lifecycle observer. Process start and
 * stop events drive the foreground flag and session tracking. Activity callbacks track the latest
 * resumed activity. Token expiry or invalidity logs out and refreshes through DataRepository.
 */
package com.km.adsdk.application

import translation.TranslationProvider
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.landelor.annotation_translator.AnnotationTranslator
import com.google.gson.Gson
import com.km.adsdk.data.DataRepository
import com.km.adsdk.data.enums.ListType
import com.km.adsdk.data.model.UserInfo
import com.km.adsdk.game_analytics.GameAnalytics
import com.km.adsdk.net.ApiService
import com.km.adsdk.net.enc.utils.gson.GsonProvider
import com.km.adsdk.net.listener.TokenListener
import com.km.adsdk.net.listener.TokenListenerRegistry
import com.km.adsdk.utils.DeviceInfo
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.SessionTracker
import com.km.adsdk.utils.SharedPrefs
import com.km.adsdk.utils.StringUtils
import java.util.concurrent.atomic.AtomicInteger

open class BaseApplication : Application() {
    private val tag = "BaseApplication"

    /**
     * Set on resume and cleared only when that same activity is destroyed, so it can still point
     * at a paused or stopped activity.
     */
    private var currentActivity: Activity? = null
    private var isForeground = false

    fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    /**
     * getInstance throws if called before onCreate assigns app; hasInstance lets callers check
     * first.
     */
    companion object {
        private lateinit var app: BaseApplication

        @JvmStatic
        fun getInstance(): BaseApplication {
            return app
        }

        @JvmStatic
        fun hasInstance(): Boolean {
            return ::app.isInitialized
        }
    }

    val apiService: ApiService by lazy {
        ApiService()
    }

    /**
     * Lazy, so the Gson is first built when restoreSession parses the cached user during onCreate.
     */
    val gson: Gson by lazy {
        GsonProvider.provide()
    }

    /**
     * 确保用户已登录
     * 若用户未登录则触发登录流程
     */
    fun ensureLoggedIn() {
        // Login starts when either the user info or the token is missing, even if the other is
        // present.
        if (AppController.getUserInfo() == null || AppController.getToken().isNullOrEmpty()) {
            LogUtils.i(tag, "用户未登录，准备登录...")
            // 没登录就发起登录
            DataRepository.refresh()
        }
    }
    /**
     * 恢复会话信息（游戏ID、App Key 和用户信息）
     */
    fun restoreSession() {
        // 恢复游戏ID
        SharedPrefs.get().getString("SP_GAME_ID", "")?.takeIf { it.isNotEmpty() }?.let {
            AppController.setGameId(it)
        }

        // 恢复App Key
        SharedPrefs.get().getString("SP_APP_KEY", "")?.takeIf { it.isNotEmpty() }?.let {
            AppController.setAppKey(it)
        }

        val cache = SharedPrefs.get().getString("SP_USER_INFO", "")
        // 恢复用户信息/初始化刷新token
        if (!cache.isNullOrEmpty()) {
            try {
                val userInfo = gson.fromJson(cache, UserInfo::class.java)
                // A cached user is reused only if its access token is non-null and its refresh
                // token converts to a nonzero value; malformed JSON is caught below and leaves the
                // session unrestored.
                if (userInfo != null
                    && userInfo.accessToken != null
                    && StringUtils.toIntOrDefault(userInfo.refreshToken) != 0
                ) {
                    LogUtils.i(tag, "从缓存初始化登录刷新token")
                    AppController.login(userInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 应用进入后台
     * 更新前台状态
     */
    fun onAppBackground() {
        isForeground = false
        SessionTracker.session().setForeground(false).finish()
    }

    /**
     * 应用回到前台
     * 更新前台状态，若有待处理请求则刷新数据
     */
    fun onAppForeground() {
        isForeground = true

        // Requests left pending while in the background are retried through a HOT list refresh.
        if (AppController.getPendingRequests().isNotEmpty()) {
            DataRepository.refresh(ListType.HOT)
        }

        SessionTracker.session().setForeground(true).start()
    }

    /**
     * 获取应用是否在前台
     */
    fun isForeground(): Boolean {
        return isForeground
    }

    fun setForeground(foreground: Boolean) {
        isForeground = foreground
    }

    /**
     * Tracks the whole process rather than single activities, so switching between activities does
     * not flip the foreground state.
     */
    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            LogUtils.i(tag, "App 前台...")
            onAppForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            LogUtils.i(tag, "App 后台...")
            onAppBackground()
        }
    }

    private val activityCallbacks = object : ActivityLifecycleCallbacks {
        val resumedCount: AtomicInteger = AtomicInteger()
        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
            LogUtils.i(tag, "onActivityResumed: ${activity.javaClass.simpleName}")
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) {
            // A destroyed activity is no longer current.
            if (currentActivity === activity) currentActivity = null
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
    }

    private val tokenListener = object : TokenListener {
        // Starts at 0, so the first expiry is accepted once the device has been up more than 15 s.
        // After an accepted call at 100000 ms, a call at 110000 is ignored (10000 ≤ 15000) and one
        // at 116000 is accepted.
        private var lastRefreshTime: Long = 0

        override fun onTokenExpired(code: Int, message: String?) {
            val currentTime = SystemClock.elapsedRealtime()
            // 防止短时间内多次触发重新登录（15秒内不重复触发）
            if (currentTime - lastRefreshTime > 15 * 1000) {
                LogUtils.i(tag, "登录token过期，准备重新登录...")
                lastRefreshTime = currentTime
                AppController.logout()
                DataRepository.refresh()
            }
        }

        // Unlike expiry, an invalid token is not throttled, so every callback logs out and
        // refreshes.
        override fun onTokenInvalid(code: Int, message: String?) {
            LogUtils.i(tag, "登录token无效，准备重新登录...")
            AppController.logout()
            DataRepository.refresh()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so code run later in onCreate can reach getInstance.
        app = this
        val applicationInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        // A missing metadata bundle leaves test mode off and logging on.
        val isDebug = applicationInfo.metaData?.getBoolean("KM_SDKTestMode", false) ?: false
        AppConfig.setTestMode(isDebug)
        val isLogEnable = applicationInfo.metaData?.getBoolean("KM_SDKLog", true) ?: true
        LogUtils.logEnable = isLogEnable
        Log.i(tag, "debug: $isDebug  log: $isLogEnable")
        val adMobID = applicationInfo.metaData?.getString("com.google.android.gms.ads.APPLICATION_ID", "")
        LogUtils.e(tag, "adMobId: $adMobID")
        registerActivityLifecycleCallbacks(activityCallbacks)
        AnnotationTranslator.setAppTranslator(TranslationProvider::translate)

        // Called before restoreSession, which reads the game ID, app key and user cache from these
        // prefs.
        SharedPrefs.get()
        GameAnalytics.init(DeviceInfo.getDeviceId())
        // 恢复会话信息
        restoreSession()
        // A no-op data callback is registered only when a cached token exists.
        if (!AppController.getCachedToken().isNullOrEmpty()) {
            // 注册空的数据变化回调
            DataRepository.setOnDataChanged { index, dataModel ->
            }
        }
        TokenListenerRegistry.register(tokenListener)
        ensureLoggedIn()
        // Added last, after login setup, so the first foreground start comes after the session has
        // been restored.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
    }
}
