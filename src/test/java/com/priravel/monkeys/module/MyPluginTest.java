/*
 * Exercises MyPlugin's web-view overlay, clipboard and toast calls on a Robolectric host activity.
 * showPage opens a page with one header and returns the WebView found as child 1 of the overlay,
 * the last view added to the content. Page events and results land in events through the two
 * callbacks, so a test can compare the order of everything that arrived. Each test gets a new
 * host, and tearDown closes any web view left open on the shared plug-in instance.
 */
package com.priravel.monkeys.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {

    /**
     * Records callbacks in arrival order as "start <res>", "finish <res>" or "result <code>".
     */
    private final List<String> events = new ArrayList<>();
    private final MyPlugin plugin = MyPlugin.getInstance();
    private Activity host;

    private final MyPlugin.WebViewCallback callback = new MyPlugin.WebViewCallback() {
        @Override
        public void onStartLoading(boolean res) {
            events.add("start " + res);
        }

        @Override
        public void onFinishLoading(boolean res) {
            events.add("finish " + res);
        }
    };

    private final MyPlugin.WebViewResultCallback result = code -> events.add("result " + code);

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        MyPlugin.mainActivity = host;
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so an open overlay does not carry into the next test.
        plugin.closeWebView();
    }

    /** The overlay that the plug-in added last over the game's content. */
    private LinearLayout overlay() {
        ViewGroup content = host.findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView showPage(String url) {
        // 25 percent of the display height goes to the spacer above the page.
        plugin.showWebView(url, 25f, new String[]{"Authorization"}, new String[]{"Bearer abc"}, callback, result);
        return (WebView) overlay().getChildAt(1);
    }

    @Test
    public void showWebViewLoadsTheUrlWithHeadersBelowTheSpacer() {
        WebView webView = showPage("https://pay.example/checkout");

        assertEquals("https://pay.example/checkout", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Authorization", "Bearer abc"), shadowOf(webView).getLastAdditionalHttpHeaders());
        Point size = new Point();
        host.getWindowManager().getDefaultDisplay().getSize(size);
        // 25 percent gives a quarter of the display height: a display 800 px high gives 200.
        assertEquals(size.y / 4, ((TextView) overlay().getChildAt(0)).getMaxHeight());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://pay.example/checkout", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://pay.example/checkout");
        // Each hook fires its callback once with true, start before finish.
        assertEquals("[start true, finish true]", events.toString());
    }

    @Test
    public void showWebViewCCPostsTheFormEncodedValues() {
        // The second value holds a space, a slash, a non-ASCII letter, an ampersand, an equals
        // sign and a plus.
        plugin.showWebViewCC("https://pay.example/card", 10f, new String[]{"amount", "name"},
                new String[]{"10.50", "Jo Doe/\u00e9 & Co=1+2"}, callback, result);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MyPlugin.LOGTAG);
        // Spaces become %20, é becomes its UTF-8 bytes %C3%A9, and &, = and + are escaped while
        // the slash stays; pairs are joined with & in array order.
        assertEquals("amount=10.50&name=Jo%20Doe/%C3%A9%20%26%20Co%3D1%2B2", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void pageResultsThroughJSReceiverReachTheGame() {
        JavaScriptReceiver receiver = (JavaScriptReceiver) shadowOf(showPage("https://pay.example/")).getJavascriptInterface("JSReceiver");

        receiver.WebEvent("SUCCESS");
        receiver.WebEvent("CANCEL");
        receiver.WebEvent("ERROR");
        receiver.WebEvent("PENDING");
        // SUCCESS, CANCEL and ERROR map to codes 2, 3 and 4; PENDING adds no entry.
        assertEquals("[result 2, result 3, result 4]", events.toString());
    }

    @Test
    public void closeWebViewHidesAndEmptiesTheOverlaySoALaterShowStartsFresh() {
        WebView first = showPage("https://pay.example/one");
        LinearLayout firstOverlay = overlay();

        plugin.closeWebView();
        assertEquals(View.GONE, firstOverlay.getVisibility());
        // Closing hides the overlay and removes both its children.
        assertEquals(0, firstOverlay.getChildCount());

        WebView second = showPage("https://pay.example/two");
        // The later show builds a new WebView rather than reusing the first one.
        assertNotSame(first, second);
        assertEquals("https://pay.example/two", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void aSecondShowWithoutCloseLoadsTheNewPageInTheSameOverlay() {
        showPage("https://pay.example/one");
        LinearLayout firstOverlay = overlay();

        WebView second = showPage("https://pay.example/two");
        assertEquals(firstOverlay, overlay());
        // The same overlay is reused and still holds exactly the spacer and one WebView, not a
        // second pair.
        assertEquals(2, firstOverlay.getChildCount());
        assertEquals("https://pay.example/two", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void copyToClipboardCopiesTheTextAndToastsTheTitle() {
        plugin.copyToClipboard("PROMO-42", "Copied!");

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PROMO-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showToastShowsTheText() {
        plugin.showToast("Welcome back");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }
}
