/*
 * Turns media mount and unmount broadcasts, plus a non-system initial action, into a JSON message
 * sent to the web page's "onUsbNotification" handler. onReceive logs the intent and passes its
 * action to notifyToWebView, which can also be called directly. While webViewInstance is null, the
 * work still runs but nothing is sent.
 */
package com.galbero.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ShellUtils
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.galbero.util.DiskUtil

class UsbReceiver : BroadcastReceiver() {

    var webViewInstance: BridgeWebView? = null

    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        val info = intent?.toString() ?: ""

        Log.i("usb-noti", info)

        val action = intent?.action

        notifyToWebView(action)
    }

    fun notifyToWebView(action: String?) {
        try {
            // Any other action maps to the empty string, so unrelated broadcasts return below
            // without sending anything.
            val statusString = when (action) {
                Intent.ACTION_MEDIA_MOUNTED -> "MOUNTED"
                Intent.ACTION_MEDIA_UNMOUNTED -> "UNMOUNTED"
                ACTION_INITIAL -> "INITIAL"
                else -> ""
            }

            if (statusString == "") {
                return
            }

            // The flag is queried afresh for each event, not derived from the action.
            val hasRemovableDisk = DiskUtil.hasRemovableDisk()

            if (hasRemovableDisk) {
                ShellUtils.execCmd("su -c \"chmod +r /dev/block/sd*\"", true);
            }

            webViewInstance?.callHandler(
                "onUsbNotification",
                GsonUtils.toJson(UsbNotification(statusString, hasRemovableDisk))
            ) {

            }
        } catch (e: Throwable) {
            // Errors from the disk check, shell call or JSON step are printed and swallowed, so
            // the receiver never throws.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Calling notifyToWebView with this value yields status INITIAL.
         */
        const val ACTION_INITIAL: String = "INITIAL"
    }
}
