/*
 * Forwards remote-control start and end broadcasts to the page's onRmtNotification handler as a
 * JSON RmtNotification.
 */
package com.galbero.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.GsonUtils
import com.github.lzyzsd.jsbridge.BridgeWebView

class RmtReceiver : BroadcastReceiver() {

    var webViewInstance: BridgeWebView? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        notifyToWebView(intent?.action)
    }

    fun notifyToWebView(action: String?) {
        // Only START_CONTROL gives true. END_CONTROL, INITIAL, a null action or anything else
        // gives false.
        val isControlling = when (action) {
            ACTION_START_CONTROL -> true
            ACTION_END_CONTROL -> false
            else -> false
        }
        // Nothing is sent while webViewInstance is unset, and the page's reply is ignored.
        webViewInstance?.callHandler(
            "onRmtNotification",
            GsonUtils.toJson(RmtNotification(isControlling)
            )
        ) {
            // do nothing...
        }
    }

    companion object {
        const val ACTION_INITIAL = "INITIAL"
        const val ACTION_START_CONTROL = "com.galbero.webcontrol.START_CONTROL"
        const val ACTION_END_CONTROL = "com.galbero.webcontrol.END_CONTROL"
    }

}
