/*
 * Runs the main tabbed screen and forwards color, mode, level, lighting and call-state changes to
 * every connected shoe over BLE. A ComReceiver takes broadcasts, stores each new value in a field
 * and raises a matching volatile flag. The ShoeThread loop polls those flags, copies the values
 * into the shared DeviceStatus, pushes them to connected devices through syncStatus and records a
 * command. A PhoneStateListener sets the calling flags and holds or resumes the music player.
 * onCreate wires up the BLE manager, receiver, worker thread, first fragment and phone listener,
 * and onDestroy takes them down again.
 */
package cn.com.heaton.coolshoe.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.app.ActivityCollector;
import cn.com.heaton.coolshoe.base.ble.BleConfig;
import cn.com.heaton.coolshoe.base.ble.DeviceStatus;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.base.ble.ShoeDeviceFactory;
import cn.com.heaton.coolshoe.ui.device.DeviceFragment;
import cn.com.heaton.coolshoe.ui.home.MainColorFragment;
import cn.com.heaton.coolshoe.ui.music.MusicFragment;
import cn.com.heaton.coolshoe.ui.setting.SettingFragment;
import cn.com.heaton.coolshoe.utils.AppUtils;
import cn.com.heaton.coolshoe.utils.SPUtils;
import cn.com.heaton.coolshoe.utils.ToastUtil;

import com.zallevan.library.AppConfig;
import com.zallevan.library.UpdateManager;
import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleListener;
import com.zallevan.library.ble.BleManager;
import com.zallevan.library.net.NetApi;
import com.zallevan.library.net.ResponseListener;
import com.zallevan.library.net.entity.ResponseVo;
import com.zallevan.library.ui.BaseActivity;
import com.zallevan.library.vo.UpdateVO;

import csh.tiro.cc.BleKey;

import java.util.Locale;

