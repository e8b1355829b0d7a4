/*
 * Returns the display-cutout safe insets of an Activity's window on Android P and later, and four
 * zeros in every other case.
 */
package sce.commonfunction;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class DeviceTools {
    // 获取安全区域 insets {left, top, right, bottom}, 单位是px; 窗口的 insets 已按当前 rotation 给出, 没有刘海时全为 0
    public static int[] getSafeInsets(Context context, int rotation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context instanceof Activity) {
            WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            // getRootWindowInsets gives null while the decor view is not attached to a window, and
            // that case also ends in the zero array.
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                return new int[]{cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
            }
        }
        return new int[]{0, 0, 0, 0};
    }
}
