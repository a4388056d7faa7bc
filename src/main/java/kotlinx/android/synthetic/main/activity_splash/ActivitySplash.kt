/*
 * Typed extension properties expose the splash layout's views on any Activity; every read calls
 * findViewById anew, so nothing is cached. Host uses them to walk the new-user guide.
 */
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.free.vpn.shoora.R
import com.opensource.svgaplayer.SVGAImageView

// The views of layout activity_splash, looked up by id.
val Activity.newUserLayout: View get() = findViewById(R.id.newUserLayout)
val Activity.logoLayout: View get() = findViewById(R.id.logoLayout)
val Activity.selectedIv: ImageView get() = findViewById(R.id.selectedIv)
val Activity.privatePolicyTv: TextView get() = findViewById(R.id.privatePolicyTv)
/**
 * Host.launch clicks this when the selection image's state differs from the wanted auto-connect
 * choice.
 */
val Activity.selectedLayout: View get() = findViewById(R.id.selectedLayout)
val Activity.enterTv: TextView get() = findViewById(R.id.enterTv)
/**
 * Host.launch checks this box before it clicks enterTv.
 */
val Activity.agreeCheckBox: CompoundButton get() = findViewById(R.id.agreeCheckBox)
val Activity.progressTips: TextView get() = findViewById(R.id.progressTips)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.logoSVGA: SVGAImageView get() = findViewById(R.id.logoSVGA)
val Activity.nameSVGA: SVGAImageView get() = findViewById(R.id.nameSVGA)
