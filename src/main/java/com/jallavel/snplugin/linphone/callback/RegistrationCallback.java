package com.jallavel.snplugin.linphone.callback;

/**
 * The hook defaults to a no-op; state is RegistrationState.toInt().
 */
public abstract class RegistrationCallback{
    public void onChangeState(int state){}
}
