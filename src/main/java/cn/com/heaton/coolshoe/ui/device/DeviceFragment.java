/*
 * Shows the shoe devices held by the shared BleManager and lets the user scan for new ones, pick
 * several of one shoe type to add and connect, and connect, disconnect, rename or delete each
 * listed device. The manager comes from MainActivity in onActivityCreated. mBleListener keeps
 * mListDevices in step with the manager and posts a delayed refresh of the list adapter on a
 * main-looper Handler. Scan results go into mScanDevices, which ScanAdapter shows in a reusable
 * dialog; its OK button checks shoe types before calling addDevice and connect. The device list
 * and user-given names are kept in two SharedPreferences files, written by saveArray and
 * saveNameArray, and names are read back once by getNameArray.
 */
package cn.com.heaton.coolshoe.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.ble.BleConfig;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.ui.MainActivity;
import cn.com.heaton.coolshoe.utils.ToastUtil;

import com.zallevan.library.AppConfig;
import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleListener;
import com.zallevan.library.ble.BleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks for the two header buttons. onActivityCreated must run before any listener
 * callback or click, because it sets mHandler, mBleManager and mAdapter and registers the
 * listener.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener {
    //初始化界面按钮
    private ImageButton imgbtn_addDevice;
    private ImageButton imgbtn_scan;
    /**
     * Belongs to the scan dialog and stays null until showScanDialog first runs, which is why the
     * listener's onStart and onStop check it.
     */
    private ProgressBar mProgress;
    private ListView mScanListView;
    private ListView mListView;
    private TextView mTvAll;
    //全选状态
    private boolean shoice_state = false;
    //总的view
    private View mContentView;
    /**
     * Shared with MainActivity, not created here. Its getLocker() object guards the device
     * collection while onChange copies it.
     */
    private BleManager<ShoeDevice> mBleManager;
    //主要是实现所有的蓝牙设备的连接断开，删除等操作
    private AppAdapter mAdapter;
    private ScanAdapter mScanAdapter;
    /**
     * Scan results not yet added. The list is cleared before each add-device scan, filled on the
     * UI thread by filterDevice, and read by position in ScanAdapter.
     */
    public ArrayList<ShoeDevice> mScanDevices = new ArrayList<>();
    /**
     * A snapshot of mBleManager.getDevices() that AppAdapter reads. It is replaced in
     * onActivityCreated and refilled under the manager's lock in onChange.
     */
    public ArrayList<ShoeDevice> mListDevices = new ArrayList<>();

    /**
     * User-given names, each a map with "address" and "name" keys. Entries are only appended, so
     * one address can have several, and AppAdapter shows the last one.
     */
    public List<HashMap> deviceNameList = new ArrayList<>();

    /**
     * Bound to the main looper in onActivityCreated and used to merge bursts of list refreshes
     * into one.
     */
    private Handler mHandler;
    private TextView device_num;
    private TextView message,ok;
    private TextView tv_ok, tv_cancel;
    private TextView tv_changeName_ok, tv_changeName_cancel;
    /**
     * True between the listener's onStart and onStop; filterDevice ignores results while it is
     * false.
     */
    private boolean mScanning = false;
    /**
     * Fetched again from the manager on every click before isEnabled is checked.
     */
    private BluetoothAdapter adapter;
    /**
     * Set by the scan button before scanning and cleared in onStop. While it is true, filterDevice
     * lists nothing new.
     */
    public boolean mScannExists = false;

    /**
     * Created on the first showScanDialog call and reused, with its views and listeners, for later
     * scans.
     */
    AlertDialog mScanDialog;


    /**
     * Refreshes the main list. Each caller removes any pending copy before posting it with a 200
     * ms delay, so a burst of changes causes one redraw. Example: three onChange calls 50 ms apart
     * give one refresh, 200 ms after the last call.
     */
    private Runnable mNotifyDataChanged = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Keeps this screen in step with the manager: device set changes, scan start and stop, each
     * scan result, connection changes and device readiness.
     */
    private BleListener mBleListener = new BleListener() {
        @Override
        public void onChange() {
            super.onChange();
            // Holding the manager's locker while clearing and refilling keeps code that takes the
            // same lock from changing the collection mid-copy.
            synchronized (mBleManager.getLocker()) {
                //修改设备集合操作加锁，避免出现懵逼
                mListDevices.clear();
                mListDevices.addAll(mBleManager.getDevices());
                //延迟刷新UI，避免不断刷新
                mHandler.removeCallbacks(mNotifyDataChanged);
                mHandler.postDelayed(mNotifyDataChanged, 200);

            }
            // Updates the count label and persists the new device list on every change.
            device_num();
            saveArray();
        }

        @Override
        public void onStart() {
            super.onStart();
            mScanning = true;
            if (mProgress != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            mScanning = false;
            mScannExists = false;
            if (mProgress != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        @Override
        public boolean filterDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results arriving outside a running scan are ignored.
            if (mScanning == false)
                return true;

            // In auto-connect scan mode no new devices are listed. The scan stops only when a
            // known disconnected device is seen and the connecting plus connected count has
            // reached AppConfig.MAX_CONNECTED_DEVICE.
            if (mScannExists) {
                //扫描自动连接的时候
                ShoeDevice bledevice = mBleManager.getDevice(device);
                // Worked case: with MAX_CONNECTED_DEVICE at 2, one connecting and one connected
                // device give 1 + 1 >= 2, so seeing a known, disconnected device stops the scan.
                if (bledevice != null
                        && bledevice.getState() == BleDevice.STATE_DISCONNECTED) {
                    if ((mBleManager.getConnectingDevices().size() + mBleManager.getConnectedDevices().size())
                            >= AppConfig.MAX_CONNECTED_DEVICE) {
                        mBleManager.stopScan();
                        return true;
                    }
                }
                return true;
            }

            for (BleDevice result : mScanDevices) {
                if (result.equals(device.getAddress()))
                    return true;
            }
            // Devices the manager already holds are not offered again.
            if (mBleManager.contains(device)) {
                return true;
            }
            // Any failure while building or typing the device drops only this result. The stack
            // trace is printed in debug builds only.
            try {
                //错误设备的信息，会跳出异常
                final ShoeDevice bleDevice = mBleManager.getBleDeviceFactory()
                        .create(mBleManager, device.getAddress(), device.getName());
                // The shoe type is read from the advertisement bytes. It later decides which
                // devices may be connected together.
                int shoeValue = BleConfig.matchProduct(scanRecord);
                bleDevice.setShoeType(shoeValue);
                if (AppConfig.DEBUG){
                    Log.e("TESTER====","bleDevice.getShoeType:"+bleDevice.getShoeType());
                }
                // mScanDevices, which the adapter reads, is changed on the UI thread only; a device
                // posted twice before the first post runs is listed once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanDevices.contains(bleDevice)) {
                            return;
                        }
                        mScanDevices.add(bleDevice);
                        if (mScanAdapter != null) {
                            mScanAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public void onConnectionChanged(BleDevice device) {
            super.onConnectionChanged(device);
            // A connection change only refreshes the list display, with the same 200 ms merging as
            // onChange.
            mHandler.removeCallbacks(mNotifyDataChanged);
            mHandler.postDelayed(mNotifyDataChanged, 200);
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // Only a device still connected when it becomes ready triggers the broadcast. The
            // intent carries just the action and no extras that name the device.
            if (device.isConnected()) {
                //设备准备就绪，发送广播通知主界面，设备准备就绪
                getActivity().sendBroadcast(new Intent().setAction("MODE_CHANGE"));
            }
        }
    };

    /**
     * Adapter for the main list. It reads mListDevices rather than the manager, so it shows the
     * last snapshot taken by onChange or onActivityCreated.
     */
    class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListDevices.size();
        }

        @Override
        public ShoeDevice getItem(int position) {
            // Out-of-range positions return null because the list can shrink between layout and a
            // click; getView and the link handler check for null.
            if (position >= 0 && position < mListDevices.size())
                return mListDevices.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The ViewHolder constructor stores itself as the view's tag, so the result of new
                // needs no variable.
                convertView = View.inflate(getActivity(), R.layout.item_list_app, null);
                new ViewHolder(convertView);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final ShoeDevice bleDevice = getItem(position);
            if (bleDevice == null)
                return convertView;

            String temp_name = null;
            // Scans the whole name list without stopping early, so the last entry for this address
            // wins. Example: renaming to A and then to B shows B.
            for (int i = 0; i < deviceNameList.size(); i++) {
                if (deviceNameList.get(i).get("address").equals(bleDevice.getBleAddress())){
                    temp_name = deviceNameList.get(i).get("name").toString();
                }
            }
            if (temp_name!=null){
                holder.tv_name.setText(temp_name);
            }else{
                holder.tv_name.setText(bleDevice.getBleName());
            }

            // Connected rows get white text and other rows a muted purple; the link label offers
            // the opposite action.
            if (bleDevice.isConnected()) {
                holder.tv_name.setTextColor(0xFFFFFFFF);
                holder.tv_link.setText(R.string.disconnect);
            } else {
                holder.tv_name.setTextColor(0xFF4E4467);
                holder.tv_link.setText(R.string.connect);
            }
            // Both row buttons are disabled while isActive() is true.
            holder.tv_delete.setEnabled(!bleDevice.isActive());
            holder.tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBleManager.stopScan();
                    // The row's own device: the manager's list may have shrunk since this row
                    // was bound.
                    mBleManager.deleteDevice(bleDevice);
                    saveArray();
                }
            });
            holder.tv_link.setEnabled(!bleDevice.isActive());
            holder.tv_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If Bluetooth is off, the system enable prompt opens with request code 3. Its
                    // result only shows a reminder, and the tap is not replayed.
                    adapter = mBleManager.getBluetoothAdapter();
                    if (!adapter.isEnabled()) {
                        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(turnOn, 3);// 显示对话框让用户选择开启
                    } else {
                        mBleManager.stopScan();
                        // Read again by position at click time, so this can differ from the device
                        // bound to the row, or be null if the list shrank.
                        ShoeDevice bleDevice = getItem(position);
                        if (bleDevice == null)
                            return;
                        if (bleDevice.isConnected()) {
                            bleDevice.disconnect();
                        } else if (!bleDevice.isConnecting()) {
                            mBleManager.connect(bleDevice);
                        }
                        saveArray();
                        // Redraws at once and schedules one more refresh 200 ms later.
                        mAdapter.notifyDataSetChanged();
                        mHandler.removeCallbacks(mNotifyDataChanged);
                        mHandler.postDelayed(mNotifyDataChanged, 200);
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds the row's views; a recycled row keeps it as its tag.
         */
        class ViewHolder {
            TextView tv_name, tv_link, tv_delete;
            LinearLayout item_content;

            public ViewHolder(View view) {
                tv_name = view.findViewById(R.id.tv_name);
                tv_link = view.findViewById(R.id.tv_link);
                tv_delete = view.findViewById(R.id.tv_delete);
                item_content = view.findViewById(R.id.item_content);
                view.setTag(this);
            }
        }
    }

    @Override
    public void onResume() {
        // Redraws on each resume so changes made while the fragment was paused show up.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }
    //保存数据进SharedPreferences
    public void saveArray(){
        Context context = getActivity();
        // Rewrites indices 0 to n-1 under local_device_list. Keys at higher indices from an
        // earlier, longer list stay in place, and the "list" count marks how many entries are
        // current. Example: saving 3 devices and then 2 stores a count of 2 and leaves the index-2
        // keys.
        SharedPreferences.Editor mShare = context.getSharedPreferences("local_device_list", Context.MODE_PRIVATE).edit();
        mShare.putInt("list",mBleManager.getDevices().size());
        List<ShoeDevice> temp_List = mBleManager.getDevices();
        for (int i = 0; i < temp_List.size(); i++) {
            ShoeDevice bleDevice = temp_List.get(i);
            mShare.putString("device_name" + i, bleDevice.getBleName());
            mShare.putString("device_address" + i, bleDevice.getBleAddress());
            mShare.putInt("device_type" + i, bleDevice.getShoeType());
        }
        // apply() commits the edits to disk in the background, without blocking the caller.
        mShare.apply();
    }

    public void saveNameArray(){
        Context context = getActivity();
        // Same index-keyed layout as saveArray, but in a separate file. Every appended rename is
        // stored, duplicates included.
        SharedPreferences.Editor mShare = context.getSharedPreferences("local_device_nameList", Context.MODE_PRIVATE).edit();
        mShare.putInt("list",deviceNameList.size());
        for (int i = 0; i < deviceNameList.size(); i++) {
            HashMap hashMap = deviceNameList.get(i);
            mShare.putString("device_name" + i, hashMap.get("name").toString());
            mShare.putString("device_address" + i, hashMap.get("address").toString());
        }
        mShare.apply();
    }

    public void getNameArray(){
        // Loads only once. A non-empty in-memory list means it was already read or names were
        // added, and reading again would duplicate entries.
        if (deviceNameList.size()>0){
            return;
        }
        Context context = getActivity();
        SharedPreferences mShare = context.getSharedPreferences("local_device_nameList", Context.MODE_PRIVATE);
        int n = mShare.getInt("list",0);
        for (int i = 0; i < n; i++) {
            // A missing key gives the literal text "null" rather than a null reference, so the
            // lookup in getView always has an address to compare.
            String name = mShare.getString("device_name" + i, "null");
            String address = mShare.getString("device_address" + i, "null");
            HashMap<String ,String > hashMap = new HashMap<>();
            hashMap.put("name",name);
            hashMap.put("address",address);
            deviceNameList.add(hashMap);
        }
    }

    /**
     * Looks the label up on each call and shows the manager's current count in parentheses, for
     * example "(3)".
     */
    void device_num(){
        device_num = mContentView.findViewById(R.id.device_num);
        device_num.setText("(" + mBleManager.getDevices().size() + ")");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so lookups
        // against mContentView keep finding the same views.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.activity_groupmanager, container,false);
        }
        return mContentView;
    }
    //主要实现了未被添加的设备的 连接 删除操作和已添加设备的 连接 断开设备操作
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before the listener is registered, because onChange and
        // onConnectionChanged post to it.
        mHandler = new Handler(getActivity().getMainLooper());
        // Names are loaded before the adapter first renders rows, so custom names show at once.
        getNameArray();
        //将创建的蓝牙连接对象传递进来
        MainActivity activity = (MainActivity) getActivity();
        mBleManager = activity.mBleManager;
        //开启监听
        mBleManager.registerBleListener(mBleListener);
        //获取添加设备按钮对象，并设置默认状态，和扫描设备按钮的对象，并设置默认状态
        imgbtn_addDevice = mContentView.findViewById(R.id.imgbtn_addDevice);
        imgbtn_addDevice.setBackgroundResource(R.drawable.btn_add);

        imgbtn_scan = mContentView.findViewById(R.id.imgbtn_scan);
        imgbtn_scan.setBackgroundResource(R.drawable.btn_scan);
        imgbtn_addDevice.setOnClickListener(this);
        imgbtn_scan.setOnClickListener(this);

        device_num();
        mListView = mContentView.findViewById(R.id.listView);
        mAdapter = new AppAdapter();
        mListView.setAdapter(mAdapter);

        // A fresh list holding the manager's devices. The adapter reads the field on every call,
        // so it sees this list.
        mListDevices = new ArrayList<>();
        mListDevices.addAll(mBleManager.getDevices());
        mListView.setLongClickable(true);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View itemView, final int position, long id) {
                // The row's current label, either a custom name or the Bluetooth name, seeds the
                // rename field.
                final TextView tv_name = itemView.findViewById(R.id.tv_name);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                // A transparent window background lets the custom layout's own shape show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
                //加载弹出框布局
                dialog.getWindow().setContentView(R.layout.changestate_dialog);
                final TextView tv_link = dialog.getWindow().findViewById(R.id.tv_link_dialog);
                final TextView tv_delete = dialog.getWindow().findViewById(R.id.tv_delete_dialog);
                TextView tv_changeName = dialog.getWindow().findViewById(R.id.tv_changeName);
                //设置弹出框对应按钮的私有属性
                tv_delete.setText(R.string.delete_device);
                tv_changeName.setText(R.string.edit);
                //主要是为了隐藏导航栏
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


                // Taken once when the dialog opens. The dialog's buttons act on this device even
                // if the list changes meanwhile.
                final ShoeDevice bleDevice = mAdapter.getItem(position);

                if (bleDevice.isConnected()) {
                    tv_link.setText(R.string.disconnect);
                } else {
                    tv_link.setText(R.string.connect);
                }
                tv_changeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        AlertDialog change_name_dialog = new AlertDialog.Builder(getActivity()).create();
                        change_name_dialog.show();
                        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this AlertDialog
                        // raise the soft keyboard, and the always-visible input mode then shows
                        // it.
                        change_name_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        change_name_dialog.getWindow().setContentView(R.layout.change_name_dialog);
                        change_name_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                        change_name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        final EditText et_name = change_name_dialog.getWindow().findViewById(R.id.et_name);
                        et_name.setText(tv_name.getText().toString());
                        // The cursor moves to the end, then the whole text is selected, so typing
                        // replaces the old name.
                        et_name.setSelection(et_name.getText().length());
                        et_name.selectAll();
                        tv_changeName_cancel = change_name_dialog.getWindow().findViewById(R.id.tv_changeName_cancel);
                        tv_changeName_cancel.setBackgroundResource(R.mipmap.cancel);
                        tv_changeName_ok = change_name_dialog.getWindow().findViewById(R.id.tv_changeName_ok);
                        tv_changeName_ok.setBackgroundResource(R.mipmap.ok);
                        //弹出框弹出时，可以获取到焦点
                        change_name_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                et_name.setFocusable(true);
                                et_name.requestFocus();
                            }
                        });
                        //主要是为了隐藏导航栏
                        change_name_dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                        //设置对应按钮的点击事件，主要是修改设备昵称操作
                        tv_changeName_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty name is rejected with a toast, and the dialog stays
                                // open.
                                if (et_name.getText().toString().length()<=0){
                                    ToastUtil.show(getString(R.string.put_not_null));
                                }else{
                                    // A new entry is appended rather than replacing the old one;
                                    // the last-match lookup in getView makes it the shown name.
                                    HashMap hashMap = new HashMap();
                                    hashMap.put("address",bleDevice.getBleAddress());
                                    hashMap.put("name",et_name.getText().toString());
                                    deviceNameList.add(hashMap);
                                    saveNameArray();
                                    mAdapter.notifyDataSetChanged();
                                    change_name_dialog.dismiss();
                                }
                            }
                        });
                        tv_changeName_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                change_name_dialog.dismiss();
                            }
                        });
                    }
                });

                //设置对应按钮的点击事件，主要操作是连接或则断开设备
                tv_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same Bluetooth-off handling as the row's link button, with request code
                        // 3.
                        adapter = mBleManager.getBluetoothAdapter();
                        if (!adapter.isEnabled()) {
                            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(turnOn, 3);// 显示对话框让用户选择开启
                        } else {
                            mBleManager.stopScan();
                            if (bleDevice.isConnected()) {
                                bleDevice.disconnect();
                            } else if (!bleDevice.isConnecting()) {
                                //已有连接设备且类型不同时，弹出提示框
                                if (mBleManager.getConnectedDevices().size() > 0
                                        && mBleManager.getConnectedDevices().get(0).getShoeType() != bleDevice.getShoeType()) {
                                    dialog.dismiss();
                                    showNoticeDialog();
                                    return;
                                }
                                mBleManager.connect(bleDevice);
                            }
                            // The list is persisted after a disconnect as well as after a connect.
                            saveArray();
                            dialog.dismiss();
                        }
                    }
                });
                // Looks the delete view up again by id; it is the same view held in tv_delete.
                dialog.getWindow().findViewById(R.id.tv_delete_dialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBleManager.stopScan();
                        // The manager's own delete is followed by saveArray; the visible list
                        // updates through the listener's onChange.
                        mBleManager.deleteDevice(bleDevice);
                       saveArray();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        setupTopBg();
    }
    //连接当串设备不相同时，会弹出提示框
    private  void showNoticeDialog() {
        // A new dialog is built on each call, and the ok and message fields are pointed at its
        // views.
        final AlertDialog notice_dialog = new AlertDialog.Builder(getActivity()).create();
        notice_dialog.show();
        notice_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        notice_dialog.getWindow().setContentView(R.layout.notice_dialog);
        notice_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ok = notice_dialog.getWindow().findViewById(R.id.notice__ok);
        message = notice_dialog.getWindow().findViewById(R.id.message);
        message.setText(R.string.not_type_tip);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notice_dialog.dismiss();
            }
        });
    }
    //设置扫描后显示的dialog
    private void showScanDialog() {
        // The adapter and dialog are built once. Later calls only reset the selection and show the
        // existing dialog again.
        if (mScanAdapter == null)
            mScanAdapter = new ScanAdapter();
        if (mScanDialog == null) {
            mScanDialog = new AlertDialog.Builder(getActivity()).show();
            mScanDialog.setContentView(R.layout.dialog);
            mScanDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mScanListView = mScanDialog.findViewById(R.id.listview);
            mProgress = mScanDialog.findViewById(R.id.progress);
            mScanListView.setAdapter(mScanAdapter);
            // Multiple-choice mode lets getCheckedItemPositions report every ticked row.
            mScanListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            tv_cancel = mScanDialog.findViewById(R.id.tv_cancel);
            tv_cancel.setBackgroundResource(R.mipmap.cancel);
            tv_ok = mScanDialog.findViewById(R.id.tv_ok);
            tv_ok.setBackgroundResource(R.mipmap.ok);
            mTvAll = mScanDialog.findViewById(R.id.tv_all);
            mTvAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between checking and unchecking every row present at the time of the
                    // tap, and the label switches to the opposite action. Rows that arrive later
                    // are not checked.
                    if (!shoice_state) {
                        shoice_state = true;
                        mTvAll.setText(R.string.choice_nothing);
                        int count = mScanAdapter.getCount();
                        for (int i = 0; i < count; i++) {
                            mScanListView.setItemChecked(i, true);
                        }
                    } else {
                        shoice_state = false;
                        mTvAll.setText(R.string.choice_all);
                        int count = mScanAdapter.getCount();
                        for (int i = 0; i < count; i++) {
                            mScanListView.setItemChecked(i, false);
                        }

                    }
                }
            });

            mScanDialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBleManager.stopScan();

                    // The sparse array can hold keys whose value is false, for rows unchecked
                    // after being checked, hence the get(key) test.
                    SparseBooleanArray array = mScanListView.getCheckedItemPositions();
                    List<ShoeDevice> list = new ArrayList<>();
                    int size = array.size();
                    for (int i = 0; i < size; i++) {
                        int key = array.keyAt(i);
                        if (array.get(key)) {
                            ShoeDevice bleDevice = mScanAdapter.getItem(key);
                            //主要是判断获取的设备类型，是否都是相同的，如果不同，会显示Toast
                            Log.e("TESTER===", "" + bleDevice.getShoeType());
                            // The first picked device sets the type. Example: picks of types 1, 1
                            // and 2 stop at the third with a toast; the first two have already
                            // been passed to addDevice by then, and the dialog stays open.
                            if (list.size() > 0) {
                                if (list.get(0).getShoeType() != bleDevice.getShoeType()) {
                                    ToastUtil.show(getString(R.string.select_same_device_type));
                                    return;
                                }
                            }
                            //当已连接设备数大于零时，会判断扫描到的设备类型和已连接的设备类型是否相同，不相同就会弹出提示框
                            if (mBleManager.getConnectedDevices().size() > 0) {
                                if (bleDevice.getShoeType() != mBleManager.getConnectedDevices().get(0).getShoeType()) {
                                    mScanDialog.dismiss();
                                    showNoticeDialog();
                                    return;
                                }
                            }
                            list.add(bleDevice);
                            mBleManager.addDevice(bleDevice);
                        }
                    }
                    mScanDialog.dismiss();
                    // Connects every accepted device in one call; with nothing checked the array
                    // is empty.
                    mBleManager.connect(list.toArray(new ShoeDevice[list.size()]));
                }

            });
            mScanDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBleManager.stopScan();
                    mScanDialog.dismiss();
                }
            });
        }
        // Reset on every opening so an earlier select-all state and earlier ticks do not carry
        // over.
        shoice_state = false;
        mTvAll.setText(R.string.choice_all);
        mScanListView.clearChoices();
        mScanDialog.show();
    }

    /**
     * Adapter for the scan dialog, reading mScanDevices by position; getItem has no range check.
     */
    class ScanAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mScanDevices.size();
        }

        @Override
        public ShoeDevice getItem(int position) {
            return mScanDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows get no ViewHolder; the two text views are looked up on every bind.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.choicedevice, parent, false);
            }

            ShoeDevice device = getItem(position);
            ((TextView) convertView.findViewById(R.id.choice_dev_name)).setText(device.getBleName());
            ((TextView) convertView.findViewById(R.id.choice_dev_addr)).setText(device.getBleAddress());
            return convertView;
        }
    }
    /**
     * Pads the top of the screen's root layout by the larger of the visible frame's top and the
     * status bar height, so content starts below the status bar. Example: a frame top of 0 before
     * layout and a 72 px status bar give 72 px of padding.
     */
    private void setupTopBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Rect rect = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int top = Math.max(rect.top, getStatusBarHeight());
            ViewGroup ll_main_parent = mContentView.findViewById(R.id.ll_device_parent);
            if (ll_main_parent != null) {
                ll_main_parent.setPadding(ll_main_parent.getPaddingLeft(), top, ll_main_parent.getPaddingRight(), ll_main_parent.getPaddingBottom());
            }
        }
    }
    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度，找不到资源时为0
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found, so 0 is returned.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated, so the shared manager stops calling
        // into this fragment.
        mBleManager.unRegisterBleListener(mBleListener);
    }

    @Override
    public void onClick(View view) {
        // The add button lists new devices in the scan dialog; the scan button instead runs a scan
        // that lists nothing new.
        switch (view.getId()) {
            case R.id.imgbtn_addDevice:
                adapter = mBleManager.getBluetoothAdapter();
                if (!adapter.isEnabled()) {
                    Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1 makes onActivityResult start the add-device scan once
                    // Bluetooth is on.
                    startActivityForResult(turnOn, 1);// 显示对话框让用户选择开启
                } else {
                    mBleManager.stopScan();
                    // Cleared before scanning so the dialog shows only this scan's results.
                    mScanDevices.clear();
                    mBleManager.scanDevice(null);
                    showScanDialog();
                }
                break;
            case R.id.imgbtn_scan:
                adapter = mBleManager.getBluetoothAdapter();
                if (!adapter.isEnabled()) {
                    Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(turnOn, 2);// 显示对话框让用户选择开启
                } else {
                    mBleManager.stopScan();
                    // Set after stopping any earlier scan, since onStop clears it, and before
                    // scanDevice, so this scan's results meet auto-connect mode.
                    mScannExists = true;
                    mBleManager.scanDevice(null);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used above: 1 for the add-device scan, 2 for the scan button
        // and 3 for the connect buttons. A cancelled enable prompt does nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                mBleManager.stopScan();
                mScanDevices.clear();
                mBleManager.scanDevice(null);
                showScanDialog();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                mBleManager.stopScan();
                mBleManager.scanDevice(null);
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 3:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                // For code 3 only a reminder toast is shown; the connect tap is not replayed.
                ToastUtil.show(getString(R.string.ble_link_reminder));
                break;
            default:
                break;
        }

    }

}