/**
 * Also serves as the checked-change listener for the five bottom radio buttons, so
 * onCheckedChanged does the tab switching.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Comes from the application object in onCreate and is typed to ShoeDevice, so devices read
     * back from it can be used as shoes directly.
     */
    public BleManager<ShoeDevice> mBleManager;

    /**
     * Mirrors the last scanLeDevice call; it is not updated when the manager stops scanning on its
     * own, as filterDevice can make it do.
     */
    public boolean mScanning = false;

    /**
     * Request code for the system Bluetooth-enable dialog, matched again in onActivityResult.
     */
    private final int REQUEST_ENABLE_BT = 1;

	//current table index 0-4 左至右
    private int curTable = 0;

    /**
     * Tab fragments are created on first use and then kept, so showFragment only hides and shows
     * them after the first add.
     */
    private Fragment mMainColorFragment;

	/**
	 * Typed as MusicFragment so the phone listener can reach its player to hold and resume
	 * playback.
	 */
	private MusicFragment mMusicFragment;

    private Fragment mDeviceFragment;

    private Fragment mSettingFragment;

    private FragmentManager mFragmentManager;

    /**
     * Must be non-null before showFragment runs, because it is always hidden first; onCreate sets
     * it to the home fragment.
     */
    private Fragment mCurrentFragment;

    /**
     * Each action string is also used as the extra key that carries its value, e.g.
     * ACTION_UPDATE_MODE carries an int under the key ACTION_UPDATE_MODE.
     */
    public static final String ACTION_UPDATE_ALPHA = "ACTION_UPDATE_ALPHA";

    public static final String ACTION_UPDATE_COLOR = "ACTION_UPDATE_COLOR";

    public static final String ACTION_UPDATE_MODE = "ACTION_UPDATE_MODE";

    public static final String ACTION_UPDATE_LEVEL = "ACTION_UPDATE_LEVEL";

    public static final String ACTION_UPDATE_LEVEL_REC = "ACTION_UPDATE_LEVEL_REC";

    public static final String ACTION_UPDATE_LIGHTING = "ACTION_UPDATE_LIGHTING";

    /**
     * Carries the saved call-alert setting, which is compared with CALL_STATE_RINGING when a call
     * rings.
     */
    public static final String IS_CALL_IN = "IS_CALL_IN";

    /**
     * Pending-change flags: the receiver or tab code sets them on the main thread and ShoeThread
     * clears them once it has sent the change, so volatile keeps the writes visible across
     * threads.
     */
    private volatile boolean colorChange = false;

    private volatile boolean modeChange = false;

    private volatile boolean levelChange = false;

    private volatile boolean reclevelChange = false;

    private volatile boolean lightingChange = false;

    private Thread mThread;

    /**
     * Values the receiver hands to ShoeThread; each is written before its flag is raised, so the
     * thread reads the new value after it sees the flag.
     */
    int mode;

    short elevel;

    short reclevel;

    int lighting;

    /**
     * isCalling marks a ring that may need a calling packet; isCallOff is raised once, when that
     * call ends, so the thread can send calling = 0.
     */
    private volatile boolean isCalling = false;

    private volatile boolean isCallOff = false;

    /**
     * Shared state from the application object; ShoeThread starts reading it at once, so it must
     * be set before the thread is started.
     */
    private DeviceStatus mDeviceStatus;

    /**
     * Static loop condition for ShoeThread; onCreate sets it to true before starting the thread
     * and onDestroy sets it to false, which ends the loop.
     */
    public static volatile Boolean isRun = true;

    /**
     * Starts as idle, which never equals RINGING, so rings are ignored until getState or an
     * IS_CALL_IN broadcast sets a value.
     */
    private int call_state = TelephonyManager.CALL_STATE_IDLE;

	/**
	 * Loads the saved call setting; with no saved value it falls back to CALL_STATE_RINGING, so
	 * ring alerts are on by default.
	 */
	public void getState(){
        SharedPreferences sharedPreferences = getSharedPreferences("call_state",
                Activity.MODE_PRIVATE);
        call_state=sharedPreferences.getInt("state", TelephonyManager.CALL_STATE_RINGING);
	}

    /**
     * Polling worker that owns every send to the shoes, so the broadcast receiver never touches
     * BLE directly.
     */
    private class ShoeThread extends Thread{
        // The calling packet goes once a ring; the call's end clears this.
        private boolean callSent = false;

        @Override
        public void run() {
            // Each pass checks every flag in a fixed order, so one pass can send several kinds of
            // change, color first and call end last.
            while (isRun) {
                if (colorChange) {
                    // While closeLight is not zero the flag stays set, so the change is kept and
                    // sent on a later pass once the light is back on.
                    if (MainColorFragment.closeLight == 0) {
                        colorChange = false;
                        mDeviceStatus.color = color;
                        // Setting a color also records lighting as on in the shared status.
                        mDeviceStatus.lighting = 1;
                        syncStatus(DeviceStatus.LAST_CHANGED_COLOR);
                        mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_COLOR, mDeviceStatus.color);
                    }
                }
                if (modeChange) {
                    if (MainColorFragment.closeLight == 0) {
                        modeChange = false;
                        mDeviceStatus.mode = mode;
                        syncStatus(DeviceStatus.LAST_CHANGED_MODE);
                        mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_MODE, mDeviceStatus.mode);
                    }
                }
                if (levelChange) {
                    // Level changes are only sent while tab 1, the music tab, is shown; on other
                    // tabs the flag stays set and the level is sent when that tab returns.
                    if (curTable == 1) {
                        if (MainColorFragment.closeLight == 0) {
                            levelChange = false;
                            mDeviceStatus.volume = elevel;
                            syncStatus(DeviceStatus.LAST_CHANGED_LEVEL);
                            mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_LEVEL, mDeviceStatus.volume);
                        }
                    }
                }
                if (reclevelChange) {
                    if (curTable == 1) {
                        if (MainColorFragment.closeLight == 0) {
                            reclevelChange = false;
                            // Both the played level and the recorded level go out through the same
                            // volume field and command type.
                            mDeviceStatus.volume = reclevel;
                            syncStatus(DeviceStatus.LAST_CHANGED_LEVEL);
                            mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_LEVEL, mDeviceStatus.volume);
                        }
                    }
                }
                // Lighting is not gated on closeLight, so this is the path that can turn the light
                // back on while the others wait.
                if (lightingChange) {
                    lightingChange = false;
                    mDeviceStatus.lighting = lighting;
                    syncStatus(DeviceStatus.LAST_CHANGED_LIGHT);
                    mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_LIGHT, mDeviceStatus.lighting);
                }
                // callSent keeps the calling packet to one per ring while isCalling stays true
                // across many passes.
                if (isCalling && !callSent) {
                    callSent = true;
                    mDeviceStatus.calling = 1;
                    syncStatus(DeviceStatus.LAST_CHANGED_CALLING);
                    mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_CALLING, mDeviceStatus.calling);
                }
                // Clearing callSent here lets the next ring send its own calling packet.
                if (isCallOff) {
                    isCallOff = false;
                    callSent = false;
                    mDeviceStatus.calling = 0;
                    syncStatus(DeviceStatus.LAST_CHANGED_CALLING);
                    mDeviceStatus.addCommand(DeviceStatus.LAST_CHANGED_CALLING, mDeviceStatus.calling);
                }
                // A 1 ms pause after each pass keeps the loop from spinning without a break while
                // it waits for flags.
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the call flags and holds or resumes music; it is registered in onCreate and removed in
     * onDestroy.
     */
    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    //来电响铃
                    if (call_state == TelephonyManager.CALL_STATE_RINGING) {
                        isCalling = true;
                    }
                    if(mMusicFragment != null){
                        MusicPlayer player = mMusicFragment.getPlayer();
                        if (player != null) {
                            try {
                                player.hold();
                            } catch (RemoteException e) {
                                if (AppConfig.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                // Nothing is done on answer, so isCalling stays true until the line returns to
                // idle.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //电话接听
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //通话结束，恢复空闲
                    if (isCalling) {
                        isCalling = false;
                        isCallOff = true;
                    }
                    if(mMusicFragment != null) {
                        MusicPlayer player = mMusicFragment.getPlayer();
                        if (player != null) {
                            try {
                                player.unHold();
                            } catch (RemoteException e) {
                                if (AppConfig.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

	/**
	 * Kept in a field so stopReceiver can unregister the same instance.
	 */
	private ComReceiver receiver = null;

	/**
	 * Listens for every update action plus IS_CALL_IN; called once from onCreate before the thread
	 * starts.
	 */
	public void startReciver() {
		receiver = new ComReceiver();
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(ACTION_UPDATE_COLOR);
		intFilter.addAction(ACTION_UPDATE_ALPHA);
		intFilter.addAction(ACTION_UPDATE_MODE);
        intFilter.addAction(ACTION_UPDATE_LEVEL);
        intFilter.addAction(ACTION_UPDATE_LEVEL_REC);
		intFilter.addAction(ACTION_UPDATE_LIGHTING);
		intFilter.addAction(IS_CALL_IN);
		registerReceiver(receiver, intFilter);
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered, so the exception is caught and
	 * only printed in debug builds.
	 */
	public void stopReceiver() {
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Current ARGB color; alpha is kept apart so an alpha-only update can rebuild the color
	 * without losing its RGB part.
	 */
	int color;

	int alpha = 0xff;

    /**
     * Runs on the main thread; for each action it only stores a value and raises a flag, and
     * ShoeThread does the BLE work.
     */
    public class ComReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Tested on its own, outside the else-if chain below; since only one action arrives
			// per intent, the chain then matches nothing.
			if (action.equals(IS_CALL_IN)) {
				call_state = intent.getIntExtra(IS_CALL_IN, 0);
			}
			if (action.equals(ACTION_UPDATE_COLOR)) {
                // This local shadows the color field, so the field is written through
                // MainActivity.this below.
                int color = intent.getIntExtra(ACTION_UPDATE_COLOR, 0xffffffff);
                int newAlpha = intent.getIntExtra(ACTION_UPDATE_ALPHA, -1);
                // -1 means the intent carried no alpha, so the last alpha is kept.
                if (newAlpha != -1) {
                    alpha = newAlpha;
                }
                // Merges alpha into the top byte and keeps the low 24 bits as RGB, e.g. alpha 0x80
                // and color 0xFF123456 give 0x80123456.
                MainActivity.this.color = (alpha & 0xff) << 24 | (color & 0xffffff);
                colorChange = true;
			} else if (action.equals(ACTION_UPDATE_ALPHA)) {
                alpha = intent.getIntExtra(ACTION_UPDATE_ALPHA, 0xff);
                // Swaps only the alpha byte of the stored color, e.g. 0xFF336699 with alpha 0x40
                // becomes 0x40336699.
                color = ((alpha & 0xff) << 24) | (color & 0xffffff);
                colorChange = true;
            } else if (action.equals(ACTION_UPDATE_LIGHTING)) {
				// A missing extra gives -1, which is still flagged and sent as the lighting value.
				lighting = intent.getIntExtra(ACTION_UPDATE_LIGHTING, -1);
                lightingChange = true;
			} else if (action.equals(ACTION_UPDATE_MODE)) {
				mode = intent.getIntExtra(ACTION_UPDATE_MODE, 0);
                modeChange = true;
            } else if (action.equals(ACTION_UPDATE_LEVEL)) {
				elevel = intent.getShortExtra(ACTION_UPDATE_LEVEL, (short) 0);
                levelChange = true;
			} else if (action.equals(ACTION_UPDATE_LEVEL_REC)) {
				reclevel = intent.getShortExtra(ACTION_UPDATE_LEVEL_REC, (short) 0);
                reclevelChange = true;
			}
		}
	}

	/**
	 * Rebuilds the manager's device list from the saved list and adds nothing when the manager
	 * already has devices, so calling it again adds no duplicates.
	 */
	public void getArray() {
		if (mBleManager.getDevices().size() > 0) {
			return;
		}
		SharedPreferences preferences = getSharedPreferences("local_device_list", Activity.MODE_PRIVATE);
		// Entries are stored under indexed keys, e.g. a count of 2 reads device_name0,
		// device_address0 and then device_name1, device_address1.
		int count = preferences.getInt("list", 0);
		String dname;
		String daddress;
		boolean daut;
        int dtype;
		for (int i = 0; i < count; i++) {
            dname = preferences.getString("device_name" + i, "null");
            daddress = preferences.getString("device_address" + i, "null");
            daut = preferences.getBoolean("auto_connect" + i, false);
			dtype = preferences.getInt("device_type" + i, BleConfig.TYPE_SHOE);
            // A failing entry is caught and skipped, so one bad saved record does not stop the
            // rest from loading.
            try {
                ShoeDevice device = mBleManager.getBleDeviceFactory().create(mBleManager, daddress, dname);
                device.setShoeType(dtype);
                mBleManager.addDevice(device);
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
	}

    /**
     * Sends one field of the shared status to a single device; devices that are null or not
     * connected are skipped, and an unknown type sends nothing.
     */
    private void syncStatus(int type, BleDevice device) {
        if (device != null && device.isConnected()) {
            ShoeDevice shoeDevice = (ShoeDevice) device;
            switch (type) {
                case DeviceStatus.LAST_CHANGED_COLOR:
                    shoeDevice.changeColor(mDeviceStatus.color);
                    break;
                case DeviceStatus.LAST_CHANGED_LEVEL:
                    shoeDevice.changeLevel(mDeviceStatus.volume);
                    break;
                case DeviceStatus.LAST_CHANGED_LIGHT:
                    shoeDevice.changeLighting(mDeviceStatus.lighting);
                    break;
                case DeviceStatus.LAST_CHANGED_MODE:
                    shoeDevice.changeMode(mDeviceStatus.mode);
                    break;
                case DeviceStatus.LAST_CHANGED_CALLING:
                    shoeDevice.setCalling(mDeviceStatus.calling);
                    break;
            }
        }
    }

    /**
     * Sends the change to every device the manager reports as connected; with none connected,
     * nothing is sent.
     */
    private void syncStatus(int type) {
        for (BleDevice device: mBleManager.getConnectedDevices()) {
            syncStatus(type, device);
        }
    }

    /**
     * Registers this activity on all five tabs; the unchecked side of each change is ignored in
     * onCheckedChanged.
     */
    private void setupTabHost(){
        ((RadioButton)findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_button2)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_button3)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.radio_button4)).setOnCheckedChangeListener(this);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch fires twice, once for the old button with false and once for the new one
        // with true; only the true call acts.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.radio_button0:
                    // Only on a return from another tab: the current color or mode, depending on
                    // the home sub-tab, is pushed at once to every connected shoe and also queued
                    // through its flag.
                    if(curTable != 0) {
                        //发送RGB数据
                        if(MainColorFragment.checkedTab == 0) {
                            if (MainColorFragment.closeLight == 0) {
                                if (mBleManager != null) {
                                    for (BleDevice device : mBleManager.getConnectedDevices()) {
                                        if (device.isConnected() && device instanceof ShoeDevice) {
                                            ((ShoeDevice) device).changeColorForce(mDeviceStatus.color);
                                        }
                                    }
                                }
                                colorChange = true;
                            }
                        }else if(MainColorFragment.checkedTab == 1) {
                            if (MainColorFragment.closeLight == 0) {
                                if (mBleManager != null) {
                                    for (BleDevice device : mBleManager.getConnectedDevices()) {
                                        if (device.isConnected() && device instanceof ShoeDevice) {
                                            ((ShoeDevice) device).changeMode(mDeviceStatus.mode);
                                        }
                                    }
                                }
                                modeChange = true;
                            }
                        }
                    }
                    curTable = 0;
                    if (mMainColorFragment == null) {
                        mMainColorFragment = new MainColorFragment();
                    }
                    showFragment(mMainColorFragment);
                    break;
                case R.id.radio_button1:
                    // Entering tab 1 lets ShoeThread send any level changes that were waiting.
                    curTable = 1;
                    if(mMusicFragment == null) {
                        mMusicFragment = new MusicFragment();
                    }
                    showFragment(mMusicFragment);
                    break;
                case R.id.radio_button2:
                    // Tab 2 only updates the index; the fragment already on screen stays shown.
                    curTable = 2;
                    break;
                case R.id.radio_button3:
                    curTable = 3;
                    if (mDeviceFragment == null) {
                        mDeviceFragment = new DeviceFragment();
                    }
                    showFragment(mDeviceFragment);
                    break;
                case R.id.radio_button4:
                    curTable = 4;
                    if (mSettingFragment == null) {
                        mSettingFragment = new SettingFragment();
                    }
                    showFragment(mSettingFragment);
                    break;
            }
        }
    }

    /**
     * Does nothing when the fragment is already current; otherwise it hides the current one, adds
     * the new one on its first show and shows it, all in one transaction.
     */
    private void showFragment(Fragment fragment){
        if (mCurrentFragment != fragment){
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.hide(mCurrentFragment);
            if (!fragment.isAdded()){
                transaction.add(R.id.id_content,fragment);
            }
            transaction.show(fragment).commit();
            mCurrentFragment = fragment;
        }
    }

    /**
     * Stops the activity when the device has no BLE feature or no adapter; otherwise it loads
     * saved devices and scans at once, or after the user enables Bluetooth.
     */
    public void initBleDevice() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.show(getString(R.string.ble_not_supported));
            finish();
            return;
        }

        BluetoothAdapter mBluetoothAdapter = mBleManager.getBluetoothAdapter();
        // enable() returns before the radio is on, so isEnabled below can still be false and the
        // system enable dialog then follows.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.enable();

        if (mBluetoothAdapter == null) {
            ToastUtil.show(getString(R.string.ble_not_supported));
            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // Asks for the location permissions that BLE scanning needs, passing a Runnable that
            // loads saved devices and starts a scan.
            requestPermission(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    }, "请求设备权限",
                    new Runnable() {
                        @Override
                        public void run() {
                            getArray();
                            scanLeDevice(true);
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, so the base activity sees them when it
        // sets itself up.
        mFullScreen = false;
        mHideNavigation = true;
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        //切换语言
        String old = SPUtils.get(getContext(), "language", getLanguage());
        // The locale is switched before setContentView, so the layout and the tab labels below are
        // read in the chosen language.
        switchLanguage(TextUtils.isEmpty(old) ? "zh" : old);

        initWindow();

        // The factory and listener are passed here, so the manager creates ShoeDevice objects and
        // reports back through mBleListener.
        mBleManager = MainApplication.getInstance().getBleManager(ShoeDevice.class,
                mBleListener,new ShoeDeviceFactory(this));
        mDeviceStatus = MainApplication.getApp().getDeviceStatus();

        startReciver();

        setContentView(R.layout.activity_main);

        ActivityCollector.addActivity(this);

        ((RadioButton)findViewById(R.id.radio_button0)).setText(R.string.main_home);
        ((RadioButton)findViewById(R.id.radio_button1)).setText(R.string.main_news);
        ((RadioButton)findViewById(R.id.radio_button3)).setText(R.string.main_friends);
        ((RadioButton)findViewById(R.id.radio_button4)).setText(R.string.more);

        // The call setting is loaded before the phone listener is registered, so the first ring
        // already uses the saved value.
        getState();

        initBleDevice();

        setupTabHost();

        // Reset to true because onDestroy of an earlier instance may have set the static flag to
        // false.
        isRun = true;
        mThread = new ShoeThread();
        mThread.start();

        curTable = 0;
        mFragmentManager = this.getSupportFragmentManager();
        mMainColorFragment = new MainColorFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.id_content, mMainColorFragment);
        transaction.commit();
        // Gives showFragment a fragment to hide on the first tab switch.
        mCurrentFragment = mMainColorFragment;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        //自动检查更新
        if ("server".equals(AppUtils.getAppMetaData(getContext(), "HEATON_CHANNEL"))) {
            versionUpdate();
        }
    }

    /**
     * Asks the server for the latest build and shows the update dialog only when a download URL is
     * given, the local version code is positive and the server number is higher, e.g. 12 against
     * 11.
     */
    private void versionUpdate(){
        NetApi.App.lastUpdate(MainApplication.getInstance().getPackageName(), new ResponseListener<ResponseVo<UpdateVO>>() {
            @Override
            public void onResponse(ResponseVo<UpdateVO> responseVo) {
                if (responseVo.isSuccess()) {
                    try {
                        UpdateVO updateVO = responseVo.getVo();
                        if (updateVO != null) {
                            int serverVNum = updateVO.app_version_number;
                            int curVNum = MainApplication.getInstance().getVersionCode();

                            if (!TextUtils.isEmpty(updateVO.app_url) && curVNum > 0 && serverVNum > curVNum) {
                                UpdateManager updateManager = new UpdateManager(MainActivity.this);
                                // The size is printed to two decimals, e.g. app_size 2560 gives
                                // 2560 / 1024 = 2.5, times 100 = 250, then divided by 100 = 2.5,
                                // shown as "2.5MB".
                                String msg = getResources().getString(R.string.find_new_version) + ":" + updateVO.app_version + "\n\n"
                                        + getResources().getString(R.string.size) + ":"
                                        + (int) (updateVO.app_size / 1024.0F * 100.0F) / 100.0F + "MB\n\n" + updateVO.app_update;
                                updateManager.showNoticeDialog(msg, updateVO.app_url, updateVO.app_size);
                            }
                        }
                    } catch (Exception e) {
                        if (AppConfig.DEBUG) {
                           e.printStackTrace();
                        }
                    }
                }
            }
        });
    }



    /**
     * Sets the same four tab labels as onCreate; setText reads the strings at call time, so after
     * switchLanguage the labels pick up the new locale.
     */
    public void setMainWord(){
        ((RadioButton)findViewById(R.id.radio_button0)).setText(R.string.main_home);
        ((RadioButton)findViewById(R.id.radio_button1)).setText(R.string.main_news);
        ((RadioButton)findViewById(R.id.radio_button3)).setText(R.string.main_friends);
        ((RadioButton)findViewById(R.id.radio_button4)).setText(R.string.more);
    }

    /**
     * 切换语言
     */
    protected void switchLanguage(String language) {
        //设置应用语言类型
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // A code not listed here leaves the locale as it was, and the configuration is still
        // reapplied.
        if (language.equals("en")) {
            config.locale = Locale.ENGLISH;
        } else if (language.equals("zh")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("pt")) {
            // Portuguese is set by language alone, with no country.
            config.locale = new Locale("pt", "", "");
        } else if (language.equals("fr")) {
            config.locale = Locale.FRANCE;
        } else if (language.equals("de")) {
            config.locale = Locale.GERMAN;
        } else if (language.equals("es")) {
            config.locale = new Locale("es", "ES");
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * 获取国际语言
     */
    private String getLanguage() {
        // Returns null as soon as the resources, configuration or locale is missing, which
        // onCreate then treats as "zh".
        if (getResources() == null) {
            return null;
        }
        if (getResources().getConfiguration() == null) {
            return null;
        }
        if (getResources().getConfiguration().locale == null) {
            return null;
        }
        return getResources().getConfiguration().locale.getLanguage();
    }

    private void initWindow(){
        // Lollipop and later draw a transparent status bar; KitKat gets the translucent flag;
        // older versions keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        // The manager is null-checked because onCreate can finish the activity before the BLE
        // setup is complete.
        if (mBleManager != null) {
            mBleManager.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the enable dialog closes the screen, since nothing can connect without
        // Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            getArray();
            scanLeDevice(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        if (mBleManager != null) {
            mBleManager.onPause();
        }
        super.onPause();
    }

    /**
     * Starts an unfiltered scan, passing null, or stops the scan, keeping mScanning in step with
     * the call.
     */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            mBleManager.scanDevice(null);
            mScanning = true;
        } else {
            mScanning = false;
            mBleManager.stopScan();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops ShoeThread first, then frees BLE, the receiver and the phone listener, so no
        // further sends are queued after release.
        isRun = false;
        mBleManager.unRegisterBleListener(mBleListener);
        mBleManager.release();
        stopReceiver();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first down press of Back moves the task to the background instead of ending the
        // activity, so BLE links and ShoeThread keep running.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0){
            moveTaskToBack(true);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Hooks the manager's scan, data and connection events; the two data hooks pass every packet
     * through BleKey.
     */
    private BleListener<ShoeDevice> mBleListener = new BleListener<ShoeDevice>() {
        // True until the first scan stops; only during that first scan can filterDevice stop
        // scanning when the connection limit is reached.
        private boolean mFirstScan = true;

        @Override
        public void onChange() {
            super.onChange();
        }

        @Override
        public void onStop() {
            super.onStop();
            mFirstScan = false;
        }

        @Override
        protected byte[] onDataWrite(byte[] bytes) {
            // The output buffer is one byte longer than the input, e.g. 20 bytes in gives 21 out,
            // filled by BleKey.BleKeyWrite.
            byte[] ret = new byte[bytes.length + 1];
            BleKey.BleKeyWrite(bytes, ret);
            return ret;
        }

        @Override
        protected byte[] onDataRead(byte[] bytes) {
            // Reads go through the same BleKey.BleKeyWrite call and the same one-byte-longer
            // buffer as writes.
            byte[] ret = new byte[bytes.length + 1];
            BleKey.BleKeyWrite(bytes, ret);
            return ret;
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // Once a device is ready it syncs its own status.
            if (device != null) {
                ((ShoeDevice) device).syncStatus();
            }
        }

        //设置过滤蓝牙设备
        @Override
        public boolean filterDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Returns true for scan records that BleConfig.matchProduct rejects with -1, and false
            // for any other record.
            if (BleConfig.matchProduct(scanRecord) == -1) {
                return true;
            }

            ShoeDevice shoeDevice = mBleManager.getDevice(device);
            // Stops scanning when a known but disconnected device is seen while connecting plus
            // connected devices already reach the limit, e.g. with a limit of 2, one connected and
            // one connecting.
            if (mFirstScan &&
                    shoeDevice != null && shoeDevice.getState() == BleDevice.STATE_DISCONNECTED &&
                    (mBleManager.getConnectingDevices().size() + mBleManager.getConnectedDevices().size()) >= AppConfig.MAX_CONNECTED_DEVICE) {
                //如果达到最大连接个数时，停止扫描蓝牙设备
                mBleManager.stopScan();
            }

            return false;
        }

        @Override
        public void onConnectionChanged(BleDevice bleDevice) {
            super.onConnectionChanged(bleDevice);
            if (AppConfig.DEBUG) {
                if (bleDevice != null) Log.i("MainActivity", "onConnectionChanged:" + bleDevice.getBleAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BleDevice bleDevice) {
            super.onServicesDiscovered(bleDevice);
            if (AppConfig.DEBUG) {
                if (bleDevice != null) Log.i("MainActivity", "onServicesDiscovered:" + bleDevice.getBleAddress());
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            //如果达到可连接设备的最大值是，给出提示
            if (errorCode == BleManager.ERROR_MAX_CONNECTED) {
                ToastUtil.show(getResources().getString(R.string.most_connected));
            }
        }
    };

}
