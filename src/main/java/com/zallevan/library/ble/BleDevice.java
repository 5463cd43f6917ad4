/*
 * One peripheral known to a BleManager, identified by its address. The manager, in the same
 * package, writes its state, GATT link and write characteristic, and calls the onReady,
 * onDisconnected and onWrite hooks that a subclass may override. writeCharacteristic sends bytes
 * over that link. Two devices, or a device and an address string, are equal when the addresses
 * match, and the manager's list lookups depend on this.
 */
package com.zallevan.library.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A device the manager knows, with its link state.
 */
public class BleDevice {
    /**
     * Known, not connected.
     */
    public static final int STATE_DISCONNECTED = 2305;
    /**
     * The four states are consecutive codes. Only CONNECTED counts as connected, and CONNECTING or
     * DISCONNECTING counts as active.
     */
    public static final int STATE_CONNECTING = 2306;
    public static final int STATE_CONNECTED = 2307;
    public static final int STATE_DISCONNECTING = 2308;

    private final BleManager<? extends BleDevice> mManager;
    private final String mAddress;
    private final String mName;
    /**
     * Changed only by BleManager, from connect through the GATT callbacks to closeGatt.
     */
    int mState = STATE_DISCONNECTED;
    /**
     * Non-null from connect until the link is closed.
     */
    BluetoothGatt mGatt;
    /**
     * Set when service discovery finds the write characteristic, and cleared when the link closes.
     */
    BluetoothGattCharacteristic mWriteCharacteristic;

    public BleDevice(BleManager<? extends BleDevice> manager, String address, String name) {
        mManager = manager;
        mAddress = address;
        mName = name;
    }

    public BleManager<? extends BleDevice> getBleManager() {
        return mManager;
    }

    public String getBleAddress() {
        return mAddress;
    }

    public String getBleName() {
        return mName;
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }

    /**
     * Connecting or disconnecting: the link is changing.
     */
    public boolean isActive() {
        return mState == STATE_CONNECTING || mState == STATE_DISCONNECTING;
    }

    /**
     * Asks the manager to disconnect; nothing happens when there is no link.
     */
    public void disconnect() {
        mManager.disconnect(this);
    }

    public boolean writeCharacteristic(byte[] data) {
        // Each field is read once into a local, so the checks and the write use the same objects
        // even if the manager replaces or clears the fields meanwhile.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (!isConnected() || gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        // True only means the write was started; the acknowledgement comes later through the
        // manager as onWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Hook for subclasses; the manager calls it before the listeners hear that the device is
     * ready.
     */
    protected void onReady() {
    }

    protected void onDisconnected() {
    }

    protected void onWrite() {
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BleDevice) {
            // A device with a null address equals no other device.
            return mAddress != null && mAddress.equals(((BleDevice) o).mAddress);
        } else if (o instanceof String) {
            // Lets a device be found by comparing it with an address string.
            return o.equals(mAddress);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing the address keeps equal devices in the same bucket.
        return mAddress == null ? 0 : mAddress.hashCode();
    }
}
