// Stand-in for the JsBridge library's handler type (not served by any registry here): what the app calls.
package com.github.lzyzsd.jsbridge;

/**
 * The handler the page calls by name, given data and an answer callback.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
