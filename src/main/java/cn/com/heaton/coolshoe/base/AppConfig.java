/*
 * App-wide constants plus a debug flag that can be set at runtime.
 */
package cn.com.heaton.coolshoe.base;

public class AppConfig {

    public final static String PLATFORM = "Android";
    public static boolean DEBUG;

    public final static String PACKAGENAME = "cn.com.heaton.heatonshoes";

}
