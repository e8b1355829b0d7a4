/*
 * Runs the whole flow on Robolectric in one test. It fills the service's games folder and calls
 * the manager's size and uninstall methods with callbacks that print their answers. It then opens
 * the engine's activity, sets up a web view overlay and drives the view's client and script bridge
 * by hand. Each asynchronous call is followed by a wait on a fresh latch that the callback counts
 * down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import sce.webview.SCEWebView;
import sdk.taptap.ISCEGameSizeCallback;
import sdk.taptap.ISCEManager;
import sdk.taptap.ISCEUninstallCallback;
import sdk.taptap.SCEUninstallService;

/** The start: Robolectric is the Android host that binds the service and runs the engine's screen. mvn -B test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Replaced before each service call; the callbacks count down whichever latch is current.
     */
    private CountDownLatch answer;

    private ISCEGameSizeCallback sizes() {
        return new ISCEGameSizeCallback.Stub() {
            @Override
            public void onGameSizeResult(Map sizeList) {
                System.out.println("onGameSizeResult " + sizeList);
                answer.countDown();
            }
        };
    }

    @Test
    public void run() throws Exception {
        // Android binds the service for the store app
        SCEUninstallService service = Robolectric.buildService(SCEUninstallService.class).create().get();
        // Each file gets 100 bytes per character of its path: game.pak under 1001 or 2002 is 13
        // characters, so 1300 bytes, and data/level.bin under 1001 is 1900 bytes, giving 1001 a
        // total of 3200.
        for (String game : new String[]{"1001/game.pak", "1001/data/level.bin", "2002/game.pak"}) {
            File file = new File(service.getFilesDir(), "games/" + game);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[game.length() * 100]);
            }
        }
        IBinder binder = service.onBind(new Intent("sdk.taptap.ISCEManager"));
        ISCEManager manager = ISCEManager.Stub.asInterface(binder);

        // the store app
        answer = new CountDownLatch(1);
        manager.getAllGameSize(sizes());
        // await gives up after 10 seconds without failing, so the run goes on even if no answer
        // arrives.
        answer.await(10, TimeUnit.SECONDS);
        answer = new CountDownLatch(1);
        manager.getGameSize(Arrays.asList("2002"), sizes());
        answer.await(10, TimeUnit.SECONDS);
        answer = new CountDownLatch(1);
        manager.uninstallGame("1001", new ISCEUninstallCallback.Stub() {
            @Override
            public void onProgress(String appId, int progress, int all) {
                System.out.println("onProgress " + appId + " " + progress + "/" + all);
            }

            @Override
            public void onResult(String appId, boolean success, String errMsg) {
                System.out.println("onResult " + appId + " " + success + " '" + errMsg + "'");
                answer.countDown();
            }
        });
        answer.await(10, TimeUnit.SECONDS);

        // the engine
        System.loadLibrary("SCEGame");
        SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        SCEWebView view = new SCEWebView(activity);
        // The engine logs each page message with this value as its peer, 1486 in decimal.
        view.setNativePtr(0x5CE);
        view.setRect(0, 0, 640, 360);
        view.importScript("window.game = 'sce';");
        view.loadHtmlString("<button onclick=\"scelua.send_string('{\\\"play\\\":1001}')\">Play</button>");
        // Index 1, because SDLActivity's layout holds the game's SurfaceView at index 0.
        WebView web = (WebView) SDLActivity.getContentView().getChildAt(1);
        ShadowWebView browser = shadowOf(web);
        // loadHtmlString hands the page to the view base64-encoded, so the printed data is not the
        // raw HTML.
        System.out.println("page (base64): " + browser.getLastLoadData().data);

        // the browser: page start and finish, then the button's click
        web.getWebViewClient().onPageStarted(web, "data:text/html", null);
        System.out.println("script at page start: " + browser.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageFinished(web, "data:text/html");
        System.out.println("script at page finish: " + browser.getLastEvaluatedJavascript());
        Object bridge = browser.getJavascriptInterface("scelua");
        Method send = bridge.getClass().getMethod("send_string", String.class);
        // Lets invoke call the method even when the bridge's class is not public.
        send.setAccessible(true);
        send.invoke(bridge, "{\"play\":1001}");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SCEGame")) {
            System.out.println("engine received: " + item.msg);
        }
    }
}
