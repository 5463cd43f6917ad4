/*
 * Keeps a list of known devices and links to them over Bluetooth LE. A timed scan runs each seen
 * device through the listeners' filters and connects it if it is known and disconnected. connect
 * opens a GATT link, bounded by AppConfig.MAX_CONNECTED_DEVICE. Every GATT event is posted to the
 * main thread and dropped if it belongs to a link that has already been replaced. After
 * connecting, services are discovered, the write characteristic is kept, notifications are
 * switched on, and the device is then ready. The device list and the listener list each have their
 * own lock and are copied before iteration, so listeners may change them while being called.
 */
package com.zallevan.library.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zallevan.library.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for, connects to and talks with the devices of the app over Bluetooth LE.
 */
public class BleManager<T extends BleDevice> {
    /**
     * Tag for the debug log written in connect.
     */
    private static final String TAG = "BleManager";
    /**
     * More devices asked to connect than AppConfig.MAX_CONNECTED_DEVICE allows.
     */
    public static final int ERROR_MAX_CONNECTED = 2316;

    private final Context mContext;
    private final BleDeviceFactory<T> mBleDeviceFactory;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Main-thread handler that runs the scan timeout, connects started from the scan callback, and
     * every GATT event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mDevices and is exposed through getLocker.
     */
    private final Object mLocker = new Object();
    private final List<T> mDevices = new ArrayList<>();
    private final List<BleListener<T>> mListeners = new ArrayList<>();
    /**
     * True from a successful startLeScan until stopScan, and blocks a second scan.
     */
    private boolean mScanning;

