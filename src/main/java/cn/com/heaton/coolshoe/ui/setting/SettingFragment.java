/*
 * Hosts the settings screen and its firmware update flow. Row clicks open other screens or query
 * the server for a newer app build. The lighting and call switches send broadcasts, and only the
 * call setting is saved in preferences. A result for request code 1 starts a chain: getLastOta
 * fetches hardware records "2" then "3", downloadFile fetches the two firmware files in the same
 * order, and checkDeviceUpdate then opens a device picker. From the picker, doOtaUpdate flashes
 * the selected connected devices one at a time through OtaManager, and mUpdateDevices records
 * per-device progress for the list rows.
 */
package cn.com.heaton.coolshoe.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.ui.ContactActivity;
import cn.com.heaton.coolshoe.ui.IntroActivity;
import cn.com.heaton.coolshoe.ui.LanguageActivity;
import cn.com.heaton.coolshoe.ui.MainActivity;
import cn.com.heaton.coolshoe.ui.QuestionActivity;
import cn.com.heaton.coolshoe.utils.ToastUtil;
import cn.com.heaton.coolshoe.vo.Hardware;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zallevan.library.AppConfig;
import com.zallevan.library.RequestPermissionListener;
import com.zallevan.library.UpdateManager;
import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleListener;
import com.zallevan.library.ble.BleManager;
import com.zallevan.library.ble.OtaManager;
import com.zallevan.library.net.NetApi;
import com.zallevan.library.net.ResponseListener;
import com.zallevan.library.net.entity.ResponseVo;
import com.zallevan.library.ui.BaseActivity;
import com.zallevan.library.vo.UpdateVO;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout rl_language;
    private RelativeLayout rl_intro;
    private RelativeLayout rl_question;
    private RelativeLayout rl_contact;
    private RelativeLayout rl_update_hardware;
    private RelativeLayout rl_update_software;
    private SwitchCompat switch_lighting;
    private SwitchButton switch_call;
    /**
     * Mirrors the saved call setting, 1 for on and 0 for off; getState loads it before initview
     * uses it to set the switch.
     */
    private int call_state = 0;
    private com.zallevan.library.widget.AlertDialog mUpdateDialog;

    private BleManager<ShoeDevice> mBleManager;
    private DeviceAdapter mDeviceAdapter;
    private AlertDialog mDeviceDialog;
    private ListView mDeviceListView;
    private ProgressBar mProgressBar;
    /**
     * True from the moment the picker's OK starts a batch until doOtaUpdate rejects it or the
     * picker is dismissed; while set, rows are disabled, select-all is ignored and Back is
     * consumed.
     */
    private boolean mOtaUpdating = false;
    /**
     * Devices still waiting to be flashed; the head of the list is always the one in progress, and
     * completion or failure removes it before the next one starts.
     */
    private List<BleDevice> mUpdateList;
    /**
     * Per-device update state read by the list rows: 0–99 is a percentage, 100 means finished and
     * -1 means failed; it is cleared when the picker is dismissed.
     */
    private Map<BleDevice, Integer> mUpdateDevices = new HashMap<>();
    private OtaManager mOtaManager;
    private Handler mHandler;
    /**
     * Server records for hardware "2" and "3"; downloadFile compares against these by reference to
     * tell which file just arrived.
     */
    private Hardware mOtaVO2;
    private Hardware mOtaVO3;
    /**
     * Downloaded firmware files; devices whose name starts with "XD" get mOtaFile2, all others get
     * mOtaFile3.
     */
    private File mOtaFile2;
    private File mOtaFile3;
    private TextView mTvAll;
    private TextView tv_cancel;
    private TextView tv_ok;
    /**
     * Relays BLE manager events into a redraw of the device list; callbacks touch mHandler, so it
     * must exist before this listener is registered.
     */
    private BleListener mBleListener = new BleListener() {

        @Override
        public void onConnectionChanged(BleDevice device) {
            super.onConnectionChanged(device);
            //刷新设备列表
            mHandler.removeCallbacks(mNotifyDataChanged);
            mHandler.postDelayed(mNotifyDataChanged, 100);
        }

        @Override
        public void onChange() {
            super.onChange();
            // Holds the manager's lock while rescheduling so the refresh is queued consistently
            // with changes to the device list.
            synchronized (mBleManager.getLocker()) {
                mHandler.removeCallbacks(mNotifyDataChanged);
                mHandler.postDelayed(mNotifyDataChanged, 100);
            }
        }
    };
    /**
     * Guards on the adapter because events can arrive before checkDeviceUpdate has created it.
     */
    private Runnable mNotifyDataChanged = new Runnable() {
        @Override
        public void run() {
            if (mDeviceAdapter != null)
                mDeviceAdapter.notifyDataSetChanged();
        }
    };
    private View mContentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only once and returns the same view on later calls, so the widgets found in
        // initview stay valid.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.activity_more, container, false);
        }
        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler, manager and listener must be set up in this order, because the listener
        // posts to mHandler as soon as it is registered.
        mHandler = new Handler();
        mBleManager = ((MainActivity) getActivity()).mBleManager;
        mBleManager.registerBleListener(mBleListener);
        // getState must run before initview, since initview sets the call switch from call_state.
        getState();
        initview();
        // The lighting choice is only broadcast, never saved, so the switch starts from its layout
        // default each time.
        switch_lighting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    broadLighting(1);
                } else {
                    broadLighting(0);
                }
            }

        });

        // This listener is attached after initview has set the switch, so restoring the saved
        // state does not re-broadcast or re-save it.
        switch_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    broadCall(1);
                    call_state = 1;
                } else {
                    broadCall(0);
                    call_state = 0;
                }
                saveState(call_state);
            }
        });
        setupTopBg();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pairs with registerBleListener in onActivityCreated
        mBleManager.unRegisterBleListener(mBleListener);
    }

    /**
     * Pads the top of the header image by the status bar height on API 19 and later, where the bar
     * can overlap the content.
     */
    private void setupTopBg(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Takes the larger of the window's visible top and the system dimension; for example,
            // a top of 0 in full screen with a 72 px dimension gives 72.
            int statusBarHeight = Math.max(rect.top, getStatusBarHeight());
            View settingBgView = mContentView.findViewById(R.id.iv_setting_bj);
            if (settingBgView != null){
                settingBgView.setPadding(settingBgView.getPaddingLeft(), statusBarHeight, settingBgView.getPaddingRight(), settingBgView.getPaddingBottom());
            }
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 if no such
     * resource exists.
     */
    public int getStatusBarHeight(){
        int result = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0){
            result = getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

    /**
     * Stores the call setting asynchronously through apply; getState reads it back from the same
     * file and key.
     */
    public void saveState(int state) {
        SharedPreferences sp = getActivity().getSharedPreferences("call_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("state", state);
        editor.apply();
    }

    public void getState() {
        SharedPreferences sp = getActivity().getSharedPreferences("call_state", Context.MODE_PRIVATE);
        // Defaults to 1, so the call switch starts on before the user has ever changed it.
        call_state = sp.getInt("state", 1);
    }

    /**
     * Broadcasts the lighting state as 1 or 0 under an action and extra that share the same
     * string.
     */
    void broadLighting(int state) {
        Intent intent = new Intent();
        intent.setAction("ACTION_UPDATE_LIGHTING");
        intent.putExtra("ACTION_UPDATE_LIGHTING", state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Same pattern as broadLighting, for the incoming-call setting.
     */
    void broadCall(int state) {
        Intent intent = new Intent();
        intent.setAction("IS_CALL_IN");
        intent.putExtra("IS_CALL_IN", state);
        getActivity().sendBroadcast(intent);
    }

    private void initview() {
        rl_language = mContentView.findViewById(R.id.rl_language);
        rl_intro = mContentView.findViewById(R.id.rl_intro);
        rl_question = mContentView.findViewById(R.id.rl_question);
        rl_contact = mContentView.findViewById(R.id.rl_contact);
        rl_update_hardware = mContentView.findViewById(R.id.rl_update_hardware);
        rl_update_software = mContentView.findViewById(R.id.rl_update_software);
        switch_lighting = mContentView.findViewById(R.id.switch_lighting);
        switch_call = mContentView.findViewById(R.id.switch_call);
        TextView tv_version = mContentView.findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.version_format, MainApplication.getApp().getVersionName()));
        // Runs before the switch listener is attached, so it only restores the UI.
        if (call_state == 1) {
            switch_call.setChecked(true);
        } else {
            switch_call.setChecked(false);
        }

        rl_language.setOnClickListener(this);
        rl_intro.setOnClickListener(this);
        rl_question.setOnClickListener(this);
        rl_contact.setOnClickListener(this);
        rl_update_hardware.setOnClickListener(this);
        rl_update_software.setOnClickListener(this);
    }

    /**
     * Only request code 1 is handled; any result except cancelled starts the firmware lookup with
     * hardware "2", which then chains to "3".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_CANCELED) {
                    getLastOta("2");
                }
        }

    }

    /**
     * Four rows open their own activities and the hardware row only shows a toast. The software
     * row checks the server for a newer app build.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_language:
                intent = new Intent(getActivity(), LanguageActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_intro:
                intent = new Intent(getActivity(), IntroActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_question:
                intent = new Intent(getActivity(), QuestionActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_contact:
                intent = new Intent(getActivity(), ContactActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_update_hardware:
                ToastUtil.show(getString(R.string.latest_version));
                break;
            case R.id.rl_update_software:
                showProgress(getActivity().getResources().getString(R.string.check_version));
                NetApi.App.lastUpdate(getActivity().getPackageName(), new ResponseListener<ResponseVo<UpdateVO>>() {
                    @Override
                    public void onResponse(ResponseVo<UpdateVO> vo) {
                        hideProgress();
                        if (vo.isSuccess()) {
                            try {
                                UpdateVO update = vo.getVo();
                                if (update != null) {
                                    int versionCode = MainApplication.getApp().getVersionCode();
                                    // Offers an update only when a download URL exists, the local
                                    // version code is known (above 0) and the server's build
                                    // number is higher; otherwise control falls through to the
                                    // "latest version" toast.
                                    if (!TextUtils.isEmpty(update.app_url) && versionCode > 0 && update.app_version_number > versionCode) {
                                        UpdateManager updateManager = new UpdateManager(new RequestPermissionListener() {
                                            @Override
                                            public void requestPermission(String[] permissions, String msgId, Runnable successRunnable) {
                                                ((BaseActivity) getActivity()).requestPermission(permissions, msgId, successRunnable);
                                            }

                                            @Override
                                            public Context getContext() {
                                                return getActivity();
                                            }
                                        });
                                        // The size line converts to MB truncated to two decimals,
                                        // for example 1500 gives 1500/1024 = 1.4648, times 100 is
                                        // 146.48, cast to 146, divided by 100 is 1.46.
                                        updateManager.showNoticeDialog(getActivity().getResources().getString(R.string.find_new_version) + ":" + update.app_version + "\n\n"
                                                + getActivity().getResources().getString(R.string.size) + ":" + ((int) (update.app_size / 1024f * 100)) / 100f + "MB\n\n" + update.app_update, update.app_url, update.app_size);
                                        // Returning here skips the toast below, which is shown on
                                        // every other path: a failed response, no update, or a
                                        // caught exception.
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                if (AppConfig.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ToastUtil.show(getString(R.string.latest_version));
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds the progress dialog lazily once and reuses it. Later calls only change the message
     * and keep the total-count view hidden.
     */
    private void showProgress(String text) {
        if (mUpdateDialog == null) {
            mUpdateDialog = new com.zallevan.library.widget.AlertDialog(getActivity(), R.style.DialogTheme_Style_Progress);
            mUpdateDialog.setView(R.layout.update_layout);
        }
        if (!mUpdateDialog.isShowing()) {
            mUpdateDialog.show();
            mUpdateDialog.setCancelable(true);
            mUpdateDialog.setCanceledOnTouchOutside(false);
            // The immersive flags are applied after show because the dialog's decor view is only
            // ready to take them once the window is showing.
            mUpdateDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        TextView textView = mUpdateDialog.findViewById(R.id.tv_text);
        textView.setText(text);
        textView = mUpdateDialog.findViewById(R.id.tv_total);
        textView.setVisibility(View.GONE);
    }

    private void hideProgress() {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
    }

    /**
     * Requires a non-empty list and both firmware files on disk; if any is missing it clears
     * mOtaUpdating, refreshes the rows and returns false so the caller keeps the buttons enabled.
     */
    private boolean doOtaUpdate(List<BleDevice> updateList) {
        if (updateList == null || updateList.size() == 0 || mOtaFile2 == null || !mOtaFile2.exists() || mOtaFile3 == null || !mOtaFile3.exists()) {
            mOtaUpdating = false;
            mDeviceAdapter.notifyDataSetChanged();
            return false;
        }
        mUpdateList = updateList;
        if (mOtaManager == null) {
            mOtaManager = new OtaManager(getActivity());
        }
        // Batch mode; the listener below advances through mUpdateList one device at a time.
        mOtaManager.setSingle(false);
        mOtaManager.setUpdateListener(new OtaManager.UpdateListener() {
            @Override
            public void onPreUpdate(final BleDevice device) {
            }

            @Override
            public void onUpdating(BleDevice device, int progress) {
                // Progress callbacks may come off the main thread, so the redraw is posted to the
                // UI thread.
                mUpdateDevices.put(device, progress);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onUpdateComplete(BleDevice device) {
                // Marking 100 makes isEnabled report the row as done, so select-all skips it
                // afterwards.
                mUpdateDevices.put(device, 100);
                if (mUpdateList != null) {
                    mUpdateList.remove(device);
                }
                if (mUpdateList != null && mUpdateList.size() > 0) {
                    // Starts the next device as soon as the current one ends, picking the file by
                    // the same "XD" name rule as the first start.
                    mOtaManager.startOtaUpdate(mUpdateList.get(0).getBleName().startsWith("XD") ? mOtaFile2 : mOtaFile3, mUpdateList.get(0));
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    if (mUpdateDialog != null) {
                        mUpdateDialog.dismiss();
                    }
                    // After a fully successful batch the manager is dropped, so the next batch
                    // builds a fresh one.
                    mOtaManager = null;
                    ToastUtil.show(getString(R.string.updated));
                    mDeviceDialog.findViewById(R.id.tv_ok).setEnabled(true);
                    mTvAll.setEnabled(true);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onUpdateFailed(BleDevice device) {
                // A failure is recorded as -1 and the batch moves on, so one bad device does not
                // stop the rest.
                mUpdateDevices.put(device, -1);
                if (mUpdateList != null) {
                    mUpdateList.remove(device);
                }
                if (mUpdateList != null && mUpdateList.size() > 0) {
                    mOtaManager.startOtaUpdate(mUpdateList.get(0).getBleName().startsWith("XD") ? mOtaFile2 : mOtaFile3, mUpdateList.get(0));
                } else {
                    if (mUpdateDialog != null) {
                        mUpdateDialog.dismiss();
                    }

                    mDeviceDialog.findViewById(R.id.tv_ok).setEnabled(true);
                    mTvAll.setEnabled(true);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        mProgressBar.setVisibility(View.VISIBLE);
        // Only the first device is started here; each completion or failure callback starts the
        // next.
        mOtaManager.startOtaUpdate(updateList.get(0).getBleName().startsWith("XD") ? mOtaFile2 : mOtaFile3, updateList.get(0));

        return true;
    }

    /**
     * Builds the device picker once per dialog lifetime, wiring select-all, OK, Cancel, dismiss
     * and Back. Every call then resets the selection and buttons before showing it.
     */
    private void checkDeviceUpdate() {
        if (mDeviceAdapter == null) {
            mDeviceAdapter = new DeviceAdapter();
        }
        if (mDeviceDialog == null) {
            // show() is called before setContentView so the custom layout replaces the builder's
            // content. The transparent background lets the layout draw its own frame.
            mDeviceDialog = new AlertDialog.Builder(getActivity()).show();
            mDeviceDialog.setContentView(R.layout.dialog);
            mDeviceDialog.setCanceledOnTouchOutside(false);
            mDeviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            mDeviceListView = mDeviceDialog.findViewById(R.id.listview);
            mProgressBar = mDeviceDialog.findViewById(R.id.progress);
            mProgressBar.setVisibility(View.GONE);
            mDeviceListView.setAdapter(mDeviceAdapter);
            // Multiple choice lets getCheckedItemPositions report every selected row when OK is
            // pressed.
            mDeviceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            tv_cancel = mDeviceDialog.findViewById(R.id.tv_cancel);
            tv_cancel.setBackgroundResource(R.mipmap.cancel);
            tv_ok = mDeviceDialog.findViewById(R.id.tv_ok);
            tv_ok.setBackgroundResource(R.drawable.dialog_ok);
            mTvAll = mDeviceDialog.findViewById(R.id.tv_all);
            mTvAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOtaUpdating) {
                        return;
                    }
                    // Decides the direction from the label text, matching either the Chinese or
                    // the English select-all string. It then flips the label and checks or
                    // unchecks every row that isEnabled allows.
                    if (mTvAll.getText().toString().equalsIgnoreCase("全选")|| mTvAll.getText().toString().equalsIgnoreCase("all")) {
                        mTvAll.setText(R.string.choice_nothing);
                        int count = mDeviceAdapter.getCount();
                        for (int i = 0; i < count; i++) {
                            if (mDeviceAdapter.isEnabled(i)) {
                                mDeviceListView.setItemChecked(i, true);
                            }
                        }
                    } else {
                        mTvAll.setText(R.string.choice_all);
                        int count = mDeviceAdapter.getCount();
                        for (int i = 0; i < count; i++) {
                            if (mDeviceAdapter.isEnabled(i)) {
                                mDeviceListView.setItemChecked(i, false);
                            }
                        }
                    }
                }
            });
            mDeviceDialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Once a batch has started, Cancel is hidden, so OK then acts as a close
                    // button.
                    if (mDeviceDialog.findViewById(R.id.tv_cancel).getVisibility() == View.GONE) {
                        mDeviceDialog.dismiss();
                        return;
                    }
                    // Ignores repeat presses while devices are still queued.
                    if (mOtaUpdating && !mUpdateList.isEmpty()) {
                        return;
                    }
                    mOtaUpdating = true;

                    List<BleDevice> devices = new ArrayList<>();
                    // The sparse array can hold false entries for rows that were unchecked, so
                    // each value is tested, not just the keys.
                    SparseBooleanArray array = mDeviceListView.getCheckedItemPositions();
                    for (int i = 0, size = array.size(); i < size; i++) {
                        int key = array.keyAt(i);
                        if (array.get(key)) {
                            ShoeDevice device = mDeviceAdapter.getItem(key);
                            // Only connected devices are queued; a selected but disconnected row
                            // is unchecked so the UI matches what will run.
                            if (device.isConnected()) {
                                devices.add(device);
                            } else {
                                mDeviceListView.setItemChecked(key, false);
                            }
                        }
                    }
                    // The buttons are locked and Cancel hidden only when a batch actually started.
                    if (doOtaUpdate(devices)) {
                        v.setEnabled(false);
                        mTvAll.setEnabled(false);
                        mDeviceDialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Stops scanning and any running OTA, then dismisses, which triggers the reset in the
            // dismiss listener.
            mDeviceDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBleManager.stopScan();
                    mDeviceDialog.dismiss();
                    if (mOtaManager != null) {
                        mOtaManager.stopAll();
                    }
                }
            });
            // Resets all batch state and clears the progress map so rows lose their status
            // prefixes. Nulling the field makes the next checkDeviceUpdate build a fresh dialog.
            mDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mProgressBar.setVisibility(View.GONE);
                    mUpdateDevices.clear();
                    mOtaUpdating = false;
                    if (mUpdateList != null) {
                        mUpdateList.clear();
                    }
                    mDeviceAdapter.notifyDataSetChanged();
                    mDeviceDialog = null;
                }
            });
            mDeviceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Consumes Back while an update is running, so the dialog cannot be
                            // closed mid-flash by that key.
                            return mOtaUpdating;
                    }
                    return false;
                }
            });
        }
        // Runs on every call, including reuse of the dialog, so each session starts with nothing
        // selected and both buttons visible.
        mTvAll.setText(R.string.choice_all);
        mDeviceListView.clearChoices();
        mDeviceDialog.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
        mDeviceDialog.findViewById(R.id.tv_ok).setVisibility(View.VISIBLE);
        mTvAll.setEnabled(true);
        mDeviceDialog.show();
        mDeviceDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Downloads one firmware file on the UI thread through UpdateManager. onInstall chains the
     * steps: the file for mOtaVO2 triggers the download of mOtaVO3, and that one opens the device
     * picker.
     */
    private void downloadFile(final Hardware mOtaVO) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateManager updateManager = new UpdateManager((MainActivity) getActivity());
                updateManager.setApk(false);
                UpdateManager.DownloadListener downloadListener = new UpdateManager.DownloadListener() {
                    @Override
                    public void onPreDownload(String fileName) {

                    }

                    @Override
                    public void onDownloading(int max) {

                    }

                    @Override
                    public void onInstall(File file) {
                        // Reference comparison against the stored record decides which file slot
                        // this download fills.
                        if (mOtaVO == mOtaVO2) {
                            mOtaFile2 = file;
                            downloadFile(mOtaVO3);
                        } else {
                            mOtaFile3 = file;
                            checkDeviceUpdate();
                        }
                    }

                    @Override
                    public void onDownloadComplete() {

                    }

                    @Override
                    public void onDownloadFailed() {

                    }
                };
                updateManager.setDownloadListener(downloadListener);
                // A forced update downloads straight away; otherwise a notice dialog with version,
                // size and notes lets the user choose. The size is truncated to two decimals as in
                // onClick.
                if (mOtaVO.getForce()) {
                    updateManager.showDownloadDialog(mOtaVO.getOta_file(), mOtaVO.getOta_size());
                } else {
                    updateManager.showNoticeDialog("发现固件新版本：" + mOtaVO.getOta_version() + "\n\n大小:" + ((int) (mOtaVO.getOta_size() / 1024f * 100)) / 100f + "MB\n\n" + mOtaVO.getOta_update(), mOtaVO.getOta_file(), mOtaVO.getOta_size());
                }
            }
        });
    }

    /**
     * Posts the app id and hardware code to the OTA endpoint. Success for "2" stores the record
     * and requests "3"; success for "3" stores it, hides the progress dialog and starts
     * downloading the "2" file.
     */
    private void getLastOta(final String hardware) {
        showProgress(getActivity().getResources().getString(R.string.get_hardware_address));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("app_id", "YOUR_APP_ID");
        params.put("hardware", hardware);

        client.post(AppConfig.OTA_URL, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (AppConfig.DEBUG) {
                    Log.e("OTA", "请求地址出错", throwable);
                }
                ToastUtil.show(getString(R.string.get_hardware_file_failed));
                hideProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Hardware vo = null;
                try {
                    JSONObject jsonObject = JSON.parseObject(responseString);
                    // Reads the top-level "data" string and parses it into a Hardware record; a
                    // null top-level object leaves vo null.
                    vo = jsonObject == null ? null : JSON.parseObject(jsonObject.getString("data"), Hardware.class);
                } catch (JSONException e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
                // An answer that is not JSON or has no data is a failed request.
                if (vo == null) {
                    // Reuses the failure path with a null throwable, so the user sees the same
                    // toast and the progress dialog closes.
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }
                // The "3" request is the last of the two, so only it ends the progress dialog and
                // starts the downloads.
                if (hardware.equals("3")) {
                    hideProgress();
                    mOtaVO3 = vo;
                    downloadFile(mOtaVO2);
                } else {
                    mOtaVO2 = vo;
                    getLastOta("3");
                }
            }
        });
    }

    /**
     * Lists the BLE manager's devices directly, with no copy, so notifyDataSetChanged shows the
     * current list. Rows show the update state, are greyed when disconnected and are disabled
     * during a batch.
     */
    class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBleManager.getDevices().size();
        }

        @Override
        public ShoeDevice getItem(int position) {
            return mBleManager.getDevices().get(position);
        }

        public List<ShoeDevice> getData() {
            return mBleManager.getDevices();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.choicedevice, parent, false);
            }

            BleDevice device = getItem(position);
            String prefix = "";
            // Turns the progress entry into a name prefix: -1 gives the failed label, 100 the
            // succeeded label, and any other value a percentage such as "[42%]". Devices with no
            // entry get no prefix.
            Integer progress = mUpdateDevices.get(device);
            if (progress != null) {
                if (progress == -1) {
                    prefix = "[" + getString(R.string.update_failed) + "]";
                } else if (progress == 100) {
                    prefix = "[" + getString(R.string.update_succeed) + "]";
                } else {
                    prefix = "[" + progress + "%]";
                }
            }
            TextView tv = convertView.findViewById(R.id.choice_dev_name);
            tv.setText(prefix + device.getBleName());
            tv = convertView.findViewById(R.id.choice_dev_addr);
            tv.setText(device.getBleAddress());
            if (device.isConnected()) {
                tv = convertView.findViewById(R.id.choice_dev_name);
                tv.setTextColor(0xFFFFFFFF);
            } else {
                // Drawing a disconnected row also unchecks it, so a device that drops out cannot
                // stay selected.
                mDeviceListView.setItemChecked(position, false);
                tv = convertView.findViewById(R.id.choice_dev_name);
                tv.setTextColor(0xFF4E4467);
            }
            // Rows are disabled during a batch so selections cannot change while devices are being
            // flashed.
            convertView.setEnabled(!mOtaUpdating);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            BleDevice device = getItem(position);
            Integer progress = mUpdateDevices.get(device);
            // A row can be selected only when its device is connected and has not finished
            // updating; a failed device (-1) becomes selectable again.
            return !(progress != null && progress == 100) && (device != null && device.isConnected());
        }
    }

}
