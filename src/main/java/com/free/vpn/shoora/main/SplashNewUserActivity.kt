package com.free.vpn.shoora.main

import androidx.activity.ComponentActivity

/** The new-user guide screen of other builds; this build shows the guide on the splash. */
class SplashNewUserActivity : ComponentActivity()
