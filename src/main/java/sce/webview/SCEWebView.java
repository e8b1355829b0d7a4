/*
 * Hosts an Android WebView as a transparent overlay inside the SDL activity's content view and
 * bridges its page scripts to native code. The constructor posts all setup to the UI thread: it
 * reads the real display size, derives inverse scale factors from the first child view's fixed
 * size, creates the view and exposes a "scelua" script object whose send_string goes to
 * nativeOnWebStringMessage together with the stored peer pointer. Every public mutator also posts
 * to the UI thread, so it runs after the setup runnable, in call order. A script stored by
 * importScript is evaluated at each page start, and safe-area insets are injected as CSS variables
 * when each page finishes. setNativePtr should be called before pages send messages, because until
 * then the peer passed is 0.
 */
package sce.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.libsdl.app.SDLActivity;

import sce.commonfunction.DeviceTools;

public class SCEWebView{
    /**
     * An AtomicLong because setNativePtr is called from the caller's thread while script-bridge
     * calls read it on a WebView background thread.
     */
    private AtomicLong  nativeptr;
    private WebView mWebView;
    private SDLActivity   mActivity;
    /**
     * Multiplying a coordinate in the layer's fixed space by this gives view pixels: a fixed width
     * of 1280 on a layer 2560 px wide gives scaleX 0.5, so this is 2 and x = 100 becomes 200 px.
     */
    private float mOneOverScaleX;
    private float mOneOverScaleY;
    /**
     * Evaluated at the start of every page load; null means nothing is injected.
     */
    private String importScriptStr;
    /**
     * Filled on the UI thread and used as the divisor when the safe-area insets are turned into
     * viewport units.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    public SCEWebView(SDLActivity activity){
        nativeptr = new AtomicLong(0);
        mActivity = activity;
        // View creation and layout must run on the UI thread, and later posted calls queue behind
        // this runnable.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics includes the system decoration areas, so the size matches the
                // whole screen that the insets are measured against.
                display.getRealMetrics(dm);
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;

                ViewGroup layout = SDLActivity.getContentView();
                // The first child is treated as the render layer; its class's private mFixedWidth
                // and mFixedHeight fields are read through reflection.
                View layer =  layout.getChildAt(0);

                float scaleX = 1.0f;
                float scaleY = 1.0f;

                try {
                    Field mFixedWidthField = layer.getClass().getDeclaredField("mFixedWidth");
                    Field mFixedHeightField = layer.getClass().getDeclaredField("mFixedHeight");
                    mFixedWidthField.setAccessible(true);
                    mFixedHeightField.setAccessible(true);
                    scaleX = mFixedWidthField.getInt(layer) / (float) layer.getWidth();
                    scaleY =  mFixedHeightField.getInt(layer) / (float) layer.getHeight();
                }
                catch(Exception e)
                {
                    scaleX = 1.0f;
                }
                mOneOverScaleX = 1.0f / scaleX;
                mOneOverScaleY = 1.0f / scaleY;

                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                        // Remote debugging of page content is turned on only when the app is built
                        // as debuggable.
                        WebView.setWebContentsDebuggingEnabled((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                    }
                    mWebView =  new WebView(mActivity);
                } catch(Exception e){
                    e.printStackTrace();
                }
                // Added at 100 x 100 px until setSize changes the layout params.
                layout.addView(mWebView, 100, 100);
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                //注入方法
                mWebView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void send_string(String str) {
                        onWebStringMessage(str);
                    }
                }, "scelua");

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Runs on every navigation start, so the script is applied again on each
                        // new page.
                        if (importScriptStr != null) {
                            mWebView.evaluateJavascript(importScriptStr, null);
                        }
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Only http and https URLs load inside the view; returning true for other
                        // schemes cancels the load without handling it anywhere else.
                        if(!URLUtil.isNetworkUrl(url)) {
                            return true;
                        }
                        return false;
                    }
                    @Override
                    public void  onPageFinished(WebView view, String url) {
                            // Injected after each load finishes, so each new page document gets
                            // the variables.
                            injectSafeAreaVariables();
                    }
                });
                mWebView.setWebChromeClient(new WebChromeClient() {});

                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * Each inset becomes a percentage of the screen axis it lies on: a 88 px left inset on a 2400
     * px wide screen gives 100 * 88 / 2400 = 3.67vw. Left and right use the width, top and bottom
     * use the height.
     */
    private void injectSafeAreaVariables() {
        int[] safeInset = getSafeInsets();
        float safeLeftPx = safeInset[0];
        float safeLeftVw = 100 * safeLeftPx;
        float safeTopPx = safeInset[1];
        float safeTopVh = 100 * safeTopPx;
        float safeRightPx = safeInset[2];
        float safeRightVw = 100 * safeRightPx;
        float safeBottomPx = safeInset[3];
        float safeBottomVh = 100 * safeBottomPx;

        // 注入 CSS 变量, 注意 css 变量名有连字符，在webview里面注入css变量，需要加上'--'前缀
        String js = String.format(Locale.US,
                "document.documentElement.style.setProperty('--safe-area-left', '%.2fvw');" +
                        "document.documentElement.style.setProperty('--safe-area-top', '%.2fvh');" +
                        "document.documentElement.style.setProperty('--safe-area-right', '%.2fvw');" +
                        "document.documentElement.style.setProperty('--safe-area-bottom', '%.2fvh');",
                safeLeftVw / screenWidth,
                safeTopVh / screenHeight,
                safeRightVw / screenWidth,
                safeBottomVh / screenHeight);
        Log.i("SCEwebview", "injectSafeAreaVariables: " + js);
        runjs(js);
    }

