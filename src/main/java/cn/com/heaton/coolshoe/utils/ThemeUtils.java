/*
 * Pushes a header view below the status bar by setting its top padding to the status bar height.
 */
package cn.com.heaton.coolshoe.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class ThemeUtils {
    /**
     * Pads the view's top by the status bar height, so it clears the translucent status bar.
     */
    public static void setupTopBg(Activity activity, View view) {
        // Below KitKat the padding is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = 0;
            // The height comes from the system dimension resource when it exists, and otherwise
            // stays 0.
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
            }
            // The larger of the visible frame's top and the resource height wins, so a frame top
            // of 0 with a 72 px resource gives 72 px. The other sides keep their padding.
            view.setPadding(view.getPaddingLeft(), Math.max(rect.top, statusBarHeight),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }
}
