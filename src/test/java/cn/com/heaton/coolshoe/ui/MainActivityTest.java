/*
 * Drives MainActivity under Robolectric, mostly built by ShoeSim.start, and checks the tab bar,
 * the saved language, the exit without Bluetooth LE, and how saved shoes are reconnected and sent
 * packets. Shoes are staged with ShoeSim.save and ShoeSim.shoe before the start. The list that
 * ShoeSim.shoe returns gathers what that shoe receives, and the tests compare it with
 * ShoeSim.packet arrays after ShoeSim.advertise and ShoeSim.answer. Each test keeps its controller
 * in mController so tearDown can close whichever activity it built.
 */
package cn.com.heaton.coolshoe.ui;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.base.ble.DeviceStatus;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.ui.device.DeviceFragment;
import cn.com.heaton.coolshoe.ui.home.MainColorFragment;
import cn.com.heaton.coolshoe.ui.music.MusicFragment;
import cn.com.heaton.coolshoe.ui.setting.SettingFragment;
import cn.com.heaton.coolshoe.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        // The null check covers a test that fails before building an activity; otherwise the
        // controller takes the activity through pause, stop and destroy, in that order.
        if (mController != null) mController.pause().stop().destroy();
    }

    /**
     * Clicks the radio button with that id and runs pending main-thread work through ShoeSim.idle
     * so the tab switch takes effect, then reports which fragment is showing.
     */
    private Class<?> tab(MainActivity activity, int id) {
        ((RadioButton) activity.findViewById(id)).performClick();
        ShoeSim.idle();
        return visibleTab(activity);
    }

    /**
     * Returns the class of the first visible fragment placed in the id_content container, or null
     * when none is visible; the id check skips fragments held in other containers.
     */
    private Class<?> visibleTab(MainActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getId() == R.id.id_content) return f.getClass();
        }
        return null;
    }

    @Test
    public void startShowsTheFourTabs() {
        mController = ShoeSim.start();
        MainActivity activity = mController.get();
        assertEquals("Lights", ((RadioButton) activity.findViewById(R.id.radio_button0)).getText().toString());
        assertEquals(MainColorFragment.class, visibleTab(activity));
        assertEquals(MusicFragment.class, tab(activity, R.id.radio_button1));
        assertEquals(DeviceFragment.class, tab(activity, R.id.radio_button3));
        assertEquals(SettingFragment.class, tab(activity, R.id.radio_button4));
        assertEquals(MainColorFragment.class, tab(activity, R.id.radio_button0));
    }

    @Test
    public void savedLanguageIsApplied() {
        // The language is written to the app's preferences before the start, so the activity must
        // read it while it is created; the first tab then reads "Licht" instead of "Lights".
        SPUtils.put(RuntimeEnvironment.getApplication(), "language", "de");
        mController = ShoeSim.start();
        assertEquals("Licht", ((RadioButton) mController.get().findViewById(R.id.radio_button0)).getText().toString());
    }

    @Test
    public void withoutBluetoothLeTheAppEnds() {
        // Built directly through Robolectric instead of ShoeSim.start, so the activity is expected
        // to show the ble_not_supported toast and finish.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(mController.get().isFinishing());
    }

    /** A saved shoe seen in a scan is connected, then gets the queued settings one write at a time. */
    @Test
    public void savedShoeIsReconnectedAndSynced() {
        String address = "00:11:22:33:44:01";
        // Index 0, a name and shoe type 1 are saved before the start, so the activity already
        // knows this address as a saved shoe.
        ShoeSim.save(0, address, "Shoe", 1);
        List<byte[]> packets = ShoeSim.shoe(address, "Shoe");
        mController = ShoeSim.start();
        MainActivity activity = mController.get();
        tab(activity, R.id.radio_button3);
        DeviceStatus status = MainApplication.getApp().getDeviceStatus();
        // The mode and colour broadcasts go out before the shoe is seen, so they can only wait in
        // the shared DeviceStatus; await polls until the receivers have stored them. 0x123456 is
        // sent without alpha and comes back as 0xFF123456, so an opaque alpha byte is added.
        activity.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_MODE).putExtra(MainActivity.ACTION_UPDATE_MODE, 7));
        assertTrue(ShoeSim.await(() -> status.mode == 7));
        activity.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_COLOR).putExtra(MainActivity.ACTION_UPDATE_COLOR, 0x123456));
        assertTrue(ShoeSim.await(() -> status.color == 0xFF123456));

        // Advertising the saved address must start a connection at once, before answer lets it
        // complete.
        ShoeSim.advertise(address, 1);
        ShoeDevice shoe = activity.mBleManager.getDevices().get(0);
        assertTrue(shoe.isConnecting());
        ShoeSim.answer(address);
        // the queue is replayed in its order, one packet per command code
        assertTrue(ShoeSim.await(() -> packets.size() == status.mLinkedList.size()));
        // Both values go out low byte first: mode 7 as 7, 0 and colour 0xFF123456 as 0x56, 0x34,
        // 0x12, 0xFF. In every packet built here the fourth value equals the number of bytes after
        // it, and the second value differs by command: 2 for mode, 3 for colour.
        assertArrayEquals(ShoeSim.packet(5, 2, 0, 2, 7, 0), packets.get(packets.size() - 2));
        assertArrayEquals(ShoeSim.packet(5, 3, 0, 4, 0x56, 0x34, 0x12, 0xFF), packets.get(packets.size() - 1));
        // After the sync, the last broadcast the application sent is expected to be MODE_CHANGE.
        assertEquals("MODE_CHANGE", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
    }

    /** With the music tab shown, the rhythm levels go to the shoes as level packets. */
    @Test
    public void levelsReachTheShoesOnTheMusicTab() {
        String address = "00:11:22:33:44:01";
        ShoeSim.save(0, address, "Shoe", 1);
        List<byte[]> packets = ShoeSim.shoe(address, "Shoe");
        mController = ShoeSim.start();
        MainActivity activity = mController.get();
        ShoeSim.advertise(address, 1);
        ShoeSim.answer(address);
        // The queue length is read once the connection is answered. The wait lets every sync
        // packet go out first, so the level packet lands at index queued.
        int queued = MainApplication.getApp().getDeviceStatus().mLinkedList.size();
        assertTrue(ShoeSim.await(() -> packets.size() == queued));
        ShoeSim.settle();
        tab(activity, R.id.radio_button1);
        // 300 sent as a short is 0x012C, so the level packet, command 4, carries 0x2C then 0x01.
        activity.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_LEVEL).putExtra(MainActivity.ACTION_UPDATE_LEVEL, (short) 300));
        assertTrue(ShoeSim.await(() -> packets.size() == queued + 1));
        assertArrayEquals(ShoeSim.packet(5, 4, 0, 2, 0x2C, 0x01), packets.get(queued));
    }

    /** A call rings while a shoe connects; the shoe gets the calling packet once, the end of the call once. */
    @Test
    public void ringingWhileAShoeConnectsSendsCallingOnce() {
        String address = "00:11:22:33:44:01";
        ShoeSim.save(0, address, "Shoe", 1);
        List<byte[]> packets = ShoeSim.shoe(address, "Shoe");
        mController = ShoeSim.start();
        TelephonyManager telephony = mController.get().getSystemService(TelephonyManager.class);
        // The phone starts ringing before the shoe is advertised, so the calling state has to
        // reach a shoe that connects afterwards.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        ShoeSim.settle();
        ShoeSim.advertise(address, 1);
        ShoeSim.answer(address);
        byte[] calling = ShoeSim.packet(5, 5, 0, 11, 1, 0, 8, 0, 8, 60, 0, 255, 255, 255, 255);
        byte[] off = ShoeSim.packet(5, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(ShoeSim.await(() -> count(packets, calling) > 0));
        // Extra settle rounds give any repeated send time to appear; the final counts of exactly
        // one would catch a second calling or off packet.
        for (int i = 0; i < 5; i++) ShoeSim.settle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(ShoeSim.await(() -> count(packets, off) > 0));
        for (int i = 0; i < 5; i++) ShoeSim.settle();
        assertEquals(1, count(packets, calling));
        assertEquals(1, count(packets, off));
    }

    /**
     * Counts the packets whose bytes equal the given ones, and holds the list's own lock while
     * iterating.
     */
    private static int count(List<byte[]> packets, byte[] packet) {
        int n = 0;
        synchronized (packets) {
            for (byte[] p : packets) if (Arrays.equals(p, packet)) n++;
        }
        return n;
    }

    @Test
    public void aFifthShoeIsRefused() {
        // Five shoes are saved at indexes 0 to 4 and all five are advertised; only four are
        // expected to connect, with the most_connected toast for the fifth.
        for (int i = 0; i < 5; i++) {
            ShoeSim.save(i, "00:11:22:33:44:0" + i, "Shoe" + i, 1);
            ShoeSim.shoe("00:11:22:33:44:0" + i, "Shoe" + i);
        }
        mController = ShoeSim.start();
        for (int i = 0; i < 5; i++) {
            ShoeSim.advertise("00:11:22:33:44:0" + i, 1);
        }
        assertEquals(4, mController.get().mBleManager.getConnectingDevices().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.most_connected), ShadowToast.getTextOfLatestToast());
    }
}