    /**
     * Returns the insets in px, ordered left, top, right, bottom, for the display's current
     * rotation.
     */
    private int[] getSafeInsets() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // 获取安全区域 insets, 单位是px
        return DeviceTools.getSafeInsets(mActivity, display.getRotation());
    }

    /**
     * Width and height are in the layer's fixed space and are scaled to pixels on the UI thread.
     */
    public void setSize(int width, int height){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
                layoutParams.width = (int) (width * mOneOverScaleX);
                layoutParams.height = (int) (height * mOneOverScaleY);
                mWebView.setLayoutParams(layoutParams);
            }
        });
    }
    public void setPos(int x, int y){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mWebView.setX((int) (x * mOneOverScaleX));
                mWebView.setY((int) (y * mOneOverScaleY));
            }
        });
    }

    /**
     * Posts two runnables, so the size is applied before the position.
     */
    public void setRect(int x, int y, int width, int height){
        setSize(width, height);
        setPos(x, y);
    }

    /**
     * Messages that arrive before this call are forwarded with peer 0.
     */
    public void setNativePtr(long ptr){
        nativeptr.set(ptr);
    }

    public void loadUrl(final String url){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Encoding the markup as Base64 keeps loadData from treating characters such as '#' or '%' in
     * it as URL syntax.
     */
    public void loadHtmlString(final String htmlContent){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                String base64Html = Base64.encodeToString(htmlContent.getBytes(), Base64.NO_PADDING);
                mWebView.loadData(base64Html, "text/html", "base64");
            }
        });
    }

    /**
     * GONE also removes the view from layout, not just from drawing.
     */
    public void setVisible(final boolean isVisible){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                if (isVisible) {
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mWebView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Detaches the view from its parent before destroying it.
     */
    public void remove(){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                ViewGroup layout = ( ViewGroup ) mWebView.getParent();
                layout.removeView(mWebView);
                mWebView.destroy();
            }
        });
    }

    /**
     * The null callback discards the script's result.
     */
    public void runjs(final String jsstr) {
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mWebView.evaluateJavascript(jsstr, null);
            }
        });
    }

    /**
     * Called on the WebView's script-bridge thread, not the UI thread, and reads the current peer
     * at that moment.
     */
    public void onWebStringMessage(String jsonstring){
        Log.i("webview", "onWebStringMessage: " + jsonstring);
       nativeOnWebStringMessage(nativeptr.get(), jsonstring);
    }

    public native void nativeOnWebStringMessage(long peer, String jsonstring);
    /**
     * Takes effect from the next page start; the page already loaded is not affected.
     */
    public void importScript(String script) {
        importScriptStr = script;
    }
}
