/*
 * Plays the host game's side end to end: it opens the plug-in's web view with the web.*
 * properties, fires the page's start, finish and result events by hand, exercises clipboard and
 * toast, closes the view and then runs a BtLauncher payment until its callback arrives. Each step
 * prints what the plug-ins produced, read back through Robolectric shadows of the host activity,
 * its web view, the log and the toasts.
 */
package com.priravel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravel.braintreeunity.BtLauncher;
import com.priravel.braintreeunity.BtLauncherTest;
import com.priravel.monkeys.module.JavaScriptReceiver;
import com.priravel.monkeys.module.MyPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Stand-in for the Unity game (the host program, not rebuilt here): it does Unity's part only.
 * It makes a host activity, sets both plug-ins' mainActivity as Unity's SetStatic does, calls the
 * plug-ins with the -D properties' values and prints what comes back and what the player sees.
 * Run it with the README's example command; the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyPlugin.mainActivity = host;
        BtLauncher.mainActivity = host;
        MyPlugin plugin = MyPlugin.getInstance();

        String url = System.getProperty("web.url", "https://example.com/checkout");
        // Keys and values are split on commas and paired by position, so a single header value
        // cannot itself contain a comma.
        String[] keys = System.getProperty("web.keys", "Authorization,X-Player").split(",");
        String[] values = System.getProperty("web.values", "Bearer token123,42").split(",");
        float percentage = Float.parseFloat(System.getProperty("web.percentage", "20"));
        // True posts keys and values as a form through showWebViewCC; false loads the URL through
        // showWebView with them as request headers.
        boolean post = Boolean.parseBoolean(System.getProperty("web.post", "false"));
        MyPlugin.WebViewCallback pageEvents = new MyPlugin.WebViewCallback() {
            public void onStartLoading(boolean res) { System.out.println("callback onStartLoading(" + res + ")"); }
            public void onFinishLoading(boolean res) { System.out.println("callback onFinishLoading(" + res + ")"); }
        };
        MyPlugin.WebViewResultCallback pageResult = code -> System.out.println("callback onResult(" + code + ")");
        if (post) {
            plugin.showWebViewCC(url, percentage, keys, values, pageEvents, pageResult);
        } else {
            plugin.showWebView(url, percentage, keys, values, pageEvents, pageResult);
        }
        ViewGroup content = host.findViewById(android.R.id.content);
        // The overlay is the content view's last child: child 0 is the spacer TextView whose
        // maximum height is printed, child 1 is the WebView.
        LinearLayout overlay = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        WebView webView = (WebView) overlay.getChildAt(1);
        System.out.println("spacer height: " + ((TextView) overlay.getChildAt(0)).getMaxHeight() + " px");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("egoDebug");
        // For a post, the last message logged under egoDebug is printed as the sent data;
        // otherwise the shadow records the loaded URL and its headers.
        System.out.println(post ? "posted to " + url + ": " + logs.get(logs.size() - 1).msg
                : "loaded " + shadowOf(webView).getLastLoadedUrl() + " with headers " + shadowOf(webView).getLastAdditionalHttpHeaders());
        // Robolectric loads no page, so the client's start and finish hooks are called directly to
        // make pageEvents print.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ((JavaScriptReceiver) shadowOf(webView).getJavascriptInterface("JSReceiver")).WebEvent(System.getProperty("web.result", "SUCCESS"));

        // The text goes to the clipboard and the title is shown as a toast, so the first printed
        // toast is the title.
        plugin.copyToClipboard(System.getProperty("clip.text", "PROMO-2024"), System.getProperty("clip.title", "Copied!"));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText() + ", toast: " + ShadowToast.getTextOfLatestToast());
        plugin.showToast(System.getProperty("toast.text", "Good luck!"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        plugin.closeWebView();
        // A closed overlay is left with no children, as MyPluginTest checks.
        System.out.println("web view closed, overlay children: " + overlay.getChildCount());

        String amount = System.getProperty("pay.amount", "4.99");
        String currency = System.getProperty("pay.currency", "USD");
        String description = System.getProperty("pay.description", "100 chips");
        System.out.println("BtLauncher.Call: " + amount + " " + currency + " for 1 x " + description);
        String[] paid = new String[1];
        // With no pay.token property, a token for an unreachable gateway is used, so the run ends
        // in the SDK's error report.
        BtLauncher.Call(host, amount, currency, description, System.getProperty("pay.token", BtLauncherTest.unreachableClientToken()),
                (code, result, deviceData, countryCode) -> paid[0] = "onStartLoading(" + code + ", " + result + ", " + deviceData + ", " + countryCode + ")");
        BtLauncher screen = Robolectric.buildActivity(BtLauncher.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Up to 1000 rounds of 10 ms, about 10 s; if no callback arrives, paid[0] stays null and
        // prints as null.
        for (int i = 0; i < 1000 && paid[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("payment result: callback " + paid[0] + ", screen closed: " + screen.isFinishing());
    }
}
