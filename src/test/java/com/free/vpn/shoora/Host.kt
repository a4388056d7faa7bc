package com.free.vpn.shoora

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.init.InitHelper
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.SplashActivity
import kotlinx.android.synthetic.main.activity_splash.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The phone's part that Robolectric lacks, for the start and the tests: it hands the real
 * VpnAppService binder to bindService, answers the VPN consent screen as the user would, and
 * walks the app from its launcher to the main screen.
 */
object Host {
    val app: VpnApplication get() = RuntimeEnvironment.getApplication() as VpnApplication

    /** Builds the service and registers its binder for the SDK's bind intent. */
    fun registerService(): VpnAppService {
        val service = Robolectric.buildService(VpnAppService::class.java).create().get()
        val intent = Intent(app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, VpnAppService::class.java), service.onBind(intent)
        )
        return service
    }

    /** Runs the main looper for the given time, letting background threads post to it. */
    fun idle(millis: Long = 0) {
        val end = System.currentTimeMillis() + 50
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        } while (System.currentTimeMillis() < end)
    }

    /** Idles until [done] holds, up to [seconds] of real time; each step advances the clock. */
    fun waitFor(seconds: Int = 10, stepMillis: Long = 100, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            Thread.sleep(10)
        }
        return true
    }

    /** The user answers the VPN consent screen that [activity] opened, if any. */
    fun answerConsent(activity: Activity, yes: Boolean): Boolean {
        // plain starts (request code -1) are listed too; only a request for a result is answered
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 } ?: return false
        if (yes) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }

    /** Launches the manifest's launcher activity (the splash). */
    fun splash(): SplashActivity {
        waitFor { InitHelper.vpnStatus != 0 }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<SplashActivity>, launcher).setup().get()
    }

    /**
     * Launches the splash and follows it to the main screen; on a first run the user agrees to the
     * policy on the guide, with auto-connect as [autoConnect] says.
     */
    fun launch(autoConnect: Boolean = false, onSplash: (SplashActivity) -> Unit = {}, mainIntent: (Intent) -> Intent = { it }): MainActivity {
        val splash = splash()
        idle(100)
        onSplash(splash)
        if (splash.newUserLayout.isShown) {
            if (splash.selectedIv.isSelected != autoConnect) splash.selectedLayout.performClick()
            splash.agreeCheckBox.isChecked = true
            splash.enterTv.performClick()
        }
        var next: Intent? = null
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        return Robolectric.buildActivity(MainActivity::class.java, mainIntent(next!!)).setup().get()
    }

    /** The visible texts of a screen, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
