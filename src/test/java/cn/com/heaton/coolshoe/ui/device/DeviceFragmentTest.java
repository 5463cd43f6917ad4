/*
 * Opens the device tab of MainActivity with two simulated shoes that are registered with ShoeSim
 * but not saved. It checks adding them through the scan dialog, refusing mixed shoe types, listing
 * scan results that arrive on another thread, and the rename, disconnect and delete actions on
 * each row. scanAndList is the shared path: it opens the scan dialog, advertises both shoes and a
 * non-shoe, then selects all and confirms. The tests then read MainActivity.mBleManager and the
 * local_device_list and local_device_nameList preferences to see what was kept.
 */
package cn.com.heaton.coolshoe.ui.device;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private static final String SHOE1 = "00:11:22:33:44:01";
    private static final String SHOE2 = "00:11:22:33:44:02";
    private static final String PHONE = "00:11:22:33:44:0F";
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private View mTab;

    @Before
    public void setUp() {
        ShoeSim.shoe(SHOE1, "Shoe1");
        ShoeSim.shoe(SHOE2, "Shoe2");
        mController = ShoeSim.start();
        mActivity = mController.get();
        ((RadioButton) mActivity.findViewById(R.id.radio_button3)).performClick();
        ShoeSim.idle();
        mTab = mActivity.findViewById(R.id.ll_device_parent);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private Dialog scanAndList(int type1, int type2) {
        // The shoes are advertised after the add button opens the scan dialog, so their results
        // arrive while it listens; type1 and type2 set each shoe's type.
        mTab.findViewById(R.id.imgbtn_addDevice).performClick();
        ShoeSim.advertise(SHOE1, type1);
        ShoeSim.advertise(SHOE2, type2);
        // a device that is not a shoe is not listed
        ShoeSim.advertise(PHONE, -1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // Exactly the two shoes are listed; tv_all selects both and tv_ok confirms the choice.
        assertEquals(2, list.getAdapter().getCount());
        dialog.findViewById(R.id.tv_all).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        ShoeSim.idle();
        return dialog;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void addedShoesAreSavedAndConnected() {
        scanAndList(1, 1);
        // Both shoes start connecting and the saved count is 2. The second advertised shoe is
        // stored as device_address1, matching the order they were advertised in here.
        assertEquals(2, mActivity.mBleManager.getConnectingDevices().size());
        SharedPreferences prefs = mActivity.getSharedPreferences("local_device_list", 0);
        assertEquals(2, prefs.getInt("list", 0));
        assertEquals(SHOE2, prefs.getString("device_address1", null));
        assertEquals("(2)", ((TextView) mTab.findViewById(R.id.device_num)).getText().toString());
    }

    @Test
    public void mixedTypesAreRefused() {
        // Types 1 and 2 chosen together give the select_same_device_type toast, and nothing starts
        // connecting.
        scanAndList(1, 2);
        assertEquals(string(R.string.select_same_device_type), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mActivity.mBleManager.getConnectingDevices().size());
    }

    /** Scan results that come on another thread (as Android 4.3 and 4.4 deliver them) reach the list on the main thread, once. */
    @Test
    public void scanResultsFromAnotherThreadAreListedOnTheMainThread() throws InterruptedException {
        mTab.findViewById(R.id.imgbtn_addDevice).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice shoe = adapter.getRemoteDevice(SHOE1);
        // Each LE scan callback registered while the dialog is open is called twice with the same
        // shoe from a plain thread; join makes sure every call has finished before the checks.
        Thread binder = new Thread(() -> {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(shoe, -60, ShoeSim.advert(1));
                callback.onLeScan(shoe, -60, ShoeSim.advert(1));
            }
        });
        binder.start();
        binder.join();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The list is still empty after the join, so rows are only added once the main looper
        // runs; after idle, the repeated report leaves a single row.
        assertEquals(0, list.getAdapter().getCount());
        ShoeSim.idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Rename (empty refused), disconnect and delete from the list's rows. */
    @Test
    public void rowsRenameDisconnectAndDelete() {
        scanAndList(1, 1);
        // Only SHOE1 is answered, so the first device becomes connected.
        ShoeSim.answer(SHOE1);
        ListView list = mTab.findViewById(R.id.listView);
        ShoeSim.later();
        View row = list.getChildAt(0);
        // A long press on row 0 opens a menu dialog, whose tv_changeName opens the rename dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_changeName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_name);
        // An empty name is refused with the put_not_null toast. "Left" is then shown in the row
        // and stored under device_name0.
        name.setText("");
        rename.findViewById(R.id.tv_changeName_ok).performClick();
        assertEquals(string(R.string.put_not_null), ShadowToast.getTextOfLatestToast());
        name.setText("Left");
        rename.findViewById(R.id.tv_changeName_ok).performClick();
        ShoeSim.later();
        assertEquals("Left", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Left", mActivity.getSharedPreferences("local_device_nameList", 0).getString("device_name0", null));

        ShoeDevice shoe = mActivity.mBleManager.getDevices().get(0);
        assertTrue(shoe.isConnected());
        // tv_link on the connected row disconnects its shoe.
        list.getChildAt(0).findViewById(R.id.tv_link).performClick();
        ShoeSim.later();
        assertFalse(shoe.isConnected());

        // Deleting row 1 leaves one device in the manager and a saved count of 1.
        list.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        ShoeSim.idle();
        List<ShoeDevice> devices = mActivity.mBleManager.getDevices();
        assertEquals(1, devices.size());
        assertEquals(1, mActivity.getSharedPreferences("local_device_list", 0).getInt("list", 0));
    }
}
