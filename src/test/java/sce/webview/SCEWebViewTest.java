/*
 * Checks that SCEWebView places, shows, hides and removes its WebView overlay, loads URLs and
 * base64 HTML, runs scripts and reports safe-area values. It also checks that bridge messages
 * reach the engine tagged with the view's native pointer. Each test starts from a fresh activity
 * whose content holds the surface view at index 0 and the web view at index 1.
 */
package sce.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Plays the engine: it opens its SDLActivity and drives the web view; where no browser runs, it calls the view's client and bridge. */
@RunWith(RobolectricTestRunner.class)
public class SCEWebViewTest {
    private SCEWebView view;
    private WebView web;
    private ShadowWebView browser;

    @Before
    public void setUp() {
        System.loadLibrary("SCEGame");
        SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        view = new SCEWebView(activity);
        web = (WebView) SDLActivity.getContentView().getChildAt(1);
        browser = shadowOf(web);
    }

    @Test
    public void overlayIsPlacedShownHiddenAndRemoved() {
        view.setRect(10, 20, 300, 200);
        ViewGroup.LayoutParams params = web.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        // setRect sets the size through the layout params and the position through the view's x
        // and y.
        assertEquals(10, web.getX(), 0);
        assertEquals(20, web.getY(), 0);
        view.setVisible(false);
        assertEquals(View.GONE, web.getVisibility());
        view.setVisible(true);
        assertEquals(View.VISIBLE, web.getVisibility());
        view.remove();
        assertEquals(1, SDLActivity.getContentView().getChildCount());
        assertTrue(browser.wasDestroyCalled());
    }

    @Test
    public void loadsUrlsAndHtmlAndFollowsNetworkLinksOnly() {
        view.loadUrl("https://example.com/");
        assertEquals("https://example.com/", browser.getLastLoadedUrl());
        view.loadHtmlString("<p>hi</p>");
        assertEquals("base64", browser.getLastLoadData().encoding);
        assertEquals("<p>hi</p>", new String(Base64.decode(browser.getLastLoadData().data, Base64.DEFAULT)));
        WebViewClient client = web.getWebViewClient();
        // true means the view does not load the link itself, so file URLs are held back and https
        // links load normally.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/x.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
    }

    @Test
    public void runsScriptsImportsAtPageStartAndSetsSafeAreaAtFinish() {
        view.runjs("go()");
        assertEquals("go()", browser.getLastEvaluatedJavascript());
        view.importScript("init()");
        // The script given to importScript is evaluated when a page starts, not at once.
        web.getWebViewClient().onPageStarted(web, "https://example.com/", null);
        assertEquals("init()", browser.getLastEvaluatedJavascript());
        // A German default locale would print 0,00; the expected 0.00 shows the values are
        // formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        web.getWebViewClient().onPageFinished(web, "https://example.com/");
        String js = browser.getLastEvaluatedJavascript();
        // Robolectric reports no cutout, so all four insets are zero; left and right are in vw,
        // top and bottom in vh.
        for (String side : new String[]{"left', '0.00vw", "top', '0.00vh", "right', '0.00vw", "bottom', '0.00vh"}) {
            assertTrue(js, js.contains("setProperty('--safe-area-" + side + "')"));
        }
    }

    @Test
    public void pageMessagesReachTheEngineWithItsPeer() throws Exception {
        view.setNativePtr(42);
        Object bridge = browser.getJavascriptInterface("scelua");
        Method send = bridge.getClass().getMethod("send_string", String.class);
        send.setAccessible(true);
        send.invoke(bridge, "{\"event\":\"close\"}");
        // The engine logs each message under the SCEGame tag as peer, then pointer, then the raw
        // string.
        assertEquals("peer 42: {\"event\":\"close\"}", ShadowLog.getLogsForTag("SCEGame").get(0).msg);
    }
}
