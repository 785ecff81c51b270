/*
 * Holds one NFC tag's profile: its id, display color, an optional app package, and wanted states
 * for mobile data, wifi, bluetooth, sound, hotspot, polling and screen brightness. Each setting
 * starts at a no-change value: the DO_NOT_CHANGE enum constants, -1 for brightness, false for the
 * flags, and null for the app. Setters store values unchecked.
 */
package de.solvaro.nfcprofiles.model;

public class TagProfile {

    public static final int ID_DEFAULT_PROFILE = 1;
    /**
     * Int sentinel used by screenBrightness, separate from the enum constants of the same name.
     */
    public static final int DO_NOT_CHANGE = -1;

    private String name;
    /**
     * Transient, so Java serialization skips it; it must be set again through the constructor or
     * setTagId.
     */
    private transient long tagId;
    /**
     * Overwritten by the only constructor, so this initial value never remains after construction.
     */
    private int color = 0x369A89;
    private String appToStart = null;
    private SettingState mobileData = SettingState.DO_NOT_CHANGE;
    private SettingState wifi = SettingState.DO_NOT_CHANGE;
    private SettingState bluetooth = SettingState.DO_NOT_CHANGE;
    private SoundProfile soundProfile = SoundProfile.DO_NOT_CHANGE;
    private boolean startHotspot = false;
    private boolean pollingEnabled = false;
    /**
     * Starts at -1; setScreenBrightness accepts any int, with no range check.
     */
    private int screenBrightness = DO_NOT_CHANGE;

    /**
     * name stays null until setName is called.
     */
    public TagProfile(long tagId, int color) {
        this.tagId = tagId;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getAppToStart() {
        return appToStart;
    }

    public void setAppToStart(String packageName) {
        this.appToStart = packageName;
    }

    public SettingState getMobileData() {
        return mobileData;
    }

    public void setMobileData(SettingState mobileData) {
        this.mobileData = mobileData;
    }

    public SettingState getWifi() {
        return wifi;
    }

    public void setWifi(SettingState wifi) {
        this.wifi = wifi;
    }

    public SettingState getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(SettingState bluetooth) {
        this.bluetooth = bluetooth;
    }

    public SoundProfile getSoundProfile() {
        return soundProfile;
    }

    public void setSoundProfile(SoundProfile soundProfile) {
        this.soundProfile = soundProfile;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    public void setScreenBrightness(int screenBrightness) {
        this.screenBrightness = screenBrightness;
    }

    public boolean isStartHotspot() {
        return startHotspot;
    }

    public void setStartHotspot(boolean startHotspot) {
        this.startHotspot = startHotspot;
    }

    public boolean isPollingEnabled() {
        return pollingEnabled;
    }

    public void setPollingEnabled(boolean pollingEnabled) {
        this.pollingEnabled = pollingEnabled;
    }

    public enum SoundProfile {
        SILENT,
        VIBRATE,
        NORMAL,
        DO_NOT_CHANGE
    }

    /**
     * Three-way choice for on/off settings, where DO_NOT_CHANGE is the default for mobileData,
     * wifi and bluetooth.
     */
    public enum SettingState {
        ENABLED,
        DISABLED,
        DO_NOT_CHANGE
    }
}
