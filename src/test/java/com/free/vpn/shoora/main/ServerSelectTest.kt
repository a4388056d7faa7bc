/*
 * Robolectric tests of the server list and server choice. rules() clears the remote server rules
 * and writes one JSON rule per country key, and rows() binds every adapter item by hand to read
 * its name and premium mark. keep and restore save and put back the current server, because
 * ConnectModel and AppPref are process-wide. The restart test builds a second ConnectModel by
 * reflection, then restores VpnCore's listener and drops the selection listener added after the
 * saved count. The last tests call ServerUtils directly for grouping under premiumFirst and for a
 * parcel round trip.
 */
package com.free.vpn.shoora.main

import android.os.Parcel
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppPref
import app.vpn.common.main.home.dialog.VipNotEnoughDialog
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.norderel.main.utils.ServerUtils
import com.free.vpn.shoora.Host
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.ConnectModel
import com.miderex.sdk.exposed.model.Server
import com.vpnsdk.lib.core.VpnCore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import core.net.api.servers.model.Server as ListServer

/**
 * The server screen's groups (backend servers, ServerSettings rules), a pick on the main screen and after a
 * restart, a premium pick while connected.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSelectTest {
    private var saved: Server? = null

    /** The current server outlives a test (ConnectModel and AppPref are process-wide): the pick is undone. */
    @Before
    fun keep() {
        // getCurrentServer is called inside runBlocking, so the saved value is read before the
        // test starts.
        saved = runBlocking { AppPref.getCurrentServer() }
    }

    @After
    fun restore() {
        ConnectModel.instance().setCurrentServer(saved)
        // Waits until the stored server matches the saved one, so the next test starts from it.
        Host.waitFor { runBlocking { AppPref.getCurrentServer() } == saved }
    }

    /**
     * Clearing first means each call replaces all earlier rules instead of adding to them.
     */
    private fun rules(edit: (android.content.SharedPreferences.Editor) -> Unit) =
        PreferencesProvider.getPreferences("buss", "server_rules").edit().clear().also(edit).commit()

    /**
     * Builds one country's rule as JSON with limit, premiumLimit, fallbackLimit,
     * premiumFallbackLimit and level.
     */
    private fun rule(limit: Int, premiumLimit: Int, fallback: Int, premiumFallback: Int, level: Int) =
        """{"limit":$limit,"premiumLimit":$premiumLimit,"fallbackLimit":$fallback,"premiumFallbackLimit":$premiumFallback,"level":$level}"""

    /** Each row of the list bound as the screen binds it: its name, "*" when the premium mark shows. */
    private fun rows(screen: ServerSelectActivity): List<Pair<String, View>> {
        val list = screen.findViewById<RecyclerView>(R.id.serverList)
        // Binding through createViewHolder and bindViewHolder skips layout, so rows below the
        // visible area are included.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            val mark = if (row.findViewById<View>(R.id.serverPremium).visibility == View.VISIBLE) "*" else ""
            row.findViewById<TextView>(R.id.serverName).text.toString() + mark to row
        }
    }

    @Test
    fun screenListsRuledGroupsAndAPickShowsOnMainAndSurvivesRestart() {
        // us on top (level 5); sg listed nowhere (limit 0); jp listed but never recommended (no fallback).
        rules {
            it.putString("us", rule(3, 2, 1, 1, 5)).putString("sg", rule(0, 0, 1, 1, 0)).putString("jp", rule(3, 2, 1, 0, 0))
        }
        val main = Host.launch()
        main.findViewById<View>(R.id.serverView).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(ServerSelectActivity::class.java, intent).setup().get()
        var rows = rows(screen)
        // The list fills asynchronously, so rows are read again until the adapter has items.
        assertTrue(Host.waitFor { rows = rows(screen); rows.isNotEmpty() })
        assertEquals(
            listOf(
                "Recommended", "New York", "Frankfurt", "Los Angeles*",
                "United States", "New York", "Los Angeles*", // free and premium neighbours joined
                "Germany", "Frankfurt", "United Kingdom", "London", "Netherlands", "Amsterdam",
                "Japan", "Tokyo*", "Germany", "Berlin*", "United Kingdom", "Manchester*", "Netherlands", "Rotterdam*"
            ), rows.map { it.first }
        )

        // Index 6 is the "Los Angeles*" row of the United States group: Recommended, New York,
        // Frankfurt, Los Angeles*, United States, New York, Los Angeles*.
        rows[6].second.performClick()
        assertTrue(screen.isFinishing)
        // The pick as it is expected to be stored: id 2, premium true, country US.
        val picked = Server(2, "Los Angeles", "United States", "US", true, 2, null, null)
        Host.idle()
        val view = main.findViewById<View>(R.id.serverView)
        assertEquals("United States", view.findViewById<TextView>(R.id.serverName).text.toString())
        // createdFromResId gives the resource the drawable was loaded from, so the test checks
        // that the flag is the US one.
        assertEquals(R.drawable.flag_us, shadowOf(view.findViewById<ImageView>(R.id.serverFlag).drawable).createdFromResId)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.serverPremium).visibility)
        // The pick is stored asynchronously, so the test polls until AppPref returns it.
        assertTrue(Host.waitFor { runBlocking { AppPref.getCurrentServer() } == picked })

        // A restart: the process's next ConnectModel (the singleton is built once per process) restores the pick.
        val listener = VpnCore.listener
        // The listener and the list size are saved first so that the extra ConnectModel's
        // registrations can be undone right after it is built.
        val selection = VpnCore.serverSelectionListeners.size
        val next = ConnectModel::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        VpnCore.setListener(listener)
        // Removes the entry appended at the old size, which leaves the live model's listener in
        // place.
        VpnCore.serverSelectionListeners.removeAt(selection)
        // The new model must read the pick back from storage.
        assertTrue(Host.waitFor { next.getCurrentServer() == picked })
    }

    @Test
    fun premiumPickWhileConnectedNeedsAVipTime() {
        val service = Host.registerService()
        val main = Host.launch()
        main.findViewById<View>(R.id.btnConnect).performClick()
        // Consent is answered on each poll until VpnCore reports that it is connected.
        assertTrue(Host.waitFor(20) { Host.answerConsent(main, true); VpnCore.isConnected() })
        fun pickBerlin(): ServerSelectActivity {
            main.findViewById<View>(R.id.serverView).performClick()
            val intent = shadowOf(main).nextStartedActivity
            val screen = Robolectric.buildActivity(ServerSelectActivity::class.java, intent).setup().get()
            var rows = rows(screen)
            assertTrue(Host.waitFor { rows = rows(screen); rows.isNotEmpty() })
            rows.first { it.first == "Berlin*" }.second.performClick()
            return screen
        }
        AppPref.premiumUseTime = 0
        val screen = pickBerlin()
        // With no VIP time, picking Berlin shows VipNotEnoughDialog and keeps the server screen
        // open.
        assertTrue(ShadowDialog.getLatestDialog() is VipNotEnoughDialog && !screen.isFinishing)
        Host.idle(1000)
        // After a second the service is still on server 1, so the refused pick changed nothing.
        assertEquals(1, service.currentProxy!!.serverId)

        AppPref.premiumUseTime = 1
        pickBerlin()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        // With one unit of VIP time, Yes uses it up (1 to 0) and the service switches to server 6
        // while staying connected.
        assertEquals(0, AppPref.premiumUseTime)
        assertTrue(Host.waitFor(20) { service.currentProxy?.serverId == 6 && VpnCore.isConnected() })
        // Disconnects so that restore and later tests start unconnected.
        ConnectModel.instance().stopConnection()
        assertTrue(Host.waitFor(20) { ConnectModel.instance().getState().isUnconnected() })
    }

    @Test
    fun premiumFirstPutsPremiumAheadAndEntriesAreLevelledByPing() {
        // Only the premiumFirst flag is set; clear() removes every country rule.
        rules { it.putBoolean("premiumFirst", true) }
        val groups = runBlocking { ServerUtils.getServerGroup() }
        // Levels by ping position, highest first: the first 51% 0, to 71% 1, to 91% 2, the rest 3.
        assertEquals(
            listOf(
                "recommend:Tokyo0/Singapore0/Frankfurt0", "jp:Tokyo0", "de:Berlin0", "gb:Manchester1", "nl:Rotterdam2",
                "us:Los Angeles3", "sg:Singapore0", "de:Frankfurt0", "gb:London1", "nl:Amsterdam2", "us:New York3"
            ), groups.map { g -> g.groupId + ":" + g.servers.joinToString("/") { it.name + it.level } }
        )
    }

    @Test
    fun parcelRoundTripKeepsEveryField() {
        val server = ListServer(65, "Tokyo", "Japan", "JP", true, 120, "7", "121")
        val parcel = Parcel.obtain()
        // setDataPosition(0) rewinds the parcel so that CREATOR reads from the start of what was
        // written.
        ServerUtils.toParcelable(server)!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The server read back must equal the original in every field, including the last two
        // strings.
        assertEquals(server, ServerUtils.toServer(ServerUtils.ParcelableServer.CREATOR.createFromParcel(parcel)))
        parcel.recycle()
    }
}
