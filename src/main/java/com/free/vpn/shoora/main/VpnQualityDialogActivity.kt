package com.free.vpn.shoora.main

import androidx.activity.ComponentActivity

/** The connection-quality dialog screen; no splash is shown over it. */
class VpnQualityDialogActivity : ComponentActivity()
