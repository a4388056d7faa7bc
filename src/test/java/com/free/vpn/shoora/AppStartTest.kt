package com.free.vpn.shoora

import android.content.Intent
import android.net.Uri
import com.free.vpn.shoora.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric (README): VpnApplication, the launcher splash, then the main
 * screen, whose texts are printed. -Dstart.uri=norderel://autoconnect or -Dstart.action=connect
 * hands a deep link or an action to the main screen; the user says yes to the VPN consent screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheMainScreen() {
        Host.registerService()
        val main = Host.launch(onSplash = { splash ->
            println("Screen: ${splash.javaClass.simpleName}")
            Host.texts(splash).forEach { println("  $it") }
        }) { intent ->
            System.getProperty("start.uri")?.let { intent.data = Uri.parse(it) }
            System.getProperty("start.action")?.let { intent.action = it }
            intent
        }
        Host.idle(1500)
        if (Host.answerConsent(main, true)) Host.waitFor(20) { main.findViewById<android.view.View>(R.id.btnStop).isShown }
        Host.idle(500)
        println("Screen: ${main.javaClass.simpleName}")
        Host.texts(main).forEach { println("  $it") }
        assertEquals(MainActivity::class.java, main.javaClass)
        assertTrue(Host.texts(main).contains(main.getString(R.string.to_connect)) || System.getProperty("start.uri") != null || System.getProperty("start.action") != null)
    }
}
