/*
 * Streams a file held in memory to each device under update, one packet per acknowledged write.
 * startOtaUpdate loads the bytes, stores them with an offset of 0 and sends the first packet. Each
 * onWrite from the device's BleManager reports a percent when its whole number changes, then sends
 * the next packet. The two maps share their keys, and finish empties them for a device on
 * completion, a refused write or a disconnect. The one listener is registered on each started
 * device's manager and removed once no update is left.
 */
package com.zallevan.library.ble;

import android.content.Context;

import com.zallevan.library.AppConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a firmware file to devices through their write characteristic, one packet after the
 * previous write is acknowledged. A disconnect or a refused write fails that device.
 */
public class OtaManager {
    /**
     * Every packet but the last has exactly this length, which the offset arithmetic in onWrite
     * relies on.
     */
    private static final int PACKET_SIZE = 20;
    private boolean mSingle;
    private UpdateListener mUpdateListener;
    /**
     * Per device being updated: the firmware and how much of it was sent.
     */
    private final Map<BleDevice, byte[]> mData = new HashMap<>();
    /**
     * Offset just past the last packet handed to writeCharacteristic, advanced before that write
     * is acknowledged.
     */
    private final Map<BleDevice, Integer> mSent = new HashMap<>();

    private final BleListener mBleListener = new BleListener() {
        @Override
        public void onWrite(BleDevice device) {
            Integer sent = mSent.get(device);
            // The listener hears writes of any device on the manager, and those not being updated
            // are ignored.
            if (sent == null) return;
            int length = mData.get(device).length;
            // The packet just acknowledged is PACKET_SIZE long, or the rest of the file.
            int before = sent - ((sent - 1) % PACKET_SIZE + 1);
            // Reports only when the whole percent changes: with 1000 bytes, sent 20 against before
            // 0 reports 2.
            if (mUpdateListener != null && sent * 100 / length != before * 100 / length) {
                mUpdateListener.onUpdating(device, sent * 100 / length);
            }
            sendNext(device);
        }

        @Override
        public void onConnectionChanged(BleDevice device) {
            if (mSent.containsKey(device) && !device.isConnected()) {
                finish(device, false);
            }
        }
    };

    public interface UpdateListener {
        void onPreUpdate(BleDevice device);

        void onUpdating(BleDevice device, int percent);

        void onUpdateComplete(BleDevice device);

        void onUpdateFailed(BleDevice device);
    }

    public OtaManager(Context context) {
    }

    /**
     * True: one device at a time, starting an update stops the others.
     */
    public void setSingle(boolean single) {
        mSingle = single;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    @SuppressWarnings("unchecked")
    public void startOtaUpdate(File file, BleDevice device) {
        if (mSingle) stopAll();
        byte[] data = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
        } catch (IOException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
            if (mUpdateListener != null) mUpdateListener.onUpdateFailed(device);
            return;
        }
        device.getBleManager().registerBleListener(mBleListener);
        mData.put(device, data);
        mSent.put(device, 0);
        if (mUpdateListener != null) mUpdateListener.onPreUpdate(device);
        sendNext(device);
    }

    private void sendNext(BleDevice device) {
        byte[] data = mData.get(device);
        int sent = mSent.get(device);
        // An empty file reaches this at once, so it completes without any onUpdating.
        if (sent >= data.length) {
            finish(device, true);
            return;
        }
        byte[] packet = Arrays.copyOfRange(data, sent, Math.min(sent + PACKET_SIZE, data.length));
        // Advanced before writing so the next onWrite finds the end of this packet.
        mSent.put(device, sent + packet.length);
        if (!device.writeCharacteristic(packet)) {
            finish(device, false);
        }
    }

    @SuppressWarnings("unchecked")
    private void finish(BleDevice device, boolean succeed) {
        // Entries go before the callbacks, so a listener may start a new update on the same
        // device.
        mData.remove(device);
        mSent.remove(device);
        if (mSent.isEmpty()) device.getBleManager().unRegisterBleListener(mBleListener);
        if (mUpdateListener == null) return;
        if (succeed) {
            mUpdateListener.onUpdateComplete(device);
        } else {
            mUpdateListener.onUpdateFailed(device);
        }
    }

    /**
     * Stops every update without reporting it.
     */
    @SuppressWarnings("unchecked")
    public void stopAll() {
        for (BleDevice device : new ArrayList<>(mSent.keySet())) {
            device.getBleManager().unRegisterBleListener(mBleListener);
        }
        mData.clear();
        mSent.clear();
    }
}
