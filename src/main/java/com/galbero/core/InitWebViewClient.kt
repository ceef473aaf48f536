package com.galbero.core

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient

/**
 * The web view's client (BaseActivity.initWebView): the bridge's own client.
 */
class InitWebViewClient(wv: BridgeWebView) : BridgeWebViewClient(wv)
