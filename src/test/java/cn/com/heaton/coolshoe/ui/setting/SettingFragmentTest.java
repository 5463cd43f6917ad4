/*
 * Exercises the settings tab of MainActivity end to end: the call switch with ringing phones and
 * music, language choice and the info pages, app updates and shoe firmware updates. ShoeSim starts
 * the app and stands in for the shoe over BLE, recording each written packet into a list. A local
 * UpdateServer serves files from the temporary folder, and file() writes the versions and firmware
 * a test needs there. Statics are shared between tests: setUp points AppConfig's URLs at the new
 * server and tearDown clears PlayerHelper's player, so every test starts from the same state.
 */
package cn.com.heaton.coolshoe.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.ui.ContactActivity;
import cn.com.heaton.coolshoe.ui.IntroActivity;
import cn.com.heaton.coolshoe.ui.LanguageActivity;
import cn.com.heaton.coolshoe.ui.MainActivity;
import cn.com.heaton.coolshoe.player.service.PlayerService;
import cn.com.heaton.coolshoe.ui.QuestionActivity;
import cn.com.heaton.coolshoe.ui.music.MusicFragment;
import cn.com.heaton.coolshoe.utils.PlayerHelper;
import cn.com.heaton.coolshoe.utils.SPUtils;
import cn.com.heaton.coolshoe.vo.MusicVO;
import cn.com.heaton.coolshoe.wxapi.WXEntryActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.sun.net.httpserver.HttpServer;
import com.zallevan.library.AppConfig;
import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import server.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * Address of the simulated shoe, used for saving, advertising, answering and finding its GATT
     * connections.
     */
    private static final String XD = "00:11:22:33:44:55";
    /**
     * Prefix of the APK names on the server; what follows it decides the outcome: "1-1.0" gives
     * the latest-version toast for the 1.0 app, while "2-1.1" is offered as version 1.1.
     */
    private static final String PKG = "cn.com.heaton.coolshoe-";
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private HttpServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back to build the URLs;
        // the server serves the temporary folder.
        mServer = UpdateServer.start(0, mDir.getRoot());
        String api = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/app/";
        // AppConfig fields are static, so each test overwrites them to reach its own server.
        AppConfig.UPDATE_URL = api + "lastUpdate";
        AppConfig.OTA_URL = api + "lastOtaUpdate";
    }

    @After
    public void tearDown() {
        // mController stays null in a test that never opens settings.
        if (mController != null) mController.pause().stop().destroy();
        mServer.stop(0);
        // the app's one player is static: later tests start with a new one
        ReflectionHelpers.setStaticField(PlayerHelper.class, "mMediaPlayer", null);
    }

    /** Starts the app built for that channel ("server" asks for updates at start) and shows the settings tab. */
    private SettingFragment openSettings(String channel) {
        mController = ShoeSim.start(channel);
        mActivity = mController.get();
        // radio_button4 opens the settings tab; idling afterwards lets the fragment be attached
        // before it is looked up.
        mActivity.findViewById(R.id.radio_button4).performClick();
        ShoeSim.idle();
        return fragment(SettingFragment.class);
    }

    /**
     * Returns the first attached fragment of that type and fails with the class name when none is
     * attached.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getName());
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        ShoeSim.idle();
    }

    /**
     * Seeding Random with the size gives the same bytes for the same size on every run; the bytes
     * are written where the server serves them and returned for comparison.
     */
    private byte[] file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(mDir.getRoot(), name).toPath(), data);
        return data;
    }

    /**
     * Compares packets by content with Arrays.equals, not by reference, and scans while holding
     * the list's own lock.
     */
    private static boolean has(List<byte[]> packets, byte[] packet) {
        synchronized (packets) {
            for (byte[] p : packets) if (Arrays.equals(p, packet)) return true;
        }
        return false;
    }

    /**
     * Waits for a showing dialog that is a different object from old; passing null accepts the
     * first dialog shown.
     */
    private AlertDialog awaitDialog(final AlertDialog old) {
        assertTrue(ShoeSim.await(() -> ShadowAlertDialog.getLatestAlertDialog() != old
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * With no toast yet the latest text is null and this gives false.
     */
    private static boolean toasted(Activity activity, int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callSwitchSavedAndSentRingingSendsCallingAndHoldsMusicIdleSendsOff() throws Exception {
        // Packets the simulated shoe receives are appended to this list.
        List<byte[]> packets = ShoeSim.shoe(XD, "XD-1");
        ShoeSim.save(0, XD, "XD-1", 2);
        openSettings("test");
        ShoeSim.advertise(XD, 2);
        ShoeSim.answer(XD);
        // a song plays in the music tab
        click(R.id.radio_button1);
        MusicVO song = new MusicVO();
        song.url = mDir.newFile("a.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MusicPlayer player = fragment(MusicFragment.class).getPlayer();
        // A single song in MODE_LOOP keeps the player busy until the call handling pauses it.
        player.dataChange(Collections.singletonList(song), 0, PlayerService.MODE_LOOP);
        player.playItem(song);
        ShoeSim.idle();
        assertTrue(PlayerHelper.getMyMedia().isPlaying());
        // Both packets are built by ShoeSim.packet, and the test looks for them by exact content.
        byte[] calling = ShoeSim.packet(5, 5, 0, 11, 1, 0, 8, 0, 8, 60, 0, 255, 255, 255, 255);
        byte[] off = ShoeSim.packet(5, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        SwitchButton callSwitch = (SwitchButton) mActivity.findViewById(R.id.switch_call);
        // The switch starts checked; the first click turns it off, which is saved as 0 under
        // "call_state".
        assertTrue(callSwitch.isChecked());
        click(R.id.switch_call);
        assertEquals(0, mActivity.getSharedPreferences("call_state", 0).getInt("state", -1));
        TelephonyManager telephony = mActivity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // With the switch off, waiting 200 ms and idling only shows that no calling packet was
        // sent in that time, not that none ever would be.
        Thread.sleep(200);
        ShoeSim.idle();
        assertFalse(has(packets, calling));
        // Resetting to idle first makes the next ringing a fresh state change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        click(R.id.switch_call);
        assertEquals(1, mActivity.getSharedPreferences("call_state", 0).getInt("state", -1));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // With the switch on, ringing sends the calling packet and pauses the music; going idle
        // sends the off packet and playback resumes.
        assertTrue(ShoeSim.await(() -> has(packets, calling)));
        assertFalse(PlayerHelper.getMyMedia().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(ShoeSim.await(() -> has(packets, off)));
        assertTrue(PlayerHelper.getMyMedia().isPlaying());
    }

    @Test
    public void languageChoiceRelabelsAndPagesShowTheirText() {
        openSettings("test");
        // The version line is version_format filled with "1.0".
        assertEquals(mActivity.getString(R.string.version_format, "1.0"),
                ((TextView) mActivity.findViewById(R.id.tv_version)).getText().toString());
        click(R.id.rl_language);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        ((ListView) language.findViewById(R.id.lv_language)).performItemClick(null, 3, 3);
        assertEquals("fr", SPUtils.get(mActivity, "language", ""));
        assertTrue(language.isFinishing());
        assertEquals("Réglages", ((RadioButton) mActivity.findViewById(R.id.radio_button4)).getText().toString());

        // Three parallel arrays: row i must open page i, and that page must show text i in
        // tv_content.
        int[] rows = {R.id.rl_intro, R.id.rl_question, R.id.rl_contact};
        int[] texts = {R.string.intro_text, R.string.question_text, R.string.contact_text};
        Class<?>[] pages = {IntroActivity.class, QuestionActivity.class, ContactActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), intent).setup().get();
            assertEquals(page.getString(texts[i]), ((TextView) page.findViewById(R.id.tv_content)).getText().toString());
        }
        click(R.id.radio_button3);
        // The scan button's label is read as the second child of its parent, so this depends on
        // that layout.
        ViewGroup scan = (ViewGroup) mActivity.findViewById(R.id.imgbtn_scan).getParent();
        assertEquals("Rechercher", ((TextView) scan.getChildAt(1)).getText().toString());
        click(R.id.radio_button1);
        assertEquals("Lecture ou pause", mActivity.findViewById(R.id.main_miniplayer_play).getContentDescription().toString());
    }

    @Test
    public void newerVersionDownloadsAndEndsInInstaller() throws IOException {
        // 300 * 1024 = 307200 bytes, and 307200 / 1048576 ≈ 0.293, which the dialog shows as
        // "0.29MB".
        byte[] apk = file(PKG + "2-1.1.apk", 300 * 1024);
        openSettings("server");
        // the check at start (channel "server") offers it first
        awaitDialog(null).dismiss();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.rl_update_software);
        notice = awaitDialog(notice);
        assertTrue(shadowOf(notice).getMessage().toString().startsWith(mActivity.getString(R.string.find_new_version) + ":1.1"));
        assertTrue(shadowOf(notice).getMessage().toString().contains(mActivity.getString(R.string.size) + ":0.29MB"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // A one-element array carries the started intent out of the lambda; the install intent is
        // started from the application, not the activity.
        assertTrue(ShoeSim.await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file named in the install intent must match the served APK byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionOrNoAnswerToastsLatest() throws IOException {
        file(PKG + "1-1.0.apk", 100);
        openSettings("test");
        click(R.id.rl_update_software);
        assertTrue(ShoeSim.await(() -> toasted(mActivity, R.string.latest_version)));
        // With the server stopped, a request that gets no answer must also end in the
        // latest-version toast; the reset stops the first toast from passing the second wait.
        mServer.stop(0);
        ShadowToast.reset();
        click(R.id.rl_update_software);
        assertTrue(ShoeSim.await(() -> toasted(mActivity, R.string.latest_version)));
    }

    /** Firmware files on the server, shoe XD connected, both files fetched, the device dialog's tv_ok tapped. */
    private ListView firmwareUpdate(List<byte[]> packets, byte[] firmware, BleListener listener) throws IOException {
        ShoeSim.save(0, XD, "XD-1", 2);
        SettingFragment fragment = openSettings("test");
        ShoeSim.advertise(XD, 2);
        ShoeSim.answer(XD);
        // A second firmware file, hw3, is served next to the caller's hw2 file.
        file("hw3-1-1.0.bin", 30);
        // Calling onActivityResult with request 1 and RESULT_OK directly starts the firmware
        // request to OTA_URL; two confirmations follow, then the device list.
        fragment.onActivityResult(1, Activity.RESULT_OK, null);
        AlertDialog dialog = awaitDialog(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = awaitDialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = awaitDialog(dialog);
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        // Row 0 is the single connected shoe, XD-1.
        list.setItemChecked(0, true);
        // The listener is registered only now, so it sees only the writes of the update itself.
        mActivity.mBleManager.registerBleListener(listener);
        // Clearing the list leaves only firmware writes, which the packet comparison relies on.
        packets.clear();
        dialog.findViewById(R.id.tv_ok).performClick();
        ShoeSim.idle();
        return list;
    }

    private static String row(ListView list) {
        // Builds a fresh view of row 0, so the label read is the adapter's current text.
        View view = list.getAdapter().getView(0, null, list);
        return ((TextView) view.findViewById(R.id.choice_dev_name)).getText().toString();
    }

    @Test
    public void firmwareIsWrittenToTheShoeInPackets() throws IOException {
        List<byte[]> packets = ShoeSim.shoe(XD, "XD-1");
        byte[] firmware = file("hw2-1-XD1.0.bin", 45);
        ListView list = firmwareUpdate(packets, firmware, new BleListener() { });
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Joined in the order they were recorded, the packets must equal the 45-byte file.
        for (byte[] packet : packets) sent.write(packet, 0, packet.length);
        assertArrayEquals(firmware, sent.toByteArray());
        assertEquals("[" + mActivity.getString(R.string.update_succeed) + "]XD-1", row(list));
        assertTrue(toasted(mActivity, R.string.updated));
    }

    @Test
    public void disconnectMidwayMarksTheShoeFailed() throws IOException {
        List<byte[]> packets = ShoeSim.shoe(XD, "XD-1");
        byte[] firmware = file("hw2-1-XD1.0.bin", 200);
        ListView list = firmwareUpdate(packets, firmware, new BleListener() {
            @Override
            public void onWrite(BleDevice device) {
                // When the second packet arrives, the last GATT connection opened to XD reports a
                // disconnect, midway through the 200-byte file.
                if (packets.size() == 2) {
                    List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(XD)).getBluetoothGatts();
                    shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(XD);
                }
            }
        });
        // Writing must stop soon after the disconnect, and the row is labelled failed.
        assertTrue(packets.size() < 10);
        assertEquals("[" + mActivity.getString(R.string.update_failed) + "]XD-1", row(list));
    }

    /** A firmware answer that is not JSON, or has no data, is a failed request. */
    @Test
    public void firmwareAnswerWithoutDataFails() throws IOException {
        SettingFragment fragment = openSettings("test");
        // OTA_URL now points at a static file in the served folder, rewritten on each pass.
        AppConfig.OTA_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/ota.json";
        for (String answer : new String[]{"<html>busy</html>", "{\"code\":1}"}) {
            Files.write(new File(mDir.getRoot(), "ota.json").toPath(), answer.getBytes());
            // Each pass resets toasts so it can only pass on its own toast; the answer is the
            // assert message.
            ShadowToast.reset();
            fragment.onActivityResult(1, Activity.RESULT_OK, null);
            assertTrue(answer, ShoeSim.await(() -> toasted(mActivity, R.string.get_hardware_file_failed)));
        }
    }

    @Test
    public void shareCallbackStartsAndCloses() {
        // The share callback activity must already be finishing once setup completes.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
