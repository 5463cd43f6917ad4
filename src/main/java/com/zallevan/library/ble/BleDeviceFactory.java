/*
 * Abstract maker of device objects: it holds a Context for subclasses and declares create, which
 * builds a T tied to a given manager, address and name.
 */
package com.zallevan.library.ble;

import android.content.Context;

/**
 * Makes the device objects the manager keeps.
 */
public abstract class BleDeviceFactory<T extends BleDevice> {
    private final Context mContext;

    public BleDeviceFactory(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract T create(BleManager<T> manager, String address, String name);
}
