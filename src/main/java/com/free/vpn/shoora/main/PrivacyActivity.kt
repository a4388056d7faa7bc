package com.free.vpn.shoora.main

import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R

/** Shows the privacy policy text. */
class PrivacyActivity : BaseActivity(R.layout.activity_privacy)
