// Stand-in for the uni-app runtime: the instance hands events to the host's sink.
package io.dcloud.feature.uniapp.common

import android.content.Context

open class UniModule {
    lateinit var mUniSDKInstance: UniSDKInstance

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray) {}
}

class UniSDKInstance(val context: Context, private val sink: (String, Map<String, Any?>?) -> Unit) {
    fun fireGlobalEventCallback(eventName: String, params: Map<String, Any?>?) = sink(eventName, params)
}
