/*
 * Subclasses the Linphone CoreService and overrides the start command and foreground notification
 * hooks, passing both straight to the parent.
 */
package com.jallavel.snplugin.linphone

import android.content.Intent

import org.linphone.core.tools.service.CoreService

class MyCoreService: CoreService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun showForegroundServiceNotification() {
        super.showForegroundServiceNotification()
    }
}
