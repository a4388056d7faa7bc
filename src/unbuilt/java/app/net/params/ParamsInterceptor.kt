/*
 * Adds a "pub" query parameter to outgoing OkHttp requests, except requests to the base URL's host
 * or to the dist path, which pass through unchanged. The pub value comes from loadPub, which runs
 * on the executor dispatcher while the calling thread waits in runBlocking. A params map holds
 * build and device values, and an observer on the main thread updates its "n" entry and sets
 * needsRefresh when the observed value changes.
 */
package app.net.params

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import app.net.state.StateHolder
import app.sdk.AppDispatchers
import app.sdk.net.config.BaseUrl
import app.sdk.net.okhttp.CommonParams
import app.sdk.net.okhttp.NParamChangedMessage
import app.sdk.net.okhttp.loadPub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.atomic.AtomicBoolean

class ParamsInterceptor : Interceptor {


    /**
     * Starts with eleven entries, so the isEmpty check in intercept is false unless entries are
     * removed; "n" begins at 100 until the observer replaces it.
     */
    val params = hashMapOf<String, Any>(
        "u" to CommonParams.paramU(),
        "v" to 2671,
        "p" to CommonParams.paramP(),
        "s" to CommonParams.paramS(),
        "c" to CommonParams.paramC(),
        "l" to CommonParams.paramL(),
        "o" to Build.VERSION.SDK_INT,
        "d" to CommonParams.paramD(),
        "b" to Build.BRAND,
        "m" to Build.MODEL,
        "n" to 100
    )

    var pubValue: String = ""
    val needsRefresh = AtomicBoolean(true)

    init {
        // LiveData.observeForever must be called on the main thread, hence Dispatchers.Main; the
        // observer is never removed.
        GlobalScope.launch(Dispatchers.Main) {
            val liveData = StateHolder.get().nParamLiveData
            liveData.observeForever {
                // The comparison uses equals on boxed values, so repeated emissions of the same
                // value do not set the flag again.
                if (params["n"] != it) {
                    params["n"] = it
                    needsRefresh.set(true)
                    NParamChangedMessage(it)
                }
            }
        }
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest: Request = chain.request()
        // Requests to the base URL's host and to the dist endpoint pass through unchanged
        if (params.isEmpty() || Uri.parse(BaseUrl.get()).host == originalRequest.url().host()
            || originalRequest.url().encodedPath().endsWith("/pa/v3/dist", true)
        ) {
            val response: Response = chain.proceed(originalRequest)
            ResponseCodeMessage(response.cacheResponse()?.code())
            return response
        }
        val builder: HttpUrl.Builder = originalRequest.url().newBuilder()
        builder.scheme(originalRequest.url().scheme())
        builder.host(originalRequest.url().host())
        // This blocks the OkHttp thread until loadPub returns; the result is cast to String?, and
        // a null or empty result adds no parameter.
        var pub: String? = runBlocking {
            GlobalScope.async(AppDispatchers.executorDispatcher) {
                return@async loadPub(this@ParamsInterceptor)
            }.await()
        } as String?

        if (!TextUtils.isEmpty(pub)) {
            builder.addQueryParameter("pub", pub)
        }

        // Only the URL is replaced; the method, body and headers are carried over by newBuilder.
        originalRequest = originalRequest.newBuilder().method(originalRequest.method(), originalRequest.body())
            .url(builder.build())
            .build()

        return chain.proceed(originalRequest)

    }
}
