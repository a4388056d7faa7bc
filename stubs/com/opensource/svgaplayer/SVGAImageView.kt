package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** Stand-in for the SVGA animation player view: shows nothing animated. */
class SVGAImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    /** Starts playing. */
    fun startAnimation() {}

    /** Stops playing and releases the animation. */
    fun stopAnimation() {}
}
