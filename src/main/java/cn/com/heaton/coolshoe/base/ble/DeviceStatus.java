package cn.com.heaton.coolshoe.base.ble;

import java.util.LinkedList;

/**
 * Holds the last known device settings and a queue of pending BLE commands. BleCommand equality
 * compares only the command code, so addCommand drops any queued command with the same code and
 * appends the new one, and the newest value for a code goes to the back.
 */
public class DeviceStatus {
    public  int color;
    public  int mode;
    public  int volume = -1;
    public  int calling;
    public  int lighting = 1;


    public final static int LAST_CHANGED_LIGHT = 0x0501;
    public final static int LAST_CHANGED_MODE = 0x0502;
    public final static int LAST_CHANGED_COLOR = 0x0503;
    public final static int LAST_CHANGED_LEVEL = 0x0504;
    public final static int LAST_CHANGED_CALLING = 0x0505;

    public final LinkedList<BleCommand> mLinkedList = new LinkedList<BleCommand>();

    // Replaces any queued command with the same code and moves it to the end
    public void addCommand(int command, int value) {
        // Locks the list so a thread taking commands cannot see the remove and the add half done.
        synchronized (mLinkedList) {
            BleCommand bleCommand = new BleCommand(command, value);
            mLinkedList.remove(bleCommand);
            mLinkedList.addLast(bleCommand);
        }
    }


}
