package com.zallevan.library.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks of the BleManager; override what is needed.
 */
public abstract class BleListener<T extends BleDevice> {
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * The list of devices changed.
     */
    public void onChange() {
    }

    /**
     * Returns true to leave out a device seen in a scan.
     */
    public boolean filterDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return false;
    }

    public void onConnectionChanged(BleDevice device) {
    }

    public void onServicesDiscovered(BleDevice device) {
    }

    public void onReady(BleDevice device) {
    }

    /**
     * A write to the device was acknowledged.
     */
    public void onWrite(BleDevice device) {
    }

    public void onError(int errorCode) {
    }

    protected byte[] onDataWrite(byte[] bytes) {
        return bytes;
    }

    protected byte[] onDataRead(byte[] bytes) {
        return bytes;
    }
}
