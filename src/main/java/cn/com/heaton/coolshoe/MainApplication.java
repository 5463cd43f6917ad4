/*
 * Application subclass that sets library-wide settings at startup and creates one database helper,
 * reachable through a static accessor along with a device status object; the memory and
 * termination callbacks only log.
 */
package cn.com.heaton.coolshoe;

import android.util.Log;

import cn.com.heaton.coolshoe.base.ble.DeviceStatus;
import cn.com.heaton.coolshoe.player.db.DatabaseHelper;

import com.zallevan.library.AppConfig;
import com.zallevan.library.BaseApplication;

public class MainApplication extends BaseApplication {
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Built with the application object, so getDeviceStatus never returns null, while
	 * getDatabaseHelper returns null until onCreate runs.
	 */
	private DeviceStatus mDeviceStatus = new DeviceStatus();
	@Override
	public boolean isDebug() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.DIALOG_BUTTON_REVERSAL = true;
		AppConfig.MAX_CONNECTED_DEVICE=4;
		mDatabaseHelper = new DatabaseHelper(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("main_stop", "main_onTerminate ");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.e("main_stop", "main_onTrimMemory ");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("main_stop", "main_onLowMemory ");
	}

	public static MainApplication getApp() {
		// The cast throws if the registered instance is not a MainApplication.
		return (MainApplication) getInstance();
	}

	public DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public DeviceStatus getDeviceStatus() {
		return mDeviceStatus;
	}
}
