/*
 * Exposes a Linphone-based SIP phone to uni-app JavaScript, forwarding each @UniJSMethod to the
 * shared LinphoneManager and turning registration and call events back into global events on the
 * uni-app instance. start attaches the two callback objects before starting the manager, and stop
 * clears them before stopping it. Placing a call takes two steps: startCall stores the target and
 * asks for the microphone permission, and onRequestPermissionsResult dials once the answer
 * arrives. The remaining methods check or open vendor call-recording settings and Android
 * all-files access, replying with JSON objects holding a code and a result.
 */
package com.jallavel.snplugin.linphone

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.alibaba.fastjson.JSONObject
import com.jallavel.snplugin.linphone.callback.PhoneCallback
import com.jallavel.snplugin.linphone.callback.RegistrationCallback
import com.jallavel.snplugin.linphone.utils.RomUtil

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import org.linphone.core.Call
import org.linphone.core.Reason

class SnLinphoneModule : UniModule() {
    /**
     * Lazy, so the context is read only on first use; the cast throws if the instance's context is
     * not an Activity.
     */
    private val requireActivity: Activity by lazy {  mUniSDKInstance.context as Activity }
    private val linphoneManager: LinphoneManager by lazy { LinphoneManager.getInstance(mUniSDKInstance.context) }

    /**
     * Passes each registration state change to JS as a registerChange event carrying the raw state
     * integer.
     */
    private var regCallback = object : RegistrationCallback() {
        override fun onChangeState(state: Int) {
            mUniSDKInstance.fireGlobalEventCallback(
                "registerChange",
                mapOf("state" to state)
            )
        }
    }

    /**
     * Maps call events to named global events; only callConnected and error carry data, the rest
     * send null.
     */
    private val phoneCallback = object : PhoneCallback() {
        override fun incomingCall(call: Call) {
            mUniSDKInstance.fireGlobalEventCallback(
                "incomingCall",
                null
            )
        }

        override fun outgoingInit(call: Call) {
            mUniSDKInstance.fireGlobalEventCallback("outgoingInit", null)
        }

        override fun callConnected(call: Call) {
            // Mic and speaker are both switched on before the event is fired, so JS sees them
            // enabled when callConnected arrives.
            linphoneManager.enableMic(true)
            linphoneManager.enableSpeaker(true)
            mUniSDKInstance.fireGlobalEventCallback(
                "callConnected",
                mapOf("isVideo" to linphoneManager.isVideoCall(call))
            )
        }

        override fun callEnd(call: Call) {
            mUniSDKInstance.fireGlobalEventCallback("callEnd", null)
        }

        override fun callReleased(call: Call) {
            mUniSDKInstance.fireGlobalEventCallback("callReleased", null)
        }

        override fun error(reason: Reason, msg: String?) {
            // Falls back to the reason's enum name when no message is given.
            mUniSDKInstance.fireGlobalEventCallback("callError", mapOf("reason" to reason.toInt(),"msg" to (msg?:reason.name)))
        }
    }

    @UniJSMethod
    fun start() {
        // Callbacks are set before start so that events raised while starting are already
        // delivered.
        linphoneManager.setRegistrationCallback(regCallback)
        linphoneManager.setPhoneCallback(phoneCallback)
        linphoneManager.start()
    }

    @UniJSMethod
    fun stop() {
        linphoneManager.setRegistrationCallback(null)
        linphoneManager.setPhoneCallback(null)
        linphoneManager.stop()
    }

    @UniJSMethod
    fun register(username:String,password:String,domain:String) {
        linphoneManager.createProxyConfig(username,password,domain)
    }

    @UniJSMethod
    fun login(username:String,password:String,domain:String) {
        linphoneManager.login(username,password,domain)
    }

    @UniJSMethod
    fun unregister() {
        linphoneManager.removeInvalidProxyConfig()
    }

    @UniJSMethod
    fun micEnabled(callback: UniJSCallback) {
        callback.invoke(linphoneManager.micEnabled());
    }

    @UniJSMethod
    fun speakerEnabled(callback: UniJSCallback) {
        callback.invoke(linphoneManager.speakerEnabled());
    }

    /**
     * Keeps the call target between startCall and the permission result; empty and false until the
     * first startCall.
     */
    private var callPhoneNo = ""
    private var callVideo = false

    @UniJSMethod
    fun startCall(to:String,isVideo:Boolean) {
        // Without a ready registration the call is refused and JS gets noRegister.
        if (!linphoneManager.isReady()) {
            mUniSDKInstance.fireGlobalEventCallback("noRegister", null)
            return
        }
        callPhoneNo = to
        callVideo = isVideo

        // Dialing happens in onRequestPermissionsResult, which matches this request code.
        ActivityCompat.requestPermissions(
            requireActivity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            10080
        )
    }

    @UniJSMethod
    fun answerCall() {
        // With no lastCall the request is silently ignored; the same holds for decline and
        // terminate.
        linphoneManager.lastCall?.let {
            linphoneManager.answerCall(it)
        }
    }

    @UniJSMethod
    fun declineCall() {
        linphoneManager.lastCall?.let {
            linphoneManager.declineCall(it)
        }
    }

