/*
 * Declares no-op hooks for Linphone call lifecycle events and errors, so subclasses override only
 * the events they need.
 */
package com.jallavel.snplugin.linphone.callback;

import org.linphone.core.Call;
import org.linphone.core.Reason;

public abstract class PhoneCallback{
    public void outgoingInit(Call call){}
    public void incomingCall(Call call){}
    public void callConnected(Call call){}
    public void callEnd(Call call){}
    public void callReleased(Call call){}
    public void error(Reason reason,String msg){}
}
