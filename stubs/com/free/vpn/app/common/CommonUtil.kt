package com.free.vpn.app.common

/** Stand-in for the network service's common request parameters: only keeps the values put. */
class CommonUtil private constructor() {
    private val params = HashMap<String, String>()

    fun put(key: String, value: String) {
        params[key] = value
    }

    companion object {
        private val instance = CommonUtil()

        @JvmStatic
        fun getInstance(): CommonUtil = instance
    }
}
