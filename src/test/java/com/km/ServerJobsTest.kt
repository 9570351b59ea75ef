package com.km

import com.km.adsdk.application.AppController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerJobsTest : SdkTestBase() {
    @Test
    fun initWithKnownKeyAnswersInitInfo() {
        launchGame()
        initSdk()
        val answer = unity("km_didInited").last()
        assertTrue(answer, answer.startsWith("{\"code\":0,\"data\":{\"initConfig\":{\"maxLevel\":50"))
        assertTrue(answer.contains(com.km.adsdk.utils.DeviceInfo.getDeviceId()))
        assertEquals(6, AppController.getEnabledModules().size)
    }
}
