/*
 * Bound Android service that exposes ISCEManager to other processes and runs the work in the
 * native library "SCEGame". onBind loads the library, sets up SDL's JNI and context once per
 * process, and returns a stub whose methods register the caller's callback, start a worker thread
 * that calls a native method and then unregister it. onProgress, onResult and onGameSize broadcast
 * to every callback currently registered in the matching list, so overlapping callers also receive
 * each other's results. Uninstalls are gated by the shared flag SCEGameLauncher.willModifyVersion,
 * so an uninstall fails at once while the flag is set.
 */
package sdk.taptap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDL;

import xd.sce.game.SCEGameLauncher;

public class SCEUninstallService extends Service {
    String TAG = "SCEUninstallService";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * RemoteCallbackList drops callbacks whose process has died and lets broadcasts iterate over a
     * snapshot.
     */
    RemoteCallbackList<ISCEUninstallCallback> uninstallCbs = new RemoteCallbackList<>();
    RemoteCallbackList<ISCEGameSizeCallback> gamesizeCbs = new RemoteCallbackList<>();

    public void onProgress(String appid, int progress, int all) {
        // Every beginBroadcast is paired with finishBroadcast; a failing callback is logged and
        // the loop goes on to the next one.
        int length = uninstallCbs.beginBroadcast();

        for (int i = 0; i < length; i++) {
            ISCEUninstallCallback cb = uninstallCbs.getBroadcastItem(i);
            try {
                cb.onProgress(appid, progress, all);
            } catch (RemoteException err) {
                Log.e(TAG, err.getMessage());
            }
        }
        uninstallCbs.finishBroadcast();
    }

    public void onResult(String appid, boolean success, String errMsg) {
        int length = uninstallCbs.beginBroadcast();

        for (int i = 0; i < length; i++) {
            ISCEUninstallCallback cb = uninstallCbs.getBroadcastItem(i);
            try {
                cb.onResult(appid, success, errMsg);
            } catch (RemoteException err) {
                Log.e(TAG, err.getMessage());
            }
        }
        uninstallCbs.finishBroadcast();
    }

    /**
     * Gson reads a JSON object into a raw HashMap with numbers as Double, and each value is cut to
     * long: {"a":1.5E9} gives a -> 1500000000. Malformed JSON is logged and no callback is
     * invoked.
     */
    public synchronized void onGameSize(String sizeJson) {
        try {
            Gson gson = new Gson();
            HashMap<String, Double> json = gson.fromJson(sizeJson, HashMap.class);
            HashMap<String, Long> sizeList = new HashMap<>();
            for (Map.Entry<String, Double> entry : json.entrySet()) {
                sizeList.put(entry.getKey(), entry.getValue().longValue());
            }
            int length = gamesizeCbs.beginBroadcast();
            for (int i = 0; i < length; i++) {
                ISCEGameSizeCallback cb = gamesizeCbs.getBroadcastItem(i);
                try {
                    cb.onGameSizeResult(sizeList);
                } catch (RemoteException err) {
                    Log.e(TAG, err.getMessage());
                }
            }
            gamesizeCbs.finishBroadcast();
        } catch (Exception err) {
            Log.e(TAG, err.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs on every bind; loading a library already loaded by the same class loader has no
        // effect.
        System.loadLibrary("SCEGame");
        // SDL's JNI and context are set up only if no context exists yet, so repeated binds do not
        // repeat the setup.
        if (SDL.getContext() == null) {
            SDL.setupJNI();
            SDL.setContext(getApplicationContext());
        }
        return new ISCEManager.Stub() {
            @Override
            public void uninstallGame(final String appId, final ISCEUninstallCallback callback) throws RemoteException {
                // Registered before the busy check; when the check fails, the callback is told
                // directly and removed again.
                uninstallCbs.register(callback);
                // 游戏运行中、
                if( SCEGameLauncher.willModifyVersion.getAndSet(true)) {
                    callback.onResult(appId, false, "game running");
                    uninstallCbs.unregister(callback);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uninstall(appId);
                            uninstallCbs.unregister(callback);
                        } catch (Exception err) {
                            // 发生错误
                        }finally {
                            // Cleared in finally, so the flag is released even when the native
                            // uninstall throws.
                            SCEGameLauncher.willModifyVersion.set(false);
                        }
                    }
                }).start();
            }

            @Override
            public void getGameSize(final List<String> appIdList, final ISCEGameSizeCallback callback)
                    throws RemoteException {
                gamesizeCbs.register(callback);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        // The ids go to native code as a JSON array, for example ["a","b"].
                        String jsonStr = gson.toJson(appIdList);
                        queryGameSize(jsonStr);
                        gamesizeCbs.unregister(callback);
                    }
                }).start();
            }

            @Override
            public void getAllGameSize(final ISCEGameSizeCallback callback)
                    throws RemoteException {
                gamesizeCbs.register(callback);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        queryAllGameSize();
                        gamesizeCbs.unregister(callback);
                    }
                }).start();
            }
        };
    }
    @Override
    public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }

    public String getFileDirAbs()
    {
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public String getPackage()
    {
        return getApplicationContext().getPackageName();
    }

    public String getCommandLine()
    {
        // Returns a fixed, comma-separated argument string.
        return "-server=game-server.example,-wx_lobby=app,-from=projectvampire_r52b,-env=game,-from=vampire,-game=projectvampire_r52b,-SDK=Taptap,-taptap_client_id=YOUR_TAPTAP_CLIENT_ID,-taptap_client_token=YOUR_TAPTAP_CLIENT_TOKEN,-taptap_standalone,-ad_media_id=YOUR_AD_MEDIA_ID,-ad_media_name=SCE-\u9359\ufe3f\u7af4\u6d63\u5d85\u57a2\u701b\u6a3f\ufffd\ufffd-\u7efe\u5938\u7b02,-ad_pos_id=YOUR_AD_POS_ID,-ad_key=YOUR_AD_KEY,-token_verification";
    }
    public native void uninstall(String appId);
    public native void queryGameSize(String appIdList);
    public native void queryAllGameSize();
}
