/*
 * Reads one manifest meta-data entry of the running application as text, or null when the package
 * info, the meta-data bundle or the key is missing.
 */
package cn.com.heaton.coolshoe.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zallevan.library.AppConfig;

public class AppUtils {
    /**
     * A meta-data value of the application in the manifest, or null.
     */
    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                // Any stored type is turned into text, so an integer meta-data value of 5 comes
                // back as "5".
                return value == null ? null : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is printed only in debug builds; either way the method goes on to return
            // null.
            if (AppConfig.DEBUG) e.printStackTrace();
        }
        return null;
    }
}
