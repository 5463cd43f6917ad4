/*
 * Checks ShoeDevice against the simulated shoe of ShoeSim. It covers what is queued while the link
 * is down, the bytes of each command, the replay on connect, retries after a refused write, and
 * which advertisements start a connect. It also checks how BleConfig.matchProduct reads
 * advertisement data. Each test gets a fresh app with one shoe added to the activity's BleManager,
 * and the packets list holds every write the shoe acknowledged, in order.
 */
package cn.com.heaton.coolshoe.base.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.ui.MainActivity;

import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoeDeviceTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    private ActivityController<MainActivity> mController;
    private BleManager<ShoeDevice> mManager;
    private List<byte[]> mPackets;
    private ShoeDevice mShoe;

    @Before
    public void setUp() {
        // The shoe is set up before the app starts, and its list collects the packets written to
        // it.
        mPackets = ShoeSim.shoe(ADDRESS, "Shoe");
        mController = ShoeSim.start();
        mManager = mController.get().mBleManager;
        mShoe = mManager.getBleDeviceFactory().create(mManager, ADDRESS, "Shoe");
        mManager.addDevice(mShoe);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** The shoe connects and first replays the settings queued since the start. */
    private void connectAndSync() {
        mManager.connect(mShoe);
        ShoeSim.answer(ADDRESS);
        // The replay is taken as done when one packet per entry of the app's DeviceStatus queue
        // has arrived.
        int queued = MainApplication.getApp().getDeviceStatus().mLinkedList.size();
        assertTrue(ShoeSim.await(() -> mPackets.size() == queued));
        // Lets the replay's background work end before the test writes.
        ShoeSim.settle();
    }

    @Test
    public void changesWhileDisconnectedAreQueuedOncePerCode() {
        assertTrue(mShoe.changeColor(0x11));
        mShoe.changeMode(2);
        mShoe.changeColor(0x22);
        // The second colour replaced the first rather than adding an entry, and moved behind the
        // mode: 0x22 is last.
        assertEquals(2, mShoe.mLinkedList.size());
        assertEquals(DeviceStatus.LAST_CHANGED_MODE, mShoe.mLinkedList.getFirst().command);
        assertEquals(0x22, mShoe.mLinkedList.getLast().value);
        assertTrue(mPackets.isEmpty());
    }

    @Test
    public void packetsOfEachCommand() {
        connectAndSync();
        mPackets.clear();
        assertTrue(mShoe.changeLighting(0));
        mShoe.changeLevel(0x0102);
        mShoe.setCalling(1);
        mShoe.setCalling(0);
        // Each expected packet ends with the XOR of its bytes: 5^1^0^1^0 = 5, so this one is 5, 1,
        // 0, 1, 0, 5.
        assertArrayEquals(ShoeSim.packet(5, 1, 0, 1, 0), mPackets.get(0));
        // The fourth byte is the payload length (1, 2 or 11), and the level 0x0102 goes low byte
        // first, as 2, 1.
        assertArrayEquals(ShoeSim.packet(5, 4, 0, 2, 2, 1), mPackets.get(1));
        assertArrayEquals(ShoeSim.packet(5, 5, 0, 11, 1, 0, 8, 0, 8, 60, 0, 255, 255, 255, 255), mPackets.get(2));
        assertArrayEquals(ShoeSim.packet(5, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), mPackets.get(3));
        // the same value again is not sent
        assertFalse(mShoe.setCalling(0));
    }

    @Test
    public void settingsChangedWhileAwayCanBeChangedBackAfterTheReplay() {
        // Queued on the app's status before the link, so the replay leaves the shoe at light 0,
        // level 7, calling 1.
        MainApplication.getApp().getDeviceStatus().addCommand(DeviceStatus.LAST_CHANGED_LIGHT, 0);
        MainApplication.getApp().getDeviceStatus().addCommand(DeviceStatus.LAST_CHANGED_LEVEL, 7);
        MainApplication.getApp().getDeviceStatus().addCommand(DeviceStatus.LAST_CHANGED_CALLING, 1);
        connectAndSync();
        // Each differing value must still be sent after the replay and comes out as the newest
        // packet.
        assertTrue(mShoe.changeLighting(1));
        assertArrayEquals(ShoeSim.packet(5, 1, 0, 1, 1), mPackets.get(mPackets.size() - 1));
        assertTrue(mShoe.changeLevel(0));
        assertArrayEquals(ShoeSim.packet(5, 4, 0, 2, 0, 0), mPackets.get(mPackets.size() - 1));
        assertTrue(mShoe.setCalling(0));
        assertArrayEquals(ShoeSim.packet(5, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), mPackets.get(mPackets.size() - 1));
    }

    /** A write the link refuses (busy) is not taken as the shoe's state: the same value again is sent. */
    @Test
    public void aRefusedWriteIsSentAgainOnRetry() {
        connectAndSync();
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The latest GATT object is the live link, and a busy result makes every write fail, so
        // each change returns false.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(mShoe.changeLighting(0));
        assertFalse(mShoe.changeLevel(5));
        assertFalse(mShoe.setCalling(1));
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        mPackets.clear();
        assertTrue(mShoe.changeLighting(0));
        assertTrue(mShoe.changeLevel(5));
        assertTrue(mShoe.setCalling(1));
        // The refused values were not kept as sent, so the same three values each produce a
        // packet.
        assertEquals(3, mPackets.size());
    }

    @Test
    public void onlyShoeAdvertisementsConnectAndDisconnectEndsTheLink() {
        mManager.scanDevice(null);
        // Type -1 carries another maker's data, which does not start a connect.
        ShoeSim.advertise(ADDRESS, -1);
        assertFalse(mShoe.isConnecting());
        ShoeSim.advertise(ADDRESS, 2);
        assertTrue(mShoe.isConnecting());
        ShoeSim.answer(ADDRESS);
        assertTrue(mShoe.isConnected());
        mShoe.disconnect();
        ShoeSim.idle();
        assertEquals(BleDevice.STATE_DISCONNECTED, mShoe.getState());
    }

    @Test
    public void matchProductReadsTheManufacturerData() {
        // advert(1) holds a flags structure, then the manufacturer structure whose byte after the
        // two-byte maker prefix is the product type, here 1.
        assertEquals(1, BleConfig.matchProduct(ShoeSim.advert(1)));
        // another maker's data, then the shoe's in a later structure
        assertEquals(2, BleConfig.matchProduct(new byte[]{4, (byte) 0xFF, 0x4C, 0x00, 0x02, 4, (byte) 0xFF, 0x48, 0x54, 2}));
        // a structure longer than the record
        assertEquals(-1, BleConfig.matchProduct(new byte[]{9, (byte) 0xFF, 0x48, 0x54, 1}));
    }
}
