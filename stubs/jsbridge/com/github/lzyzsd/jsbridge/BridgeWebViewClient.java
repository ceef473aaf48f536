// Stand-in for the JsBridge library's web view client (not served by any registry here): the page's script
// needs no injection here, since the page's side is BridgeWebView.callFromPage.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

/**
 * Overrides nothing, unlike JsBridge's client, which handles its bridge URLs.
 */
public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
