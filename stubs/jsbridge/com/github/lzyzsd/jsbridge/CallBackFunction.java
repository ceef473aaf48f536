// Stand-in for the JsBridge library's answer type (not served by any registry here): what the app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Takes a handler's answer string.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
