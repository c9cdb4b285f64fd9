// Stand-in for the Linphone SDK (no registry serves it): the members LinphoneManager calls, on one
// in-process network where registering binds user@domain to its Core; no media.
package org.linphone.core

private val network = HashMap<String, Core>()

private fun key(address: Address?) = "${address?.username}@${address?.domain}"

enum class RegistrationState { None, Progress, Ok, Cleared, Failed; fun toInt() = ordinal }

enum class Reason { None, NoResponse, Forbidden, Declined, NotFound; fun toInt() = ordinal }

class Address(val username: String, val domain: String)

class AuthInfo(val username: String, val password: String?)

class CallParams { var isVideoEnabled = false }

class ProxyConfig {
    var identityAddress: Address? = null
    var serverAddr: String? = null
    var isRegisterEnabled = false
    var state = RegistrationState.None
}

open class CoreListenerStub {
    open fun onRegistrationStateChanged(core: Core, proxyConfig: ProxyConfig, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

object Factory {
    fun instance() = this
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Any?) = Core()
    fun createAuthInfo(username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?) =
        AuthInfo(username, passwd)
    fun createAddress(address: String) =
        Regex("(?:sip:)?(.*)@(.*)").matchEntire(address)?.let { Address(it.groupValues[1], it.groupValues[2]) }
}

class Core {
    internal val listeners = ArrayList<CoreListenerStub>()
    private val proxyConfigs = ArrayList<ProxyConfig>()
    private val authInfos = ArrayList<AuthInfo>()
    val calls = ArrayList<Call>()
    var defaultProxyConfig: ProxyConfig? = null
    var isMicEnabled = true

    fun addListener(listener: CoreListenerStub) { listeners += listener }
    /**
     * start does nothing here, unlike the Linphone SDK, where it starts the core.
     */
    fun start() {}
    fun stop() { network.values.removeAll { it == this } }
    fun addAuthInfo(info: AuthInfo) { authInfos += info }
    fun clearAllAuthInfo() = authInfos.clear()
    fun createProxyConfig() = ProxyConfig()
    fun createCallParams(call: Call?) = CallParams()

    /**
     * Registration finishes inside this call here, firing Progress then Ok or Failed before it
     * returns; in the Linphone SDK it goes over the network and the states arrive later through
     * the listener.
     */
    fun addProxyConfig(config: ProxyConfig) {
        proxyConfigs += config
        if (!config.isRegisterEnabled) return
        setState(config, RegistrationState.Progress)
        val address = config.identityAddress
        val ok = address != null && address.username != "" && address.domain != "" &&
            authInfos.any { it.username == address.username && !it.password.isNullOrEmpty() }
        if (ok) network[key(address)] = this
        setState(config, if (ok) RegistrationState.Ok else RegistrationState.Failed)
    }

    fun clearProxyConfig() {
        defaultProxyConfig = null
        proxyConfigs.forEach { network.remove(key(it.identityAddress), this); setState(it, RegistrationState.Cleared) }
        proxyConfigs.clear()
    }

    private fun setState(config: ProxyConfig, state: RegistrationState) {
        config.state = state
        listeners.forEach { it.onRegistrationStateChanged(this, config, state, state.name) }
    }

    fun interpretUrl(url: String) =
        Factory.createAddress(if ('@' in url) url else url + "@" + defaultProxyConfig?.identityAddress?.domain)

    /**
     * Calls reach only cores registered in this process, and the callee rings before this returns;
     * the SDK sends the invite over SIP.
     */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call {
        val call = Call(this, params)
        call.setState(Call.State.OutgoingInit)
        val callee = network[key(address)] ?: return call.also { it.fail(Reason.NotFound) }
        call.peer = Call(callee, params).also { it.peer = call; it.setState(Call.State.IncomingReceived) }
        call.setState(Call.State.OutgoingProgress)
        return call
    }
}

class Call internal constructor(private val core: Core, val currentParams: CallParams) {
    enum class State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, End, Error, Released }

    var state = State.Idle
    var reason = Reason.None
    internal var peer: Call? = null

    init { core.calls += this }

    internal fun setState(state: State, message: String = state.name) {
        this.state = state
        if (state == State.Released) core.calls -= this
        core.listeners.forEach { it.onCallStateChanged(core, this, state, message) }
    }

    internal fun fail(reason: Reason) {
        this.reason = reason
        setState(State.Error, reason.name)
        setState(State.Released)
    }

    private fun both(vararg states: State) = states.forEach { setState(it); peer!!.setState(it) }

    fun accept() {
        if (state == State.IncomingReceived) both(State.Connected, State.StreamsRunning)
    }

    fun decline(reason: Reason) {
        setState(State.End)
        setState(State.Released)
        peer!!.fail(reason)
    }

    fun terminate() = both(State.End, State.Released)
}
