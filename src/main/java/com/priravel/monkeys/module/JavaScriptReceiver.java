/*
 * Bridges page JavaScript to the game: each WebEvent string is passed, with the callback stored at
 * construction, to MyPlugin.WebEvent.
 */
package com.priravel.monkeys.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JavaScriptReceiver {

    private MyPlugin.WebViewResultCallback callback;

    public JavaScriptReceiver(Context context, MyPlugin.WebViewResultCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void WebEvent(String event) {
        MyPlugin.WebEvent(event, callback);
    }
}
