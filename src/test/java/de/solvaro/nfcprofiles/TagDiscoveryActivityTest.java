/*
 * Tests what happens when a tag is read. TagDiscoveryActivity shows and applies the linked
 * profile, unknown or unreachable tags change nothing, and profiles with polling enabled hand over
 * to PollingService, which keeps their settings while the tag stays in reach and restores them
 * once it is gone. outdoor() and linkedTo() prepare StandInTag objects, and read() dispatches them
 * the way Android resolves an NDEF intent. Tests that start the service keep its controller in
 * polling, so that stopPolling can destroy it after each test.
 */
package de.solvaro.nfcprofiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import de.solvaro.nfcprofiles.controller.SettingsSwitch;
import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;
import stubs.nfc.StandInTag;

import java.lang.reflect.Field;

public class TagDiscoveryActivityTest extends RobolectricCase {
    private ServiceController<PollingService> polling;

    @After
    public void stopPolling() {
        if (polling != null) {
            polling.destroy();
        }
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    private int brightness() {
        // Returns -1 when the setting was never written, which lets a test tell an untouched value
        // from a changed one.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /** Turns Wi-Fi on and more from a phone whose Wi-Fi is off. */
    private TagProfile outdoor(boolean polling) {
        // Wi-Fi starts off so that the profile's ENABLED value shows up as a change.
        wifi().setWifiEnabled(false);
        TagProfile profile = stored("Outdoor");
        profile.setWifi(TagProfile.SettingState.ENABLED);
        profile.setBluetooth(TagProfile.SettingState.ENABLED);
        profile.setSoundProfile(TagProfile.SoundProfile.VIBRATE);
        profile.setScreenBrightness(200);
        profile.setPollingEnabled(polling);
        db.updateTagProfile(profile);
        return profile;
    }

    /** Android's dispatch of an NDEF tag: the activity that the manifest names for its MIME type. */
    private TagDiscoveryActivity read(StandInTag tag) throws Exception {
        Intent intent = tag.discovered(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The package manager picks the activity whose manifest filter matches the tag's intent,
        // so a missing or mismatched filter leaves target null and fails the test.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, target.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(target.activityInfo.name)
                .asSubclass(TagDiscoveryActivity.class), intent).setup().get();
    }

    private StandInTag linkedTo(TagProfile profile) {
        StandInTag tag = new StandInTag(true);
        // writeTag reports whether the write worked, and the test needs a real write before any
        // read can mean something.
        assertTrue(NfcHelper.writeTag(context, tag.tag(), profile.getTagId()));
        return tag;
    }

    @Test
    public void linkedTagShowsAndAppliesItsProfileThenFinishes() throws Exception {
        // Registers a launcher activity for org.example.maps, so the profile's app can be resolved
        // and started.
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        TagProfile profile = outdoor(false);
        profile.setAppToStart("org.example.maps");
        db.updateTagProfile(profile);
        // outdoor(false) leaves polling off, so the settings are applied once and no service
        // starts, as the getNextStartedService check confirms.
        TagDiscoveryActivity activity = read(linkedTo(profile));

        assertEquals("Outdoor", ((TextView) activity.findViewById(R.id.list_item_text)).getText().toString());
        assertTrue(wifi().isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertEquals(200, brightness());
        assertEquals(maps, shadowOf(context).getNextStartedActivity().getComponent());
        assertNull(shadowOf(context).getNextStartedService());
        // The activity is expected to finish on its own within 4.5 seconds of showing the profile.
        Thread.sleep(4500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownOrUnreadableTagsChangeNothing() throws Exception {
        // Id 77 is written to the tag but never stored, so the activity shows the unknown-tag
        // text.
        TagProfile unknown = new TagProfile(77, 0);
        StandInTag tag = linkedTo(unknown);
        TagDiscoveryActivity activity = read(tag);
        assertEquals(context.getString(R.string.info_unknown_tag),
                ((TextView) activity.findViewById(R.id.list_item_text)).getText().toString());
        // A plain TAG_DISCOVERED intent is not read as a profile, and the activity finishes at
        // once.
        assertTrue(Robolectric.buildActivity(TagDiscoveryActivity.class, tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED))
                .setup().get().isFinishing());

        // Once the tag is out of reach, each call fails without throwing: reads give UNDEFINED,
        // while poll and write give false.
        tag.setInReach(false);
        assertEquals(NfcHelper.UNDEFINED, NfcHelper.readTag(tag.tag()));
        assertFalse(NfcHelper.pollTag(tag.tag()));
        assertFalse(NfcHelper.writeTag(context, tag.tag(), 5));
        // An NDEF intent that carries no tag extra also reads as UNDEFINED.
        assertEquals(NfcHelper.UNDEFINED, NfcHelper.readTag(context, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));

        // a tag with neither Ndef nor NdefFormatable, and a blank one with NdefFormatable only
        Tag plain = new Tag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {null}, 1, 1, tag);
        assertEquals(NfcHelper.UNDEFINED, NfcHelper.readTag(plain));
        assertFalse(NfcHelper.pollTag(plain));
        assertFalse(NfcHelper.eraseTag(context, plain));
        // Writing to a blank tag that offers only NdefFormatable also returns false, even though
        // erasing such a tag formats it.
        assertFalse(NfcHelper.writeTag(context, new StandInTag(false).tag(), 5));
        Thread.sleep(4500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothPollsTheRestOfTheProfile() throws Exception {
        // Without Bluetooth support, that one setting cannot be applied, but the service still
        // applies Wi-Fi and brightness.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        read(linkedTo(outdoor(true)));
        // read() asked for PollingService to be started; the recorded intent is fed into a service
        // controller, because Robolectric only records started services.
        polling = Robolectric.buildService(PollingService.class, shadowOf(context).getNextStartedService());
        polling.create().startCommand(0, 1);

        assertTrue(wifi().isWifiEnabled());
        assertEquals(200, brightness());
    }

    @Test
    public void stickyRestartWithNoIntentStartsNothing() {
        polling = Robolectric.buildService(PollingService.class).create();
        // A null intent, as on a sticky restart, must leave the service without a live poll loop.
        polling.get().onStartCommand(null, 0, 1);
        assertFalse(PollingService.isAlive());
    }

    @Test
    public void doNotChangeLeavesEverySettingAlone() {
        wifi().setWifiEnabled(true);
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Only mobile data is set, to DISABLED. The asserts show that Wi-Fi, Bluetooth, ringer
        // mode and brightness keep their prior values, so settings that are left unset change
        // nothing.
        TagProfile untouched = new TagProfile(5, 0);
        untouched.setMobileData(TagProfile.SettingState.DISABLED);
        SettingsSwitch.applySettings(context, untouched);

        assertTrue(wifi().isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(-1, brightness());
    }

    @Test
    public void pollingHoldsTheProfileUntilTheTagIsLost() throws Exception {
        // Brightness starts at 80, so that its restoration after the tag is lost can be checked.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        StandInTag tag = linkedTo(outdoor(true));
        read(tag);
        // With polling on, the read alone leaves Wi-Fi off; the settings are applied once the
        // service runs.
        assertFalse(wifi().isWifiEnabled());

        polling = Robolectric.buildService(PollingService.class, shadowOf(context).getNextStartedService());
        PollingService service = polling.create().startCommand(0, 1).get();
        // The service runs in the foreground and so has posted a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(wifi().isWifiEnabled());
        assertEquals(200, brightness());

        // the tag is taken away after the service's reader has polled it in its loop
        for (int i = 0; i < 50 && tag.connects() < 4; i++) {
            Thread.sleep(100);
        }
        // The tag goes out of reach only after at least four connects or five seconds; the service
        // then has up to ten seconds to stop itself.
        tag.setInReach(false);
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Losing the tag undoes the profile: Wi-Fi is off again, the ringer is back to normal and
        // brightness is back to 80.
        assertFalse(wifi().isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertEquals(80, brightness());
    }

    @Test
    public void anotherTagFoundAfterScreenOnTakesOver() throws Exception {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        StandInTag first = linkedTo(outdoor(true));
        read(first);
        polling = Robolectric.buildService(PollingService.class, shadowOf(context).getNextStartedService());
        PollingService service = polling.create().startCommand(0, 1).get();
        TagProfile night = stored("Night");
        night.setScreenBrightness(10);
        night.setPollingEnabled(true);
        db.updateTagProfile(night);
        StandInTag second = linkedTo(night);

        // The screen goes off while the first tag is still in reach, and the tag is taken away
        // afterwards.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        first.setInReach(false);
        // the screen stays off until the first poll loop has given the tag up
        Field loop = PollingService.class.getDeclaredField("pollingThread");
        loop.setAccessible(true);
        ((Thread) loop.get(service)).join(10000);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        read(second);
        // The running service receives the second read's intent as start id 2 through the same
        // controller, as with a second startService.
        polling.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);

        // Night's brightness of 10 is now in effect, and the first profile's Wi-Fi change stays
        // undone.
        assertEquals(10, brightness());
        assertFalse(wifi().isWifiEnabled());
        Thread.sleep(2500);
        // After 2.5 seconds with the second tag in reach, the service has not stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
