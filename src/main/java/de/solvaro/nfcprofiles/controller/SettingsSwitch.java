/*
 * Applies the settings stored in a TagProfile to the device, and builds a profile from the
 * device's current state. applySettings checks its arguments once and then runs a fixed sequence
 * of steps: launch an app, Wi-Fi or hotspot, mobile data, Bluetooth, ringer mode and screen
 * brightness. Each step reads one field and does nothing when that field holds its DO_NOT_CHANGE
 * value. getDefaultSettings works in the other direction: it reads Wi-Fi, Bluetooth, ringer mode
 * and brightness into a new profile. All methods are static and share no state.
 */
package de.solvaro.nfcprofiles.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import de.solvaro.nfcprofiles.model.TagProfile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsSwitch {

    private static final String TAG = "Settings Switch";

    private static final boolean DEBUG = false;


    public static void applySettings(Context context, TagProfile settings) {
        // Both arguments are checked here, so the private steps below can dereference them without
        // their own checks.
        if (context == null || settings == null) {
            throw new IllegalArgumentException("Parameters must not be null");
        }
        startApp(context, settings);
        toggleWifi(context, settings);
        toggleMobileData(context, settings);
        toggleBluetooth(context, settings);
        toggleSound(context, settings);
        adjustScreenBrightness(context, settings);
    }

    private static void startApp(Context context, TagProfile s) {
        String packageName = s.getAppToStart();

        // A null or empty package name means the profile launches no app.
        if (packageName != null && !packageName.isEmpty()) {

            // Get the launch intent for that package
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launchable activity, so that case is only logged.
            if (launchIntent == null) {
                Log.e(TAG, "Can not start app, no intent found for " + packageName);
            } else {
                context.startActivity(launchIntent);
            }
        }
    }

    private static void toggleWifi(Context context, TagProfile settings) {
        TagProfile.SettingState wifiState = settings.getWifi();

        // ENABLED with the hotspot flag set starts the access point. ENABLED without it turns
        // Wi-Fi on. Any other state besides DO_NOT_CHANGE turns Wi-Fi off.
        if (wifiState != TagProfile.SettingState.DO_NOT_CHANGE) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiState == TagProfile.SettingState.ENABLED) {
                if (settings.isStartHotspot()) {
                    try {
                        // Try to disable Wifi
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }
                        // Both WifiManager methods are looked up by name at runtime. The stored
                        // access point configuration is read and passed back unchanged, so the
                        // hotspot starts with its existing settings.
                        Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
                        WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);

                        Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        setConfigMethod.invoke(wifiManager, wifiConfig, true);
                    } catch (Exception e) {
                        // Any failure during lookup or invocation is only printed. If Wi-Fi was
                        // switched off above, it stays off.
                        e.printStackTrace();
                    }
                } else {
                    wifiManager.setWifiEnabled(true);
                }
            } else {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    private static void toggleMobileData(Context context, TagProfile settings) {
        TagProfile.SettingState mobileDataState = settings.getMobileData();

        if (mobileDataState != TagProfile.SettingState.DO_NOT_CHANGE) {
            // The flag is true only for ENABLED, so every other state that gets this far switches
            // mobile data off.
            boolean enabled = false;
            if (mobileDataState == TagProfile.SettingState.ENABLED) {
                enabled = true;
            } else {
                enabled = false;
            }

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = null;
            try {
                // The setter is found by name and by its boolean parameter. If it is absent,
                // method stays null and the step does nothing.
                method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                // Lets the invoke below reach the method even when it is not public.
                method.setAccessible(true);
                try {
                    // The boolean is boxed for the reflective call, and its result is ignored.
                    method.invoke(manager, enabled);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void toggleBluetooth(Context context, TagProfile settings) {
        TagProfile.SettingState bluetoothState = settings.getBluetooth();

        // deviceSupportsBluetooth only passes when the default adapter is non-null, so btAdapter
        // below cannot be null.
        if (bluetoothState != TagProfile.SettingState.DO_NOT_CHANGE && deviceSupportsBluetooth()) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothState == TagProfile.SettingState.ENABLED) {
                // The return values of enable and disable are ignored, so a refused request goes
                // unnoticed.
                btAdapter.enable();
            } else {
                btAdapter.disable();
            }
        }
    }

    private static void toggleSound(Context context, TagProfile settings) {
        TagProfile.SoundProfile soundProfile = settings.getSoundProfile();

        // At most one of the three checks below matches. Any other sound profile value leaves the
        // ringer mode as it is.
        if (soundProfile != TagProfile.SoundProfile.DO_NOT_CHANGE) {
            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (soundProfile == TagProfile.SoundProfile.SILENT) {
                audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            if (soundProfile == TagProfile.SoundProfile.NORMAL) {
                audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            if (soundProfile == TagProfile.SoundProfile.VIBRATE) {
                audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
        }
    }

    private static void adjustScreenBrightness(Context context, TagProfile settings) {
        int screenBrightness = settings.getScreenBrightness();

        // DO_NOT_CHANGE leaves brightness unchanged. Any other value is written as-is, without
        // clamping to the 0–255 system range.
        if (screenBrightness != TagProfile.DO_NOT_CHANGE) {
            // The mode is switched to manual before the value is written, so automatic brightness
            // does not override it.
            ContentResolver contentResolver = context.getContentResolver();
            // Disable automatic stuff
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Set the new brightness value
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
        }
    }

    public static TagProfile getDefaultSettings(Context context) {
        // Fields not set below, such as mobile data and the app to start, keep whatever the
        // TagProfile constructor gives them.
        TagProfile defaultSettings = new TagProfile(TagProfile.ID_DEFAULT_PROFILE, 0);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            defaultSettings.setWifi(TagProfile.SettingState.ENABLED);
        } else {
            defaultSettings.setWifi(TagProfile.SettingState.DISABLED);
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth there is no adapter; toggleBluetooth skips such a device anyway.
        if (btAdapter != null && btAdapter.isEnabled()) {
            defaultSettings.setBluetooth(TagProfile.SettingState.ENABLED);
        } else {
            defaultSettings.setBluetooth(TagProfile.SettingState.DISABLED);
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A ringer mode other than the three handled leaves the sound profile at its constructor
        // value.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                defaultSettings.setSoundProfile(TagProfile.SoundProfile.NORMAL);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                defaultSettings.setSoundProfile(TagProfile.SoundProfile.SILENT);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                defaultSettings.setSoundProfile(TagProfile.SoundProfile.VIBRATE);
                break;
        }

        ContentResolver contentResolver = context.getContentResolver();
        try {
            // If the setting does not exist, getInt throws. Brightness then keeps its constructor
            // value, and the profile is still returned.
            int brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            defaultSettings.setScreenBrightness(brightness);

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Can not read screen brightness");
            e.printStackTrace();
        }

        return defaultSettings;
    }

    /**
     * Checks if a bluetooth adapter is available on this device.
     *
     * @return true if device has bluetooth, false otherwise
     */
    public static boolean deviceSupportsBluetooth() {
        // Other code in this class treats a null default adapter as a device without Bluetooth
        // hardware.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }
}
