package cn.com.heaton.coolshoe;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.player.service.PlayerService;
import cn.com.heaton.coolshoe.ui.MainActivity;

import com.zallevan.library.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app as Android does, and plays the shoes on Robolectric's Bluetooth
 * shadows (advertising, GATT link with the shoe's service, the packets each one receives).
 */
public class ShoeSim {
    /** The app as Android starts it, built for a channel that does not ask the update server. */
    public static ActivityController<MainActivity> start() {
        return start("test");
    }

    /** The app built for that channel (meta-data HEATON_CHANNEL; "server" asks for updates at start). */
    public static ActivityController<MainActivity> start(String channel) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("HEATON_CHANNEL", channel);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        // Android binds the music tab to its player service; Robolectric hands over the binder.
        PlayerService player = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // the colour tab's first colour reaches the device status through MainActivity's thread
        settle();
        return controller;
    }

    /** An advertisement with the shoes' manufacturer data for that product type; -1: none. */
    public static byte[] advert(int type) {
        if (type < 0) return new byte[]{2, 0x01, 0x06, 4, (byte) 0xFF, 0x4C, 0x00, 0x02};
        return new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF, 0x48, 0x54, (byte) type, 0x01, 0};
    }

    /**
     * A shoe in range: a connect to it gets a link with the shoe's service; the packets written to
     * it (before BleKey is undone) go to the list returned.
     */
    public static List<byte[]> shoe(String address, String name) {
        final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(AppConfig.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(AppConfig.UUID_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(AppConfig.UUID_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(AppConfig.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(new Recorder(shadow.getGattCallback(), packets));
        });
        return packets;
    }

    /** The shoe answers the pending connect: link up, services, notifications, ready. */
    public static void answer(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyConnection(address);
        idle();
    }

    /** The shoe drops the link. */
    public static void drop(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(address);
        idle();
    }

    /** Every running scan sees the shoe advertising as that product type. */
    public static void advertise(String address, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advert(type));
        }
        idle();
    }

    /** A saved shoe, as DeviceFragment.saveArray writes it. */
    public static void save(int index, String address, String name, int type) {
        RuntimeEnvironment.getApplication().getSharedPreferences("local_device_list", 0).edit()
                .putInt("list", index + 1).putString("device_name" + index, name)
                .putString("device_address" + index, address).putInt("device_type" + index, type).commit();
    }

    /** The packet as ShoeDevice builds it, with BleKey's check byte. */
    public static byte[] packet(int... bytes) {
        byte[] out = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) bytes[i];
            out[bytes.length] ^= (byte) bytes[i];
        }
        return out;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's delayed work (list refreshes, layout) run. */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper until the condition holds (background threads post to it), 5 s at most. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return true;
    }

    /** Gives background work that has just been released (a replay ending) time to finish. */
    public static void settle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The shoe has replayed its queue since it became ready. */
    public static boolean isSynced(ShoeDevice device) {
        return device.mLinkedList.isEmpty();
    }

    private static class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;
        private final List<byte[]> mPackets;

        Recorder(BluetoothGattCallback app, List<byte[]> packets) {
            mApp = app;
            mPackets = packets;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mPackets.add(characteristic.getValue().clone());
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
