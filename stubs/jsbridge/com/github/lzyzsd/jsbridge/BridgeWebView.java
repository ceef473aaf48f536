// Stand-in for the JsBridge library's BridgeWebView (not served by any registry here): only the members the
// app calls, plus the page's side, callFromPage. What native sends to the page (callHandler, postWebMessage)
// is written to the log under the tag JsBridge, where the start and the tests read it.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps registered handlers in a map; callFromPage runs the named one at once on the caller's
 * thread, or returns false for an unknown name.
 */
public class BridgeWebView extends WebView {
    public static final String TAG = "JsBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Native to page: the page's handler of that name gets data. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        // Unlike JsBridge, this never calls callBack.
        Log.i(TAG, "callHandler " + handlerName + " " + data);
    }

    @Override
    public void postWebMessage(WebMessage message, Uri targetOrigin) {
        Log.i(TAG, "postWebMessage " + message.getData());
        super.postWebMessage(message, targetOrigin);
    }

    /** Page to native, as the page's script calls: runs the registered handler; false when there is none. */
    public boolean callFromPage(String handlerName, String data, CallBackFunction answer) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no handler " + handlerName);
            return false;
        }
        handler.handler(data, answer);
        return true;
    }
}
