/*
 * Represents one BLE shoe and turns color, mode, brightness level, lighting and calling requests
 * into packets written to it. While a sync is running or the link is down, each request is queued
 * as a BleCommand instead of being written. syncStatus copies the queue held by the shared
 * DeviceStatus into this device's queue and starts a background task that replays the commands one
 * at a time. After each write the task blocks on a lock until onWrite, onDisconnected or a newer
 * sync wakes it. mCanChangeColor and mCanChangeMode let a repeated color or mode go out again once
 * the other setting has been written.
 */
package cn.com.heaton.coolshoe.base.ble;

import android.os.AsyncTask;
import android.util.Log;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.base.app.Command;

import com.zallevan.library.AppConfig;
import com.zallevan.library.ble.BleDevice;
import com.zallevan.library.ble.BleManager;

import csh.tiro.cc.BleKey;

import java.util.LinkedList;

public class ShoeDevice extends BleDevice {
    public static final String TAG = "ShoeDevice";
    private int mCalling;
    private int mColor;
    private int mMode;
    private SyncStatusTask mSyncStatusTask;
    private int mVolume;
    /**
     * Starts at 1, so changeColor treats the lighting as on until a lighting write stores another
     * value.
     */
    private int mLighting = 1;
    private int mShoeType;

    /**
     * Starts true, so every change requested before the first sync finishes is queued rather than
     * written.
     */
    private boolean mSyncing = true;
    /**
     * Monitor the sync task waits on after each write; notifyStatus releases it.
     */
    private final Object mLocker = new Object();
    /**
     * While true, a repeated mode is still written; cleared after a mode write succeeds and set
     * again by a successful color write.
     */
    private boolean mCanChangeMode = true;
    private boolean mCanChangeColor = true;
    /**
     * Blocks a second syncStatus while a task runs; only the task's onPostExecute or onCancelled
     * clears it.
     */
    private boolean mIsSyncing = false;

    /**
     * Shared between callers and the sync task's thread, so every access is synchronized on the
     * list itself.
     */
    public final LinkedList<BleCommand> mLinkedList = new LinkedList<>();
    /**
     * Read once at construction; if it is null, syncStatus does nothing.
     */
    private DeviceStatus mDeviceStatus = MainApplication.getApp().getDeviceStatus();

    public ShoeDevice(BleManager<? extends BleDevice> manager, String address, String name) {
        super(manager, address, name);
    }

    public int getShoeType() {
        return mShoeType;
    }

    public void setShoeType(int shoeType) {
        mShoeType = shoeType;
    }

