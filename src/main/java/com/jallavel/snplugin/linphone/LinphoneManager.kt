/*
 * Wraps one Linphone Core: it sets up a single SIP account, places, answers and ends calls,
 * switches the microphone and speakerphone, and passes the core's registration and call-state
 * events to the RegistrationCallback and PhoneCallback last set. The listener added in init reads
 * those fields when each event arrives, so callbacks can be swapped or cleared at any time, and
 * events that come while a field is null are dropped. start and stop run the core together with
 * MyCoreService. login clears every account and credential before adding the new one. getInstance
 * builds one manager on the application context and returns that same manager on every later call.
 */
package com.jallavel.snplugin.linphone

import android.content.Context
import android.content.Intent
import android.media.AudioManager

import com.jallavel.snplugin.linphone.callback.PhoneCallback
import com.jallavel.snplugin.linphone.callback.RegistrationCallback

import org.linphone.core.*

class LinphoneManager(private val context: Context) {
    private val core = Factory.instance().createCore(null, null, context)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Built once, so stop stops the same service that start started.
    private val service = Intent(context, MyCoreService::class.java)
    private var registrationCallback: RegistrationCallback? = null
    private var phoneCallback: PhoneCallback? = null

    init {
        core.addListener(object : CoreListenerStub() {
            override fun onRegistrationStateChanged(core: Core, proxyConfig: ProxyConfig, state: RegistrationState, message: String) {
                registrationCallback?.onChangeState(state.toInt())
            }

            override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
                val callback = phoneCallback ?: return
                // Only these six states reach the callback; others, such as OutgoingProgress or
                // StreamsRunning, fall to else and are ignored.
                when (state) {
                    Call.State.IncomingReceived -> callback.incomingCall(call)
                    Call.State.OutgoingInit -> callback.outgoingInit(call)
                    Call.State.Connected -> callback.callConnected(call)
                    Call.State.End -> callback.callEnd(call)
                    Call.State.Released -> callback.callReleased(call)
                    Call.State.Error -> callback.error(call.reason, message)
                    else -> {}
                }
            }
        })
    }

    val lastCall: Call?
        get() = core.calls.lastOrNull()

    fun setRegistrationCallback(callback: RegistrationCallback?) { registrationCallback = callback }

    fun setPhoneCallback(callback: PhoneCallback?) { phoneCallback = callback }

    fun start() {
        core.start()
        context.startService(service)
    }

    fun stop() {
        core.stop()
        context.stopService(service)
    }

    fun createProxyConfig(username: String, password: String, domain: String) {
        core.addAuthInfo(Factory.instance().createAuthInfo(username, null, password, null, null, domain))
        val proxyConfig = core.createProxyConfig()
        proxyConfig.identityAddress = Factory.instance().createAddress("sip:$username@$domain")
        proxyConfig.serverAddr = "sip:$domain"
        proxyConfig.isRegisterEnabled = true
        core.addProxyConfig(proxyConfig)
        core.defaultProxyConfig = proxyConfig
    }

    fun login(username: String, password: String, domain: String) {
        removeInvalidProxyConfig()
        createProxyConfig(username, password, domain)
    }

    fun removeInvalidProxyConfig() {
        core.clearProxyConfig()
        core.clearAllAuthInfo()
    }

    // With no default account the left side is null, which never equals Ok, so the result is
    // false.
    fun isReady() = core.defaultProxyConfig?.state == RegistrationState.Ok

    fun startCall(to: String, isVideo: Boolean) {
        val params = core.createCallParams(null)
        params.isVideoEnabled = isVideo
        // If interpretUrl gives null, no call is placed and no callback fires.
        core.inviteAddressWithParams(core.interpretUrl(to) ?: return, params)
    }

    fun answerCall(call: Call) = call.accept()
    fun declineCall(call: Call) = call.decline(Reason.Declined)
    fun terminateCall(call: Call) = call.terminate()
    fun isVideoCall(call: Call) = call.currentParams.isVideoEnabled
    fun enableMic(enable: Boolean) { core.isMicEnabled = enable }
    fun micEnabled() = core.isMicEnabled
    // Speakerphone is an AudioManager setting, unlike the mic, which the core holds.
    fun enableSpeaker(enable: Boolean) { audioManager.isSpeakerphoneOn = enable }
    fun speakerEnabled() = audioManager.isSpeakerphoneOn
    fun toggleSpeaker() = enableSpeaker(!speakerEnabled())

    companion object {
        private var instance: LinphoneManager? = null

        fun getInstance(context: Context) = instance ?: LinphoneManager(context.applicationContext).also { instance = it }
    }
}
