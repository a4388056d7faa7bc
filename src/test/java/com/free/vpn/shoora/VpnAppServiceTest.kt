package com.free.vpn.shoora

import com.free.vpn.shoora.utils.SystemEventReceiver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * VpnAppService's system-event receiver, in a JVM of its own: the receiver object outlives a
 * test's application, so no other service may have taken it.
 */
@RunWith(RobolectricTestRunner::class)
class VpnAppServiceTest {
    @Test
    fun aServiceDestroyedBeforeItsReceiverIsAttachedLeavesNoneBehind() {
        Robolectric.buildService(VpnAppService::class.java).create().destroy()
        // the receiver would be attached 10 s after the start
        Thread.sleep(10500)
        val app = Host.app
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === SystemEventReceiver.getInstance() })
    }
}
