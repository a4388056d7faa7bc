package com.free.vpn.shoora.main

import android.app.Activity
import android.content.Intent
import android.widget.Button
import app.util.NetworkUtils
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.vpnsdk.lib.core.VpnCore

/** Connection test: answers request 1023 with EXTRA_RESULT 1 (fine) or 2 (needs a fix). */
class NetworkTestActivity : BaseActivity(R.layout.activity_network_test) {

    override fun initViews() {
        findViewById<Button>(R.id.btnTest).setOnClickListener { test() }
        if (intent.getBooleanExtra(EXTRA_TEST_FIRST, false)) test()
    }

    /** Fine when the network is up and the VPN is connected. */
    private fun test() {
        val fine = NetworkUtils.isNetworkAvailable(this) && VpnCore.isConnected()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, if (fine) 1 else 2))
        finish()
    }

    companion object {
        private const val EXTRA_TEST_FIRST = "EXTRA_TEST_FIRST"
        private const val EXTRA_RESULT = "EXTRA_RESULT"

        fun start(activity: Activity) = startTest(activity, false)

        /** Opens the test screen; [testFirst] runs the test at once. */
        fun startTest(activity: Activity, testFirst: Boolean) = activity.startActivityForResult(
            Intent(activity, NetworkTestActivity::class.java).putExtra(EXTRA_TEST_FIRST, testFirst), 1023
        )
    }
}
