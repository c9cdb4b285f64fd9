/*
 * Drives SnLinphoneModule under Robolectric through UniAppHost, feeding it command lines like the
 * sample script and comparing what the host prints: events, callbacks and started activities.
 * host.peer, a second LinphoneManager, plays the other SIP party on an in-process network, so
 * registering and calling need no server. setUp clears the shared manager and sends the host's
 * output to out; run empties out before each batch, so each assertion sees only its own commands'
 * lines.
 */
package com.jallavel.snplugin.linphone

import android.app.Activity
import android.content.ComponentName
import android.provider.Settings

import java.io.File

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Reason
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnLinphoneModuleTest {
    private val out = ArrayList<String>()
    private lateinit var host: UniAppHost

    @Before
    fun setUp() {
        // LinphoneManager is one per process: each test starts with a new one.
        LinphoneManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host = UniAppHost().also { it.say = { line -> out += line } }
    }

    /**
     * Returns a copy, so a later run clearing out cannot change a result already held.
     */
    private fun run(vararg lines: String) = out.apply { clear(); lines.forEach(host::run) }.toList()

    /**
     * Leaves alice registered through the module and bob through the peer, both on sip.test, so
     * calls can go either way.
     */
    private fun registered() = run("start", "register alice pw sip.test", "peer createProxyConfig bob pw sip.test")

    /**
     * Example: states(1, 4) gives two registerChange lines, with state=1 and state=4.
     */
    private fun states(vararg states: Int) = states.map { "event registerChange {state=$it}" }

    @Test
    fun sampleCallsPrintWhatTheJobsPromise() {
        host.run()
        assertEquals(File("src/test/resources/calls.out").readLines(), out)
        // The sample script must have asked for exactly one permission, the microphone.
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(host.peer.lastCall)
    }

    @Test
    fun startAndStopTheForegroundService() {
        run("start")
        val intent = shadowOf(host.activity.application).nextStartedService
        // The started intent is fed to a real service object to check it goes to the foreground;
        // the second start, with a null intent, must not throw.
        val service = Robolectric.buildService(MyCoreService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        service.onStartCommand(null, 0, 2)
        assertEquals(listOf<String>(), run("stop", "register alice pw sip.test"))
        assertNotNull(shadowOf(host.activity.application).nextStoppedService)
    }

    @Test
    fun registerFailsWithoutPassword() = assertEquals(states(1, 4), run("start", "register carol  sip.test"))

    @Test
    fun loginReplacesTheAccount() {
        registered()
        // Expects alice's account Cleared (3), then carol Progress and Ok (1, 2); the peer's
        // "carol" gets the domain sip.test appended, reaching the module as an incoming call.
        assertEquals(states(3, 1, 2) + "event incomingCall null", run("login carol pw sip.test", "peer startCall carol false"))
    }

    @Test
    fun declineCallEndsInDeclinedForTheCaller() {
        registered()
        run("peer startCall alice false")
        // The caller's call is kept here because once it fails it is released and no longer
        // lastCall.
        val caller = host.peer.lastCall!!
        assertEquals(listOf("event callEnd null", "event callReleased null"), run("declineCall"))
        assertEquals(Reason.Declined, caller.reason)
    }

    @Test
    fun checkRecordIsFalseWhenASettingIsOff() {
        // Turns the auto-record setting off, so checkRecord must answer false with code 200.
        Settings.Secure.putInt(host.activity.contentResolver, "enable_record_auto_key", 0)
        assertEquals(listOf("""callback checkRecord {"result":false,"code":"200"}"""), run("checkRecord"))
    }

    /**
     * Each maker name, given in a different case, must open one FeaturesSetting screen.
     */
    @Test
    fun startRecordOpensHuaweiAndOppoScreens() =
        assertEquals(2, run("manufacturer HUAWEI", "startRecord", "manufacturer oppo", "startRecord").count { "FeaturesSetting" in it })

    @Test
    fun weChatActivitiesOpenByNameAndCloseUnpaid() {
        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            // Looked up in the manifest, so the declared names and exported flag are checked; each
            // built activity must finish at once with a cancelled result.
            val info = host.activity.packageManager.getActivityInfo(ComponentName("uni.UNI0BA0120", "uni.UNI0BA0120.wxapi.$name"), 0)
            val activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java)).setup().get()
            assertTrue(info.exported && activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
