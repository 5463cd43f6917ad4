package com.zallevan.library.vo;

/**
 * Newest app version as the update server gives it in "data".
 */
public class UpdateVO {
    public String app_version;
    public int app_version_number;
    public String app_url;
    /**
     * In KB.
     */
    public float app_size;
    public String app_update;
}
