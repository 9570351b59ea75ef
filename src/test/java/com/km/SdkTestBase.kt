package com.km

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.km.adsdk.application.AppController
import com.km.adsdk.application.BaseApplication
import com.km.adsdk.net.ApiService
import com.km.adsdk.net.listener.TokenListenerRegistry
import com.km.bridge.SDKBridge
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import sdkserver.SdkServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URL

/**
 * The host's part for every test: BaseApplication from the manifest, the SDK server stand-in on the manifest's
 * address, and what Unity is sent, read from the Unity stand-in's output.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    protected val bridge: SDKBridge get() = SDKBridge.getInstance()
    protected var server: SdkServer? = null
    private val printed = ByteArrayOutputStream()
    private val out = System.out

    @Before
    fun setUpHost() {
        System.setOut(PrintStream(TeeStream(out, printed), true))
        // Granted on install, as a device does for these normal permissions.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Only this test's BaseApplication listens for token answers, as in an app with one Application.
        val listeners = ReflectionHelpers.getField<MutableList<*>>(TokenListenerRegistry, "listeners")
        listeners.retainAll(listOf(listeners.last()))
        // onCreate's login found no app key and no server: the test begins once it has failed.
        await { ShadowLog.getLogsForTag("DataRepository").any { it.msg.startsWith("sdk/login failed") } }
        startServer(60_000)
    }

    @After
    fun tearDownHost() {
        server?.stop()
        System.setOut(out)
        AppController.logout()
        AppController.getEnabledModules().clear()
        AppController.getPendingMessages().clear()
        AppController.getPendingRequests().clear()
        SDKBridge.instance = null
    }

    protected fun startServer(tokenMaxAgeMillis: Long) {
        server?.stop()
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        server = SdkServer(URL(meta.getString(ApiService.META_SERVER)).port, tokenMaxAgeMillis)
    }

    /** Starts the game: its launcher activity resumed, as SDKBridge finds it when the game first calls it. */
    protected fun launchGame(): UnityPlayerActivity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

    protected fun initSdk(appKey: String = "km-demo-app-key") {
        bridge.km_initAdSDK(appKey)
        awaitUnity("km_didInited")
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    protected fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Every message sent to Unity's method, in order. */
    protected fun unity(method: String): List<String> {
        val prefix = "[Unity] KMSDKCallback.$method("
        return printed(prefix).map { it.substring(prefix.length, it.length - 1) }
    }

    protected fun awaitUnity(method: String): String {
        await { unity(method).isNotEmpty() }
        return unity(method).last()
    }

    /** The lines that the stand-ins printed, that start with prefix. */
    protected fun printed(prefix: String): List<String> = printed.toString().lines().filter { it.startsWith(prefix) }

    protected fun requests(path: String): List<String> = server!!.requests.filter { it.startsWith("$path ") }

    private class TeeStream(val first: java.io.OutputStream, val second: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(b: Int) {
            first.write(b)
            second.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            first.write(b, off, len)
            second.write(b, off, len)
        }
    }
}
