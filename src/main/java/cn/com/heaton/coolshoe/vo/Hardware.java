/*
 * Plain mutable record of ten private values, each with one setter and one getter that store or
 * return the value unchanged, with no validation, copying or derived state.
 */
package cn.com.heaton.coolshoe.vo;

public class Hardware {
    /**
     * Every String field stays null until its setter runs, and the setters store null or empty
     * strings as given.
     */
    private String app_id;
    private String min_version;
    /**
     * Version values are kept as text, and this class never parses or compares them.
     */
    private String ota_version;
    private String ota_version_number;
    private String ota_file;
    private String hardware;
    /**
     * Reads false when never set.
     */
    private boolean force;
    /**
     * Reads 0.0f when never set, and no unit or range is enforced.
     */
    private float ota_size;
    private String ota_update;
    private String ota_modified;


    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setMin_version(String min_version) {
        this.min_version = min_version;
    }

    public void setOta_version(String ota_version) {
        this.ota_version = ota_version;
    }

    public void setOta_version_number(String ota_version_number) {
        this.ota_version_number = ota_version_number;
    }

    public void setOta_file(String ota_file) {
        this.ota_file = ota_file;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setOta_size(float ota_size) {
        this.ota_size = ota_size;
    }

    public void setOta_update(String ota_update) {
        this.ota_update = ota_update;
    }

    public void setOta_modified(String ota_modified) {
        this.ota_modified = ota_modified;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getMin_version() {
        return min_version;
    }

    public String getOta_version() {
        return ota_version;
    }

    public String getOta_version_number() {
        return ota_version_number;
    }

    public String getOta_file() {
        return ota_file;
    }

    public String getHardware() {
        return hardware;
    }

    /**
     * Uses a get prefix, not is, for this boolean accessor.
     */
    public boolean getForce() {
        return force;
    }

    public float getOta_size() {
        return ota_size;
    }

    public String getOta_update() {
        return ota_update;
    }

    public String getOta_modified() {
        return ota_modified;
    }
}
