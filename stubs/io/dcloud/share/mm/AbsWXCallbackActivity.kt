// Stand-in for the uni-app runtime's WeChat share and sign-in callback: it closes.
package io.dcloud.share.mm

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
