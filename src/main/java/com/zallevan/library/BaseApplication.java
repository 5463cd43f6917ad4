/*
 * Base for the app's Application. On start it stores itself in a static field for global access
 * and copies the subclass's isDebug answer into AppConfig.DEBUG. It lazily builds one BleManager
 * that every caller shares, and reads the package's version code and name.
 */
package com.zallevan.library;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleDeviceFactory;
import com.zallevan.library.ble.BleListener;
import com.zallevan.library.ble.BleManager;

/**
 * Application holding the one BleManager of the app.
 */
public abstract class BaseApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static BaseApplication sInstance;
    private BleManager mBleManager;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    public abstract boolean isDebug();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AppConfig.DEBUG = isDebug();
    }

    /**
     * The factory is used only on the first call; later calls reuse the manager and just register
     * the listener. clazz serves only to fix T. The cast is unchecked because one manager is
     * handed out for any T.
     */
    @SuppressWarnings("unchecked")
    public <T extends BleDevice> BleManager<T> getBleManager(Class<T> clazz, BleListener<T> listener, BleDeviceFactory<T> factory) {
        if (mBleManager == null) {
            mBleManager = new BleManager<>(this, factory);
        }
        mBleManager.registerBleListener(listener);
        return (BleManager<T>) mBleManager;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    /**
     * Returns null on failure, which makes getVersionCode return 0 and getVersionName return an
     * empty string.
     */
    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
            return null;
        }
    }
}
