/*
 * Shows a short toast through the application context, so callers need no Activity.
 */
package cn.com.heaton.coolshoe.utils;

import android.widget.Toast;

import com.zallevan.library.BaseApplication;

public class ToastUtil {
    public static void show(String text) {
        Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
