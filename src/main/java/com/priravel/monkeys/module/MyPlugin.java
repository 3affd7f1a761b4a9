/*
 * Overlays a WebView on a host activity, below a blank spacer sized as a percentage of screen
 * height, and relays page events back to the caller. showWebView loads a URL and sends the given
 * key/value pairs as request headers, while showWebViewCC clears the cache and posts the same
 * pairs as a form-encoded body. Both reuse the single instance's layout, spacer and WebView when
 * they exist, store the loading and result callbacks, and report page start and finish through
 * them. closeWebView tears the views down, so the next show builds them again. WebEvent maps
 * result strings to numeric codes, and the clipboard and toast helpers work through the static
 * mainActivity, which must be set before any method runs.
 */
package com.priravel.monkeys.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MyPlugin {


    protected static final String LOGTAG = "egoDebug";

    /**
     * The page client below always calls both methods with true.
     */
    public interface WebViewCallback {
        void onStartLoading(boolean res) ;
        void onFinishLoading(boolean res) ;
    }
    /**
     * WebEvent passes 2 for SUCCESS, 3 for CANCEL and 4 for ERROR.
     */
    public interface WebViewResultCallback {
        void onResult(int code) ;
    }

    public static Activity mainActivity;



    private LinearLayout webLayout;
    private WebView webView;

    private TextView webTextView;

    /**
     * Callbacks from the latest show call; each new call replaces them for all later page events.
     */
    private WebViewResultCallback myResult = null;
    private WebViewCallback webLoadResult = null;

    /**
     * Single shared instance whose view fields persist between show and close calls.
     */
    private static final MyPlugin ourInstance = new MyPlugin();

    public static MyPlugin getInstance() {
        return ourInstance;
    }

    private MyPlugin() {
    }


    public void showWebView(final String webURL, final float screenPercentage, final String[] keySet, final String[] valueSet, final WebViewCallback callback, final WebViewResultCallback result) {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {


                // valueSet must have at least keySet.length entries; when a key repeats, its last
                // value wins. These pairs go out as extra HTTP headers.
                Map<String,String> map=new HashMap<>();
                for (int i = 0; i < keySet.length; i++)
                    map.put(keySet[i],valueSet[i]) ;

                webLoadResult = callback;
                myResult = result;

                if (webTextView ==null)
                    webTextView = new TextView(mainActivity);
                webTextView.setText("");

                // A reused layout is emptied so that the spacer and WebView are added back exactly
                // once at the end of this run.
                if (webLayout==null)
                    webLayout = new LinearLayout(mainActivity);
                webLayout.removeAllViews();
                webLayout.setOrientation(LinearLayout.VERTICAL);

                Display display = mainActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);


                // Spacer height in pixels as a share of the display height, truncated: 25 on a
                // display 1920 pixels tall gives 25*1920/100 = 480.
                int spacerHeight =(int)(screenPercentage*size.y/100);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                // Attach the full-screen layout only once; a reused layout already has a parent.
                if (webLayout.getParent()==null)
                    mainActivity.addContentView(webLayout, params);

                if (webView==null)
                    webView = new WebView(mainActivity);
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());

                // Weight 1 lets the WebView fill the height left under the spacer in the vertical
                // layout.
                params.weight = 1.0f;
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportMultipleWindows(true);
                // Page scripts reach a JavaScriptReceiver under the name JSReceiver; it is built
                // with the current result callback.
                webView.addJavascriptInterface(new JavaScriptReceiver(mainActivity,myResult), "JSReceiver");


                // Replaces the plain client set above, so that page start and finish reach the
                // stored WebViewCallback.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        StartLoading(true,mainActivity);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        FinishLoading(true,mainActivity);
                    }
                });

                webView.setLayoutParams(params);


                // The map entries are sent as request headers with this load.
                webView.loadUrl(webURL,map);

                webTextView.setHeight(spacerHeight);
                // Adding in this order puts the spacer on top and the page below it.
                webLayout.addView(webTextView);
                webLayout.addView(webView);

            }
        });

    }

    /**
     * Uses the same layout and callback setup as showWebView, but clears the WebView cache and
     * sends the pairs as a POST body.
     */
    public void showWebViewCC(final String webURL, final float screenPercentage, final String[] keySet, final String[] valueSet,final WebViewCallback callback ,final WebViewResultCallback result) {



        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                Map<String,String> map=new HashMap<>();
                for (int i = 0; i < keySet.length; i++)
                    map.put(keySet[i],valueSet[i]) ;

                webLoadResult = callback;
                myResult = result;

                if (webTextView ==null)
                    webTextView = new TextView(mainActivity);
                webTextView.setText("");


                if (webLayout==null)
                    webLayout = new LinearLayout(mainActivity);
                webLayout.removeAllViews();
                webLayout.setOrientation(LinearLayout.VERTICAL);

                Display display = mainActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);


                int spacerHeight =(int)(screenPercentage*size.y/100);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                if (webLayout.getParent()==null)
                    mainActivity.addContentView(webLayout, params);



                if (webView==null)
                    webView = new WebView(mainActivity);
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());

                params.weight = 1.0f;
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportMultipleWindows(true);
                webView.addJavascriptInterface(new JavaScriptReceiver(mainActivity,myResult), "JSReceiver");


                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        StartLoading(true,mainActivity);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        FinishLoading(true,mainActivity);
                    }
                });

                webView.clearCache(true);

                webView.setLayoutParams(params);


                String postData = "";

                // Builds key=value pairs joined by "&", encoding only the values; keys go in as
                // given. Keys a and b with values "x y" and "1" give a=x%20y&b=1.
                for (int i = 0; i < keySet.length; i++) {

                    postData +=keySet[i] + "=" + Uri.encode(valueSet[i].toString(), ALLOWED_URI_CHARS);
                    if (i != keySet.length - 1) {
                        postData += "&";
                    }
                }
                Log.d(LOGTAG,postData);
                // getBytes() uses the platform default charset for the body.
                webView.postUrl(webURL, postData.getBytes());

                webTextView.setHeight(spacerHeight);
                webLayout.addView(webTextView);
                webLayout.addView(webView);
            }
        });

    }

    /**
     * Characters that Uri.encode leaves unchanged in posted values, so / and : stay literal while
     * a space becomes %20.
     */
    private static final String ALLOWED_URI_CHARS = "@#*-_.,:!?()/~'%";

    /**
     * Clears cache, form data, history and SSL choices, then detaches the layout and destroys the
     * WebView. Setting all three view fields to null makes the next show create fresh views and
     * attach the layout again.
     */
    public void closeWebView( ) {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (webView!=null) {
                    webView.clearCache(true);
                    webView.clearFormData();
                    webView.clearHistory();
                    webView.clearSslPreferences();
                }


                if (webLayout != null) {

                    webLayout.removeAllViews();
                    ((ViewGroup) webLayout.getParent()).removeView(webLayout);
                    webView.destroy();

                    webLayout.setVisibility(View.GONE);

                    webLayout = null;
                    webView = null;
                    webTextView = null;
                }
            }
        });
    }


    /**
     * Maps a page result string to a result code through a new instance; WebResultEvent uses no
     * instance fields, only the static mainActivity.
     */
    public static void WebEvent(String event, MyPlugin.WebViewResultCallback callback) {
        new MyPlugin().WebResultEvent(event, callback);
    }

    /**
     * Uses webLoadResult from the most recent show call and posts it on the activity's UI thread.
     */
    private void StartLoading(final boolean res, Activity act) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                webLoadResult.onStartLoading(res);
            }
        });
    }

    private void FinishLoading(final boolean res, Activity act) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                webLoadResult.onFinishLoading(res);
            }
        });
    }

    private void WebResultEvent(String event, final MyPlugin.WebViewResultCallback callback) {

        // Switching on a null event throws NullPointerException; an unknown string does nothing,
        // and the callback is not called.
        switch(event) {
            case "SUCCESS":
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onResult(2);
                    }
                });
                break;
            case "CANCEL":
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onResult(3);
                    }
                });
                break;
            case "ERROR":
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onResult(4);
                    }
                });
                break;

            default:

                break;
        }

    }
    /**
     * Below Honeycomb the legacy text clipboard is used; from Honeycomb on, a ClipData carries the
     * title as its label. Either way the toast shows the title, not the copied text.
     */
    public void copyToClipboard(String str, String title ) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(title, str);
            clipboard.setPrimaryClip(clip);
        }

        Toast toast = Toast.makeText(mainActivity.getApplicationContext(), title, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();

    }
    /**
     * The toast sits at the bottom, raised 100 pixels, the same placement copyToClipboard uses.
     */
    public void showToast(String str) {
        Toast toast = Toast.makeText(mainActivity.getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();

    }
}
