package cn.com.heaton.coolshoe.base.app;

/**
 * Packet headers sent to the shoe: bytes 0..1 the command code, byte 2 zero, byte 3 the payload
 * length. The ...Len values are the whole packet's length before BleKey.
 */
public class Command {
    public static final byte[] ComSyncLight = {0x05, 0x01, 0x00, 0x01};
    public static final int ComSyncLightLen = 5;

    public static final byte[] ComSyncMode = {0x05, 0x02, 0x00, 0x02};
    public static final int ComSyncModeLen = 6;

    public static final byte[] ComSyncColor = {0x05, 0x03, 0x00, 0x04};
    public static final int ComSyncColorLen = 8;

    public static final byte[] ComSyncLevel = {0x05, 0x04, 0x00, 0x02};
    public static final int ComSyncLevelLen = 6;

    public static final byte[] ComSyncCalling = {0x05, 0x05, 0x00, 0x0B};
    public static final int ComSyncCallingLen = 15;
}
