// Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), which ships with the game engine:
// a RelativeLayout as content, holding the game's SurfaceView as child 0.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        mLayout.addView(new SurfaceView(this));
        setContentView(mLayout);
    }

    public static ViewGroup getContentView() {
        return mLayout;
    }
}
