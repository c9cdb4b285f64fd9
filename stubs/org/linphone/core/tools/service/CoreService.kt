// Stand-in for the Linphone SDK's CoreService: runs in the foreground with a notification.
package org.linphone.core.tools.service

import android.app.Notification
import android.app.Service
import android.content.Intent

open class CoreService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showForegroundServiceNotification()
        return START_STICKY
    }

    open fun showForegroundServiceNotification() {
        startForeground(1, Notification.Builder(this, "linphone").setSmallIcon(android.R.drawable.sym_call_incoming).build())
    }
}
