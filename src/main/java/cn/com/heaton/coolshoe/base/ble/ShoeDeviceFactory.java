/*
 * Supplies the BLE library with ShoeDevice objects, so each device this factory creates for the
 * manager gets the shoe's command queue and sync.
 */
package cn.com.heaton.coolshoe.base.ble;

import android.content.Context;

import com.zallevan.library.ble.BleDeviceFactory;
import com.zallevan.library.ble.BleManager;

public class ShoeDeviceFactory extends BleDeviceFactory<ShoeDevice> {
    public ShoeDeviceFactory(Context ctx) {
        super(ctx);
    }

    @Override
    public ShoeDevice create(BleManager<ShoeDevice> bleMgr, String address, String name) {
        return new ShoeDevice(bleMgr, address, name);
    }
}