    /**
     * Posted when a scan starts, so with SCAN_PERIOD at 10000 the scan stops after 10 s.
     */
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Starts true, so with no listeners registered every seen device is dropped.
            boolean filtered = true;
            for (BleListener<T> listener : getListeners()) {
                // A device that a listener leaves out reaches no listener after it; one that a
                // listener before kept is still connected.
                if (listener.filterDevice(device, rssi, scanRecord)) break;
                filtered = false;
            }
            if (filtered) return;
            // Only a device already in the list can be returned here, so unknown devices seen in a
            // scan are never connected.
            T bleDevice = getDevice(device);
            // Only a fully disconnected device is reconnected; one that is connecting, connected
            // or disconnecting is left alone. The connect is moved onto the main thread, where the
            // other link changes run.
            if (bleDevice != null && bleDevice.getState() == BleDevice.STATE_DISCONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(bleDevice);
                    }
                });
            }
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as STATE_OFF.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_OFF) {
                // When the adapter turns off, each device that has a link is closed locally, reset
                // to disconnected, and its hook and the listeners are told.
                for (T device : getDevices()) {
                    if (device.mGatt != null) {
                        closeGatt(device);
                        device.onDisconnected();
                        dispatchConnectionChanged(device);
                    }
                }
            }
        }
    };

    public BleManager(Context context, BleDeviceFactory<T> factory) {
        // The application context is kept, so the manager holds no Activity.
        mContext = context.getApplicationContext();
        mBleDeviceFactory = factory;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when the system has no Bluetooth service; scanDevice then returns at
        // once.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public BleDeviceFactory<T> getBleDeviceFactory() {
        return mBleDeviceFactory;
    }

    public Object getLocker() {
        return mLocker;
    }

    /**
     * Null listeners and listeners already in the list are ignored.
     */
    public void registerBleListener(BleListener<T> listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
        }
    }

    public void unRegisterBleListener(BleListener<T> listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns a copy, so a listener may register or unregister while being called without
     * disturbing the loop.
     */
    private List<BleListener<T>> getListeners() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }

    /**
     * Returns a snapshot, so the caller may iterate while the list changes.
     */
    public List<T> getDevices() {
        synchronized (mLocker) {
            return new ArrayList<>(mDevices);
        }
    }

    public List<T> getConnectedDevices() {
        List<T> list = new ArrayList<>();
        for (T device : getDevices()) {
            if (device.isConnected()) list.add(device);
        }
        return list;
    }

    public List<T> getConnectingDevices() {
        List<T> list = new ArrayList<>();
        for (T device : getDevices()) {
            if (device.isConnecting()) list.add(device);
        }
        return list;
    }

    /**
     * Linear search that compares each known device with the address string through
     * BleDevice.equals.
     */
    public T getDevice(BluetoothDevice device) {
        for (T bleDevice : getDevices()) {
            if (bleDevice.equals(device.getAddress())) return bleDevice;
        }
        return null;
    }

    public boolean contains(BluetoothDevice device) {
        return getDevice(device) != null;
    }

    /**
     * A device whose address is already known is ignored, and then no onChange is sent.
     */
    public void addDevice(T device) {
        synchronized (mLocker) {
            if (mDevices.contains(device)) return;
            mDevices.add(device);
        }
        dispatchChange();
    }

    /**
     * The link is closed before removal; removal matches by address.
     */
    public void deleteDevice(T device) {
        if (device.mGatt != null) closeGatt(device);
        synchronized (mLocker) {
            mDevices.remove(device);
        }
        dispatchChange();
    }

    /**
     * Null UUIDs scan for every device. If startLeScan fails, mScanning stays false and listeners
     * are not told.
     */
    public void scanDevice(java.util.UUID[] serviceUuids) {
        if (mBluetoothAdapter == null || mScanning) return;
        mScanning = serviceUuids == null ? mBluetoothAdapter.startLeScan(mLeScanCallback)
                : mBluetoothAdapter.startLeScan(serviceUuids, mLeScanCallback);
        if (!mScanning) return;
        for (BleListener<T> listener : getListeners()) {
            listener.onStart();
        }
        mHandler.postDelayed(mScanTimeout, AppConfig.SCAN_PERIOD);
    }

    public void stopScan() {
        // The timeout is removed first, so a manual stop cancels the pending one, including when
        // the timeout itself is what calls stopScan.
        mHandler.removeCallbacks(mScanTimeout);
        if (!mScanning) return;
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        for (BleListener<T> listener : getListeners()) {
            listener.onStop();
        }
    }

    /**
     * Devices that are connected or connecting are skipped. Connected plus connecting count toward
     * the limit: with the maximum of 4, three connected and one connecting sends
     * ERROR_MAX_CONNECTED. return then leaves the remaining devices of the call untried.
     */
    @SafeVarargs
    public final void connect(T... devices) {
        for (T device : devices) {
            if (device.isConnected() || device.isConnecting()) continue;
            if (getConnectedDevices().size() + getConnectingDevices().size() >= AppConfig.MAX_CONNECTED_DEVICE) {
                for (BleListener<T> listener : getListeners()) {
                    listener.onError(ERROR_MAX_CONNECTED);
                }
                return;
            }
            // The device joins the known list before its link opens, so later scans can reconnect
            // it.
            addDevice(device);
            BluetoothDevice remote = mBluetoothAdapter.getRemoteDevice(device.getBleAddress());
            // The state is set before connectGatt. autoConnect false makes a direct attempt, and
            // the GattCallback is bound to this one device.
            device.mState = BleDevice.STATE_CONNECTING;
            device.mGatt = remote.connectGatt(mContext, false, new GattCallback(device));
            if (AppConfig.DEBUG) Log.i(TAG, "connect " + device.getBleAddress());
            dispatchConnectionChanged(device);
        }
    }

    /**
     * Reached through BleDevice.disconnect. The link is only closed once onConnectionStateChange
     * reports it disconnected.
     */
    void disconnect(BleDevice device) {
        if (device.mGatt == null) return;
        device.mState = BleDevice.STATE_DISCONNECTING;
        device.mGatt.disconnect();
        dispatchConnectionChanged(device);
    }

    /**
     * Callers make sure mGatt is non-null. Every link field is reset, so the device reads as fully
     * disconnected.
     */
    private void closeGatt(BleDevice device) {
        device.mGatt.close();
        device.mGatt = null;
        device.mWriteCharacteristic = null;
        device.mState = BleDevice.STATE_DISCONNECTED;
    }

    /**
     * Pair with onPause: this registers the watch on the adapter turning off.
     */
    public void onResume() {
        mContext.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws, so the error is swallowed
            // and printed only in debug builds.
            mContext.unregisterReceiver(mStateReceiver);
        } catch (Exception e) {
            if (AppConfig.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Stops the scan and closes every link; the known devices are forgotten.
     */
    public void release() {
        // Links are closed without calling onDisconnected or telling any listener, and no onChange
        // follows the clear.
        stopScan();
        for (T device : getDevices()) {
            if (device.mGatt != null) closeGatt(device);
        }
        synchronized (mLocker) {
            mDevices.clear();
        }
    }

    private void dispatchChange() {
        for (BleListener<T> listener : getListeners()) {
            listener.onChange();
        }
    }

    private void dispatchConnectionChanged(BleDevice device) {
        for (BleListener<T> listener : getListeners()) {
            listener.onConnectionChanged(device);
        }
    }

    /**
     * The device's own hook runs before the listeners.
     */
    private void onReady(BleDevice device) {
        device.onReady();
        for (BleListener<T> listener : getListeners()) {
            listener.onReady(device);
        }
    }

    /**
     * Runs the link's events on the main thread, in the order they come.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final BleDevice mDevice;

        GattCallback(BleDevice device) {
            mDevice = device;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Events of a link that has since been closed or replaced no longer match
                    // mGatt and are dropped. Only newState is used; status is ignored.
                    if (mDevice.mGatt != gatt) return;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mDevice.mState = BleDevice.STATE_CONNECTED;
                        dispatchConnectionChanged(mDevice);
                        // Discovery starts only after the connected state is dispatched.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closing resets the device to STATE_DISCONNECTED, so a later scan that
                        // sees it connects it again.
                        closeGatt(mDevice);
                        mDevice.onDisconnected();
                        dispatchConnectionChanged(mDevice);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDevice.mGatt != gatt) return;
                    // Listeners hear of discovery even when the expected service is missing.
                    for (BleListener<T> listener : getListeners()) {
                        listener.onServicesDiscovered(mDevice);
                    }
                    BluetoothGattService service = gatt.getService(AppConfig.UUID_SERVICE);
                    // Without the service, the device gets no write characteristic and never
                    // becomes ready.
                    if (service == null) return;
                    mDevice.mWriteCharacteristic = service.getCharacteristic(AppConfig.UUID_WRITE);
                    BluetoothGattCharacteristic notify = service.getCharacteristic(AppConfig.UUID_NOTIFY);
                    BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(AppConfig.UUID_DESCRIPTOR);
                    // A missing notify characteristic or descriptor, or a failed enable, makes the
                    // device ready at once. A descriptor write that starts defers readiness to
                    // onDescriptorWrite.
                    if (descriptor != null && gatt.setCharacteristicNotification(notify, true)) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (gatt.writeDescriptor(descriptor)) return;
                    }
                    onReady(mDevice);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ready follows the descriptor write whatever its status.
                    if (mDevice.mGatt == gatt) onReady(mDevice);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDevice.mGatt != gatt) return;
                    // Each write callback is reported, whatever its status: first to the device
                    // hook, then to every listener.
                    mDevice.onWrite();
                    for (BleListener<T> listener : getListeners()) {
                        listener.onWrite(mDevice);
                    }
                }
            });
        }
    }
}