    /**
     * Returns true when the command is only queued. Example: with mColor 5 and mCanChangeColor
     * false, a second request for 5 returns false without writing, but after a mode write the same
     * 5 is written again.
     */
    public boolean changeColor(int color) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_COLOR, color);
                // Removing a command that equals this one (by BleCommand.equals) before appending
                // keeps one copy, placed last.
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }

            return true;
        } else if (mLighting == 0) {
            // The result of turning the lighting on is ignored; only the color write decides the
            // return value.
            changeLightingInner(1);
            return changeColorInner(color);
        } else if (mColor == color && !mCanChangeColor) {
            return false;
        } else {
            return changeColorInner(color);
        }
    }

    /**
     * Skips the lighting and repeat checks, but still queues while syncing or disconnected.
     */
    public boolean changeColorForce(int color) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_COLOR, color);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }
            return true;
        }
        return changeColorInner(color);
    }

    /**
     * mLighting and mColor are set before the write, so they hold the requested values even if the
     * write fails.
     */
    private boolean changeColorInner(int color) {
        mLighting = 1;
        mColor = color;

        byte[] bytes = new byte[Command.ComSyncColorLen];
        System.arraycopy(Command.ComSyncColor, 0, bytes, 0, Command.ComSyncColor.length);

        // The color goes into bytes 4 to 7, lowest byte first: 0x00FF8000 becomes 0x00, 0x80,
        // 0xFF, 0x00.
        bytes[4] = (byte) (color & 255);
        bytes[5] = (byte) ((color >> 8) & 255);
        bytes[6] = (byte) ((color >> 16) & 255);
        bytes[7] = (byte) ((color >> 24) & 255);

        boolean flag = writeCharacteristic(getWriteData(bytes));
        // A successful color write blocks repeating the same color until another mode or lighting
        // write, and re-allows any mode.
        if (flag) {
            mCanChangeColor = false;
            mCanChangeMode = true;
        }
        return flag;
    }

    /**
     * Like changeColor but without the lighting check; a queued command also returns true.
     */
    public boolean changeMode(int mode) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_MODE, mode);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }
            return true;
        } else if (mMode == mode && !mCanChangeMode) {
            return false;
        } else {
            return changeModeInner(mode);
        }
    }

    public boolean changeModeForce(int mode) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_MODE, mode);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }
            return true;
        }
        return changeModeInner(mode);
    }

    private boolean changeModeInner(int mode) {
        // Stored before the write, so a failed write still leaves mMode at the requested value.
        mMode = mode;
        byte[] bytes = new byte[Command.ComSyncModeLen];
        System.arraycopy(Command.ComSyncMode, 0, bytes, 0, Command.ComSyncMode.length);

        // Two bytes, lowest first: mode 300 gives 0x2C, 0x01.
        bytes[4] = (byte) (mode & 255);
        bytes[5] = (byte) ((mode >> 8) & 255);

        boolean flag = writeCharacteristic(getWriteData(bytes));
        if (flag) {
            mCanChangeMode = false;
            mCanChangeColor = true;
        }
        return flag;
    }

    /**
     * Compares against mVolume, which holds only the last level written successfully.
     */
    public boolean changeLevel(int level) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_LEVEL,
                        level);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }

            return true;
        } else if (mVolume == level) {
            return false;
        } else {
            return changeLevelInner(level);
        }
    }

    private boolean changeLevelInner(int value) {
        byte[] bytes = new byte[Command.ComSyncLevelLen];
        System.arraycopy(Command.ComSyncLevel, 0, bytes, 0, Command.ComSyncLevel.length);
        // Level in bytes 4 and 5, lowest byte first, as for mode.
        bytes[4] = (byte) (value & 255);
        bytes[5] = (byte) ((value >> 8) & 255);

        // The level is kept only once written, so a failed write can be retried and a replay
        // counts as the shoe's level.
        boolean flag = writeCharacteristic(getWriteData(bytes));
        if (flag) {
            mVolume = value;
        }
        return flag;
    }

    public boolean changeLighting(int lighting) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_LIGHT,
                        lighting);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }

            return true;
        } else if (mLighting == lighting) {
            return false;
        } else {
            return changeLightingInner(lighting);
        }
    }

    private boolean changeLightingInner(int lighting) {
        byte[] bytes = new byte[Command.ComSyncLightLen];
        System.arraycopy(Command.ComSyncLight, 0, bytes, 0, Command.ComSyncLight.length);
        // Only the low 8 bits are sent, so 257 goes out as 1.
        bytes[4] = (byte) lighting;

        boolean flag = writeCharacteristic(getWriteData(bytes));
        if (flag) {
            mLighting = lighting;
            // Re-allows the current color, so a color request after a lighting change is written
            // even if unchanged.
            mCanChangeColor = true;
        }
        return flag;
    }

    /**
     * Returns true when queued, false when open already equals the last written value.
     */
    public boolean setCalling(int open) {
        if (mSyncing || !isConnected()) {
            synchronized (mLinkedList) {
                BleCommand bleCommand = new BleCommand(DeviceStatus.LAST_CHANGED_CALLING,
                        open);
                mLinkedList.remove(bleCommand);
                mLinkedList.addLast(bleCommand);
            }

            return true;
        } else if (mCalling == open) {
            return false;
        } else {
            return setCallingInner(open);
        }
    }

    /**
     * Only 1 sends the fixed parameter bytes in 4 to 14; any other value sends 0 in byte 4, yet
     * mCalling still stores that value, so 2 sends the off packet and records 2.
     */
    private boolean setCallingInner(int open) {
        if (open == 1) {
            byte[] bytes = new byte[Command.ComSyncCallingLen];
            System.arraycopy(Command.ComSyncCalling, 0, bytes, 0, Command.ComSyncCalling.length);
            bytes[4] = 1;
            bytes[5] = 0;
            bytes[6] = 8;
            bytes[7] = 0;
            bytes[8] = 8;
            bytes[9] = 60;
            bytes[10] = 0;
            bytes[11] = (byte) 255;
            bytes[12] = (byte) 255;
            bytes[13] = (byte) 255;
            bytes[14] = (byte) 255;
            boolean flag = writeCharacteristic(getWriteData(bytes));
            if (flag) {
                mCalling = open;
            }
            return flag;
        }

        byte[] bytes = new byte[Command.ComSyncCallingLen];
        System.arraycopy(Command.ComSyncCalling, 0, bytes, 0, Command.ComSyncCalling.length);
        bytes[4] = 0;
        boolean flag = writeCharacteristic(getWriteData(bytes));
        if (flag) {
            mCalling = open;
        }
        return flag;
    }

    /**
     * Goes straight to the inner writers, bypassing the sync, connection and repeat checks; the
     * sync task replays queued commands through it. An unknown command returns false.
     */
    public boolean sendCommand(BleCommand cmd) {
        if (cmd == null) {
            return false;
        }

        switch (cmd.command) {
            case DeviceStatus.LAST_CHANGED_COLOR:
                return changeColorInner(cmd.value);
            case DeviceStatus.LAST_CHANGED_MODE:
                return changeModeInner(cmd.value);
            case DeviceStatus.LAST_CHANGED_LIGHT:
                return changeLightingInner(cmd.value);
            case DeviceStatus.LAST_CHANGED_LEVEL:
                return changeLevelInner(cmd.value);
            case DeviceStatus.LAST_CHANGED_CALLING:
                return setCallingInner(cmd.value);
        }
        return false;
    }

    public byte[] getWriteData(byte[] data) {
        // The output is one byte longer than the input; BleKey.BleKeyWrite fills it from data.
        byte[] writeData = new byte[data.length + 1];
        BleKey.BleKeyWrite(data, writeData);

        return writeData;
    }

    @Override
    protected void onReady() {
        super.onReady();
        if (AppConfig.DEBUG) Log.i(TAG, "onReady");

        if (isConnected()) {
            if (AppConfig.DEBUG) Log.i(TAG, "onReady syncStatus");
        }
    }

    public void syncStatus() {
        // Needs a live connection and no running sync.
        if (!isConnected() || mIsSyncing) return;
        if (mDeviceStatus == null) return;

        mIsSyncing = true;
        mSyncing = true;

        // Locks the shared list first and this device's list second.
        synchronized (mDeviceStatus.mLinkedList) {
            synchronized (mLinkedList) {
                // Clearing drops commands queued on this device, such as those made while
                // disconnected, leaving only the shared copy.
                mLinkedList.clear();
                mLinkedList.addAll(mDeviceStatus.mLinkedList);
            }
        }

        if (AppConfig.DEBUG) Log.i(TAG, getBleAddress() + " syncStatus");

        if (mSyncStatusTask != null) {
            if (AppConfig.DEBUG) {
                Log.i(TAG, getBleAddress() + " mSyncStatusTask.cancel");
            }

            // cancel(true) interrupts an old task blocked in wait, and notifyStatus also releases
            // it, so it does not stay blocked on mLocker.
            mSyncStatusTask.cancel(true);
            mSyncStatusTask.notifyStatus();
        }

        mSyncStatusTask = new SyncStatusTask();
        if (AppConfig.DEBUG) {
            Log.i(TAG, getBleAddress() + " mSyncStatusTask.execute");
        }
        // doInBackground runs off the main thread; onPostExecute and onCancelled run on the main
        // thread.
        mSyncStatusTask.execute();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();

        if (mSyncStatusTask != null) {
            // A write acknowledgement will not arrive after a disconnect, so the waiting task is
            // interrupted and woken here.
            mSyncStatusTask.cancel(true);
            mSyncStatusTask.notifyStatus();
        }
    }

    @Override
    protected void onWrite() {
        super.onWrite();
        if (AppConfig.DEBUG) Log.i(TAG, getBleAddress() + " onWrite");

        // Each write callback during a sync releases the task to send the next command.
        if (mSyncStatusTask != null && mSyncing) {
            mSyncStatusTask.notifyStatus();
        }
    }

    class SyncStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set before each send and cleared by notifyStatus, so an acknowledgement arriving before
         * the task reaches wait is not lost.
         */
        private boolean mNeedWaiting = false;

        // Sends queued commands one by one, waiting for each write to be acknowledged
        @Override
        protected Void doInBackground(Void... params) {
            // Ends when the queue is empty, a poll returns null, or mSyncing is cleared.
            while (mSyncing) {
                BleCommand bleCommand;
                synchronized (mLinkedList) {
                    if (mLinkedList.size() == 0) {
                        // Clearing mSyncing under the list lock makes later change calls write
                        // directly instead of queuing into a drained list.
                        mSyncing = false;
                        break;
                    }
                    bleCommand = mLinkedList.pollFirst();
                }

                if (bleCommand == null) {
                    mSyncing = false;
                    break;
                }

                if (AppConfig.DEBUG) Log.i(TAG, getBleAddress() + " sync write command");

                mNeedWaiting = true;
                // A failed write skips the wait and drops that command; the loop moves on to the
                // next.
                if (sendCommand(bleCommand)) {
                    synchronized (mLocker) {
                        if (mNeedWaiting) {
                            try {
                                if (AppConfig.DEBUG) {
                                    Log.i(TAG, getBleAddress() + " sync write waiting");
                                }

                                // No timeout: only notifyStatus or an interrupt ends the wait.
                                mLocker.wait();
                            } catch (InterruptedException e) {
                                if (AppConfig.DEBUG) e.printStackTrace();
                                // An interrupt without cancellation continues with the next
                                // command; after cancellation the break leaves the while loop.
                                if (isCancelled()) break;
                            }
                        }
                    }
                }
            }

            // Cleared on every exit, including cancellation, so new change calls write directly.
            mSyncing = false;

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Lets the next syncStatus start after a cancelled task.
            mIsSyncing = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (AppConfig.DEBUG) Log.i(TAG, getBleAddress() + " sync onPostExecute");
            mIsSyncing = false;
        }

        /**
         * Clearing the flag under the lock makes a task that has not yet waited skip the wait;
         * notify wakes one thread waiting on mLocker.
         */
        public void notifyStatus() {
            if (AppConfig.DEBUG) Log.i(TAG, getBleAddress() + " notifyStatus");

            try {
                synchronized (mLocker) {
                    mNeedWaiting = false;
                    mLocker.notify();
                }
            } catch (Exception e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }
        }
    }
}
