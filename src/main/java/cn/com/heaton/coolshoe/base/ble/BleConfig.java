package cn.com.heaton.coolshoe.base.ble;

/**
 * Recognises the shoes by their advertisement.
 */
public class BleConfig {
    public static final int TYPE_SHOE = 1;
    public static final int TYPE_BOX = 2;

    /**
     * Walks the AD structures of a scan record; manufacturer data (type 0xFF) starting with 0x48
     * 0x54 gives the product type in its next byte. Returns -1 for anything else.
     */
    public static int matchProduct(byte[] scanRecord) {
        if (scanRecord == null) return -1;
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) break;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && len >= 4 && scanRecord[i + 2] == 0x48 && scanRecord[i + 3] == 0x54) {
                return scanRecord[i + 4] & 0xFF;
            }
            i += len + 1;
        }
        return -1;
    }
}
