/*
 * Replays a script of text commands against SnLinphoneModule as the uni-app runtime would,
 * printing each global event, JS callback answer and started activity as one line through say. The
 * first word of a line picks what runs: grant or deny answers the last permission request,
 * manufacturer sets Build.MANUFACTURER, peer calls a LinphoneManager method on a second manager,
 * and any other word calls the module's UniJSMethod of that name. Remaining words fill the
 * arguments by parameter type. Run as a test, it reads the file named by the calls property, or
 * calls.txt.
 */
package com.jallavel.snplugin.linphone

import android.app.Activity
import android.content.pm.PackageManager

import com.alibaba.fastjson.JSONObject

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance

import java.io.File
import java.lang.reflect.Method

import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment

/** The example host, in the uni-app runtime's place (README): mvn test -Dtest=UniAppHost -Dcalls=FILE */
@RunWith(RobolectricTestRunner::class)
class UniAppHost {
    var say: (String) -> Unit = ::println
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { ShadowEnvironment.addExternalDir("sdcard") }
    /**
     * Events the module fires come back here and print as "event name data".
     */
    val module = SnLinphoneModule().also { it.mUniSDKInstance = UniSDKInstance(activity) { name, data -> say("event $name $data") } }
    /**
     * Built directly rather than through getInstance, so it has its own core apart from the shared
     * instance.
     */
    val peer = LinphoneManager(activity)

    @Test
    fun run() = File(System.getProperty("calls") ?: "src/test/resources/calls.txt").forEachLine { run(it) }

    fun run(line: String) {
        // Splits on single spaces, so two spaces in a row give an empty word.
        val words = line.split(" ")
        // Read before the command runs, so grant and deny answer a request made by an earlier
        // line.
        val request = shadowOf(activity).lastRequestedPermission
        when (words[0]) {
            "grant", "deny" -> module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (words[0] == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            "manufacturer" -> ShadowBuild.setManufacturer(words[1])
            "peer" -> call(peer, LinphoneManager::class.java.methods.first { it.name == words[1] }, words.drop(2))
            else -> call(module, SnLinphoneModule::class.java.methods.first { it.name == words[0] && it.isAnnotationPresent(UniJSMethod::class.java) }, words.drop(1))
        }
        // Drains every activity this line started, printing each one except permission requests,
        // which later grant or deny lines answer.
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) say("activity " + intent.toUri(0))
        }
    }

    private fun call(target: Any, method: Method, args: List<String>) {
        val words = args.iterator()
        // Each parameter takes the next word unless its type is filled otherwise: Boolean is true
        // only for "true" in any case, JSONObject gets an empty object, UniJSCallback prints
        // "callback name data", and Call takes the peer's last call without using a word. Example:
        // "peer startCall carol false" becomes startCall("carol", false); too few words makes next
        // throw.
        method.invoke(target, *method.parameterTypes.map {
            when (it) {
                Boolean::class.java -> words.next().toBoolean()
                JSONObject::class.java -> JSONObject()
                UniJSCallback::class.java -> UniJSCallback { data -> say("callback ${method.name} $data") }
                Call::class.java -> peer.lastCall
                else -> words.next()
            }
        }.toTypedArray())
    }
}