    @UniJSMethod
    fun terminateCall() {
        linphoneManager.lastCall?.let {
            linphoneManager.terminateCall(it)
        }
    }

    @UniJSMethod
    fun toggleSpeaker() {
        linphoneManager.toggleSpeaker()
    }

    @UniJSMethod
    fun checkRecord(json: JSONObject, callback: UniJSCallback) {
        val rs = JSONObject()
        rs["code"] = "200"
        // All three vendor checks must pass; a missing setting key counts as true, so the result
        // is false only when a key that exists reads 0, or below API 17, where the Oppo check
        // gives false.
        rs["result"] = checkHuaweiRecord() && checkOppoRecord() && checkXiaomiRecord()
        callback.invoke(rs)
    }

    @UniJSMethod
    fun startRecord(json: JSONObject, callback: UniJSCallback) {
        // The detected ROM picks which settings screen opens; any other ROM gets code 500 and
        // returns before anything is launched.
        if (RomUtil.isMiui()) {
            startXiaomiRecord()
        }
        else if (RomUtil.isEmui()) {
            startHuaweiRecord()
        }
        else if (RomUtil.isOppo()) {
            startOppoRecord()
        }
        else {
            val rs = JSONObject()
            rs["code"] = "500"
            rs["result"] = "不支持的型号"
            callback.invoke(rs)
            return
        }
        // Success here only means the settings screen was launched, not that recording was
        // switched on.
        val rs = JSONObject()
        rs["code"] = "200"
        rs["result"] = "success"
        callback.invoke(rs)
    }

    @UniJSMethod
    fun checkAllFileAccess(json: JSONObject, callback: UniJSCallback) {
        val rs = JSONObject()
        rs["code"] = "200"
        // isExternalStorageManager exists only from API 30, so older versions report access as
        // granted.
        if (Build.VERSION.SDK_INT >= 30){
            rs["result"] = Environment.isExternalStorageManager()
        }else {
            rs["result"] = true
        }
        callback.invoke(rs)
    }

    @UniJSMethod
    fun startAllFileAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            // The package: URI opens the all-files-access page for this app alone.
            val uri = Uri.parse("package:"+mUniSDKInstance.context.packageName)
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            mUniSDKInstance.context.startActivity(intent)
        }else {
            Toast.makeText(mUniSDKInstance.context,"版本太低，不支持",Toast.LENGTH_SHORT).show()
        }
    }

    //启动小米的通话界面  设置的起始类
    fun startXiaomiRecord() {
        // Targets the phone app's settings class by explicit component; NEW_TASK lets the launch
        // work from a non-Activity context.
        val componentName = ComponentName(
            "com.android.phone",
            "com.android.phone.settings.CallRecordSetting"
        )
        val intent = Intent()
        intent.component = componentName
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mUniSDKInstance.context.startActivity(intent)
    }

    //启动华为的通话界面  设置的起始类
    fun startHuaweiRecord() {
        // Same launch pattern, with a different settings class in the phone app.
        val componentName = ComponentName(
            "com.android.phone",
            "com.android.phone.MSimCallFeaturesSetting"
        )
        val intent = Intent()
        intent.component = componentName
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mUniSDKInstance.context.startActivity(intent)
    }

    //启动OPPO的通话界面  设置的起始类
    fun startOppoRecord() {
        val componentName = ComponentName(
            "com.android.phone",
            "com.android.phone.OppoCallFeaturesSetting"
        )
        val intent = Intent()
        intent.component = componentName
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mUniSDKInstance.context.startActivity(intent)
    }


    /**
     * Any non-zero value counts as enabled; a missing key is logged and also treated as enabled.
     */
    fun checkXiaomiRecord(): Boolean {
        try {
            return Settings.System.getInt(
                mUniSDKInstance.context.contentResolver,
                "button_auto_record_call"
            ) != 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Same rule as checkXiaomiRecord, read from Settings.Secure.
     */
    fun checkHuaweiRecord(): Boolean {
        try {
            return Settings.Secure.getInt(
                mUniSDKInstance.context.contentResolver,
                "enable_record_auto_key"
            ) != 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return true
    }

    fun checkOppoRecord(): Boolean {
        try {
            // Settings.Global exists only from API 17, so older versions fall back to 0, which
            // reports recording as off.
            val recordStatus = if (Build.VERSION.SDK_INT >= 17)
                Settings.Global.getInt(
                    mUniSDKInstance.context.contentResolver,
                    "oppo_all_call_audio_record"
                )
            else
                0
            return recordStatus != 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return true
    }


    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<out String>?,grantResults: IntArray) {
        // Only startCall's request is handled; one granted entry is enough, while an empty
        // grantResults array counts as denied and yields permissionFail.
        if (requestCode == 10080) {
            var granted = false
            for (i in grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    granted = true
                    break
                }
            }
            if (granted) {
                // Dials the number and video flag saved by the latest startCall.
                linphoneManager.startCall(callPhoneNo,callVideo)
            }else {
                mUniSDKInstance.fireGlobalEventCallback("permissionFail",null)
            }
        }
    }
}
