/*
 * Turns network broadcasts into a JS bridge call. On any intent it reads fresh Ethernet details
 * through IOUtil and sends them as JSON to the page's onNetNotification handler.
 */
package com.galbero.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.GsonUtils
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.galbero.core.data.EthernetInfo

class NetReceiver : BroadcastReceiver() {

    /**
     * The owner must set this before events arrive; while it is null, the gathered results are
     * dropped.
     */
    var webViewInstance: BridgeWebView? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            notifyToWebView(it)
        }
    }

    fun notifyToWebView(context: Context) {
        IOUtil.getEthernetInfo(context, object : IOUtil.EthernetInfoCallBack {
            override fun onCallBack(result: EthernetInfo) {
                webViewInstance?.callHandler("onNetNotification", GsonUtils.toJson(result), {
                    // do nothing...
                })
            }
        })
    }

    companion object {
        const val ACTION_INITIAL = "INITIAL"
        const val ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"
    }

}
