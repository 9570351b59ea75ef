/*
 * Robolectric tests of SDKBridge's ad, consent and privacy calls. Before each test the Unity
 * activity is launched and the SDK is initialized. The tests then inspect the views added to the
 * activity's content frame, the messages sent to Unity, and the log. After each test the banner,
 * MREC and native ad state is cleared so the next test starts with no ad views.
 */
package com.km

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.km.adsdk.applovin_rewarded_sdk.BannerAdManager
import com.km.adsdk.applovin_rewarded_sdk.NativeAdManager
import com.km.adsdk.applovin_rewarded_sdk.mrecs.MrecAdManager
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** Ads and consent from SDKBridge after a successful init. No ad network answers here: no ad is ever ready. */
class AdsTest : SdkTestBase() {
    private lateinit var game: UnityPlayerActivity

    @Before
    fun initGame() {
        game = launchGame()
        initSdk()
    }

    @After
    fun dropAdViews() {
        BannerAdManager.destroy()
        MrecAdManager.destroy()
        // NativeAdManager's loader and container are reset by reflection, so no native view from
        // one test reaches the next.
        ReflectionHelpers.setField(NativeAdManager, "loader", null)
        ReflectionHelpers.setField(NativeAdManager, "container", null)
    }

    /**
     * The children of the activity's content frame, where the ad managers add their views.
     */
    private fun adViews(): List<View> {
        val content = game.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
    }

    /**
     * single fails the test unless exactly one MaxAdView has this unit id.
     */
    private fun adView(unitId: String) = adViews().filterIsInstance<MaxAdView>().single { it.adUnitId == unitId }

    @Test
    fun showEachTypeAndIgnoreUnknown() {
        // Shows types 0 to 5 once each, then the unknown type 9. The banner and MREC views exist
        // even with no ad loaded, and a third view appears for the native ad. Types 1, 2 and 4
        // fail because no ad is ready.
        for (type in 0..5) bridge.km_showAdWithAdType(type, 1)
        bridge.km_showAdWithAdType(9, 1)
        val banner = adView("demo-banner")
        assertEquals(View.VISIBLE, banner.visibility)
        // With 1 as the second argument, the banner sits at the top, centred horizontally.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.VISIBLE, adView("demo-mrec").visibility)
        assertEquals(3, adViews().size)
        val failed = unity("km_didAdShowFailed")
        // The regex takes the digit after adType in each failure, so a message holding "adType":2
        // yields 2.
        assertEquals(listOf(1, 2, 4), failed.map { Regex("\"adType\":(\\d)").find(it)!!.groupValues[1].toInt() })
        assertTrue(failed[0].contains("ad not ready"))
        // An unknown type is only logged under the SDKBridge tag; nothing is sent to Unity for it.
        assertTrue(ShadowLog.getLogsForTag("SDKBridge").any { it.msg == "无效的广告类型：9" })
    }

    @Test
    fun hideBannerNativeAndMrecOnly() {
        for (type in listOf(0, 3, 5)) bridge.km_showAdWithAdType(type, 0)
        val native = adViews().single { it !is MaxAdView }
        // Type 1 is hidden too and must not throw, since only banner, native and MREC have views
        // to hide.
        for (type in listOf(0, 3, 5, 1)) bridge.km_hideAdWithAdType(type)
        bridge.km_hideAdWithAdType(-1)
        assertEquals(View.GONE, native.visibility)
        assertEquals(View.GONE, adView("demo-mrec").visibility)
        // The hidden banner is removed from the frame, while the native and MREC views stay in
        // place as GONE.
        assertTrue(adViews().none { it is MaxAdView && it.adUnitId == "demo-banner" })
        assertTrue(ShadowLog.getLogsForTag("SDKBridge").any { it.msg == "无效的广告类型：-1" })
    }

    @Test
    fun setMarginPlacesTheNativeAd() {
        bridge.km_showAdWithAdType(3, 0)
        // The three arguments become the left, top and right margins, and the bottom margin stays
        // 0.
        bridge.km_setMargin(10, 20, 30)
        val params = adViews().single { it !is MaxAdView }.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(10, 20, 30, 0), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun checkGdprRegionAnswersUnity() {
        // Unity gets exactly one answer, saying the device is not in the GDPR region.
        bridge.km_checkGDPRRegion()
        assertEquals("{\"code\":0,\"data\":false}", unity("km_didCheckGDPRRegion").single())
    }

    @Test
    fun consentFlowOnceShowsOnlyTheFirstTimeUnlessForExistingUser() {
        // The second showCMPOnce is answered with shown before. showCMPForExistingUser ignores
        // that mark and answers as the first call did.
        bridge.km_showCMPOnce()
        bridge.km_showCMPOnce()
        bridge.km_showCMPForExistingUser()
        val answers = unity("km_didShowCMP")
        assertEquals(3, answers.size)
        assertFalse(answers[0].contains("shown before"))
        assertEquals("{\"code\":0,\"data\":\"shown before\"}", answers[1])
        assertEquals(answers[0], answers[2])
    }

    @Test
    fun debugUserIsInTheGdprRegion() {
        val flow = AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings
        // true sets AppLovin's debug user geography to GDPR, and false sets it back to UNKNOWN.
        bridge.km_debugUserCMP(true)
        assertEquals(ConsentFlowUserGeography.GDPR, flow.debugUserGeography)
        bridge.km_debugUserCMP(false)
        assertEquals(ConsentFlowUserGeography.UNKNOWN, flow.debugUserGeography)
    }

    @Test
    fun adsPrivacyReachesAppLovin() {
        // The first argument is consent; it is set to true here.
        bridge.km_setAdsPrivacy(true, false)
        // AppLovin restarts on a change of consent, in the background; the value holds once it has.
        await { AppLovinPrivacySettings.hasUserConsent(app) }
        // Nulls leave the earlier choices unchanged, so consent stays true.
        bridge.km_setAdsPrivacy(null, null)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
    }

    @Test
    fun mediationDebuggerIsAskedFor() {
        bridge.km_showMediationDebugger()
        // AppLovin's debugger opens once per process and fetches its info from AppLovin's servers, not here.
        val asked = ShadowLog.getLogsForTag("AppLovinSdk").map { it.msg }
        // Either log line passes, since a debugger already open from an earlier test in the same
        // process logs the second one.
        assertTrue(asked.any { it.endsWith("Starting mediation debugger...") || it.endsWith("Mediation debugger is already showing") })
    }
}
