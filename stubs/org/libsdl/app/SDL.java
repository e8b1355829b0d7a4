// Stand-in for SDL's Android glue (org.libsdl.app.SDL), which ships with the game engine: only what this project calls.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context mContext;

    // The engine's glue registers its JNI entry points here; the stand-in engine (stubs/SCEGame.c) needs none.
    public static void setupJNI() {
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }
}
