/** Stand-in for the Google Mobile Ads ad screen: a plain Activity. */
package com.google.android.gms.ads

import android.app.Activity

class AdActivity : Activity()
