/*
 * Tests the uninstall service's manager over binder. It builds a games folder with two files for
 * 1001 (500 bytes) and one file for 2002 (70 bytes). It then checks size sums, uninstall with
 * progress, refusal while the launcher flag is set, and the same calls routed through real
 * transactions. A Client collects callback results and lets the test wait on one latch for either
 * callback.
 */
package sdk.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xd.sce.game.SCEGameLauncher;

@RunWith(RobolectricTestRunner.class)
public class SCEUninstallServiceTest {
    private SCEUninstallService service;
    private File games;

    /** Records what the service calls back, as the client app would. */
    static class Client {
        /**
         * One count, so a Client serves a single answer; the tests make a new Client per call.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> progressSteps = new ArrayList<>();
        /**
         * Joined as appId, success and errMsg with spaces, so an empty message leaves a trailing
         * space, as in "1001 true ".
         */
        String result;
        Map sizes;

        final ISCEUninstallCallback.Stub uninstall = new ISCEUninstallCallback.Stub() {
            @Override
            public void onProgress(String appId, int progress, int all) {
                progressSteps.add(appId + " " + progress + "/" + all);
            }

            @Override
            public void onResult(String appId, boolean success, String errMsg) {
                result = appId + " " + success + " " + errMsg;
                done.countDown();
            }
        };

        final ISCEGameSizeCallback.Stub size = new ISCEGameSizeCallback.Stub() {
            @Override
            public void onGameSizeResult(Map sizeList) {
                sizes = sizeList;
                done.countDown();
            }
        };

        void await() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        }
    }

    /** A binder of another process: no local interface, so calls go through Proxy, transact and onTransact. */
    static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the raw parcels to the service's or the client's Stub, whose onTransact
                // unpacks them.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Before
    public void setUp() throws IOException {
        service = Robolectric.buildService(SCEUninstallService.class).create().get();
        games = new File(service.getFilesDir(), "games");
        write("1001/game.pak", 300);
        write("1001/data/level.bin", 200);
        write("2002/game.pak", 70);
        // The flag is static, so it is reset before and after each test to keep one test's state
        // out of the next.
        SCEGameLauncher.willModifyVersion.set(false);
    }

    @After
    public void tearDown() {
        SCEGameLauncher.willModifyVersion.set(false);
    }

    private void write(String path, int bytes) throws IOException {
        File file = new File(games, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private ISCEManager manager() {
        // The binder lives in this process, so asInterface returns the service's Stub and calls
        // skip parceling.
        return ISCEManager.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void uninstallGameDeletesItsFilesWithProgress() throws Exception {
        Client client = new Client();
        manager().uninstallGame("1001", client.uninstall);
        client.await();
        assertEquals("1001 true ", client.result);
        // One progress step per deleted file: 1001 has two files, so 1/2 then 2/2.
        assertEquals(Arrays.asList("1001 1/2", "1001 2/2"), client.progressSteps);
        assertFalse(new File(games, "1001").exists());
        assertTrue(new File(games, "2002/game.pak").exists());
        // The flag may still be held right after the result arrives, so the test polls up to 100
        // times at 100 ms before checking it.
        for (int i = 0; i < 100 && SCEGameLauncher.willModifyVersion.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(SCEGameLauncher.willModifyVersion.get());
    }

    @Test
    public void getGameSizeSumsEachGivenGame() throws Exception {
        Client client = new Client();
        manager().getGameSize(Arrays.asList("1001", "3003"), client.size);
        client.await();
        // 1001 sums 300 and 200 bytes to 500; 3003 has no folder and reports 0.
        assertEquals("{1001=500, 3003=0}", client.sizes.toString());
    }

    @Test
    public void getAllGameSizeSumsEveryInstalledGame() throws Exception {
        Client client = new Client();
        manager().getAllGameSize(client.size);
        client.await();
        // Only games with a folder under games appear.
        assertEquals("{1001=500, 2002=70}", client.sizes.toString());
    }

    @Test
    public void uninstallIsRefusedWhileTheGameRuns() throws Exception {
        SCEGameLauncher.willModifyVersion.set(true);
        Client client = new Client();
        manager().uninstallGame("1001", client.uninstall);
        client.await();
        // The service answers with a refusal, keeps the files and leaves the flag as it was.
        assertEquals("1001 false game running", client.result);
        assertTrue(new File(games, "1001/game.pak").exists());
        assertTrue(SCEGameLauncher.willModifyVersion.get());
    }

    @Test
    public void callsAndCallbacksCrossProcessesByBinderTransactions() throws Exception {
        // Wrapping in remote hides the local interface, so asInterface returns a Proxy and every
        // call and callback is parceled.
        ISCEManager manager = ISCEManager.Stub.asInterface(remote(service.onBind(new Intent())));
        Client sizes = new Client();
        manager.getGameSize(Arrays.asList("2002"), ISCEGameSizeCallback.Stub.asInterface(remote(sizes.size)));
        sizes.await();
        assertEquals("{2002=70}", sizes.sizes.toString());

        Client uninstall = new Client();
        manager.uninstallGame("2002", ISCEUninstallCallback.Stub.asInterface(remote(uninstall.uninstall)));
        uninstall.await();
        // 2002 has one file, hence a single 1/1 step.
        assertEquals(Arrays.asList("2002 1/1"), uninstall.progressSteps);
        assertEquals("2002 true ", uninstall.result);
    }
}
