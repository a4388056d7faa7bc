package com.free.vpn.library.base

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base screen: sets the layout, then calls initViews, initData and initModels; holds the small
 * helpers the screens share.
 */
abstract class BaseActivity(@LayoutRes private val layoutId: Int) : ComponentActivity() {

    val TAG: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initViews()
        initData()
        initModels()
    }

    open fun initViews() {}

    open fun initData() {}

    open fun initModels() {}

    /** Runs action on the main thread after delayMillis, unless the screen is destroyed first. */
    fun postDelayed(delayMillis: Long, action: () -> Unit) {
        lifecycleScope.launch {
            delay(delayMillis)
            action()
        }
    }

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun log(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun logException(msg: String, e: Throwable) {
        Log.e(TAG, msg, e)
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** VISIBLE when visible, else GONE. */
    fun visibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /** Goes to the home screen and leaves this screen as it is. */
    fun backToHome() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** A lazy for main-thread use, without synchronisation. */
    fun <T> simpleLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
}
