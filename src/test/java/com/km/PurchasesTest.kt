/*
 * Checks that each purchase call answers Unity with code 3, Play Billing's billing-unavailable
 * code, together with a message.
 */
package com.km

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Purchases from SDKBridge. There is no Play Store here: Play Billing answers that billing is unavailable. */
class PurchasesTest : SdkTestBase() {
    private val unavailable = Regex("\\{\"code\":3,\"data\":\".*\"\\}")

    @Test
    fun queryProductListTellsUnity() {
        launchGame()
        initSdk()
        bridge.km_queryProductList()
        val answer = awaitUnity("km_didQueryProductList")
        assertTrue(answer, answer.matches(unavailable))
    }

    @Test
    fun buyProductTellsUnityAndIsDroppedWithoutAnActivity() {
        // This first buy comes before any activity exists, so it gets no answer, which is why one
        // answer is counted.
        bridge.km_buyProduct("coins_100")
        launchGame()
        bridge.km_buyProduct("coins_100")
        val answer = awaitUnity("km_didBuyProduct")
        assertTrue(answer, answer.matches(unavailable))
        assertEquals(1, unity("km_didBuyProduct").size)
    }

    @Test
    fun restorePurchasesTellsUnity() {
        // Restoring needs neither an activity nor init.
        bridge.km_restorePurchases()
        val answer = awaitUnity("km_didRestorePurchases")
        assertTrue(answer, answer.matches(unavailable))
    }
}
