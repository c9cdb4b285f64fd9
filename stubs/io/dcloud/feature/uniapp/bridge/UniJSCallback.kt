// Stand-in for the uni-app runtime: the JS callback that a method answers through.
package io.dcloud.feature.uniapp.bridge

fun interface UniJSCallback {
    fun invoke(data: Any?)
}
