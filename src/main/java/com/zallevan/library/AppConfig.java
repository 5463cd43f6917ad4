package com.zallevan.library;

import java.util.UUID;

/**
 * Settings of the library, set by the application at start.
 */
public class AppConfig {
    /**
     * Set from BaseApplication.isDebug() when the application starts.
     */
    public static boolean DEBUG;
    /**
     * Dialogs show their positive button on the right when true.
     */
    public static boolean DIALOG_BUTTON_REVERSAL;
    public static int MAX_CONNECTED_DEVICE = 4;
    /**
     * How long one scan lasts, in ms.
     */
    public static long SCAN_PERIOD = 10000;

    public static UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Address of the app-update server (NetApi.App.lastUpdate).
     */
    public static String UPDATE_URL = "http://api.ota-vendor.example/api/app/lastUpdate";
    /**
     * Address of the firmware (OTA) server, asked for the newest firmware of a hardware.
     */
    public static String OTA_URL = "http://api.ota-vendor.example/api/app/lastOtaUpdate";
}
