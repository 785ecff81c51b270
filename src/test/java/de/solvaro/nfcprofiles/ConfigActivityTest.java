/*
 * Drives ConfigActivity under Robolectric through the editing flows: discarding changes, deleting
 * a saved profile, mixing a color, choosing an app to start, and writing or erasing tags. Most
 * tests open the editor with editor(), which puts a stored profile's id and JSON in the intent.
 * They then act through the RobolectricCase helpers select, click and answer, which flush the main
 * looper so that dialogs, toasts and saves have settled before the assertions read views or the
 * database.
 */
package de.solvaro.nfcprofiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.commonsware.cwac.colormixer.ColorMixer;
import com.commonsware.cwac.colormixer.ColorMixerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.solvaro.nfcprofiles.model.App;
import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;
import de.solvaro.nfcprofiles.nfc.NfcListeningDialog;
import stubs.nfc.StandInTag;

import java.nio.ByteBuffer;

public class ConfigActivityTest extends RobolectricCase {

    /** The editor as MainActivity opens it for a saved profile. */
    private ActivityController<ConfigActivity> editor(TagProfile profile) {
        // Both the id and the profile's Gson JSON go into the intent, so the editor starts from
        // the saved values rather than from a blank profile.
        Intent intent = new Intent(context, ConfigActivity.class)
                .putExtra(Global.INTENT_EXTRA_TAG_ID, profile.getTagId())
                .putExtra(Global.INTENT_EXTRA_TAG_JSON, Global.gson.toJson(profile));
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        // setup() runs the lifecycle through resume, and idling afterwards lets anything posted to
        // the main looper finish before the test touches views.
        idle();
        return controller;
    }

    @Test
    public void backThenDiscardAndMenuDiscardLeaveTheProfile() {
        TagProfile home = stored("Home");
        ConfigActivity activity = editor(home).get();
        ((EditText) activity.findViewById(R.id.config_name)).setText("Changed");
        // Pressing back after editing the name must not close the editor at once. A dialog
        // appears, and only its negative button finishes the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = editor(home).get();
        ((EditText) activity.findViewById(R.id.config_name)).setText("Changed");
        // The menu's discard action finishes without asking, and the final check shows that
        // neither path wrote the changed name.
        select(activity, R.id.action_config_discard);
        assertTrue(activity.isFinishing());
        assertEquals("Home", db.getTagProfile(home.getTagId()).getName());
    }

    @Test
    public void deleteIsOfferedForSavedProfilesAndAsksFirst() {
        ConfigActivity fresh = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // A ConfigActivity started with no extras has no saved profile, so the delete item stays
        // hidden; menuOf fills a menu the way the framework would, so the item's visibility can be
        // read.
        assertFalse(menuOf(fresh).findItem(R.id.action_config_delete).isVisible());

        TagProfile home = stored("Home");
        ConfigActivity activity = editor(home).get();
        assertTrue(menuOf(activity).findItem(R.id.action_config_delete).isVisible());
        select(activity, R.id.action_config_delete);
        // Cancelling the confirmation keeps the row. Only the positive answer removes it and
        // closes the editor.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(db.getTagProfile(home.getTagId()));
        select(activity, R.id.action_config_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getTagProfile(home.getTagId()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mixedColourTintsTheIconAndIsSaved() {
        TagProfile home = stored("Home");
        ConfigActivity activity = editor(home).get();
        click(activity, R.id.config_color);

        ColorMixerDialog dialog = (ColorMixerDialog) ShadowDialog.getLatestDialog();
        // The search goes through the whole decor view. Children 1, 2 and 3 of the mixer are the
        // seek bars whose values 200, 10 and 30 must come out as Color.rgb(200, 10, 30) in the
        // assertions below.
        ColorMixer mixer = find(dialog.getWindow().getDecorView(), ColorMixer.class);
        ((SeekBar) mixer.getChildAt(1)).setProgress(200);
        ((SeekBar) mixer.getChildAt(2)).setProgress(10);
        ((SeekBar) mixer.getChildAt(3)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The icon takes the MULTIPLY tint as soon as the dialog is confirmed, before anything is
        // saved; saving then stores the same int.
        assertEquals(new PorterDuffColorFilter(Color.rgb(200, 10, 30), PorterDuff.Mode.MULTIPLY),
                ((ImageView) activity.findViewById(R.id.config_color)).getColorFilter());
        select(activity, R.id.action_config_save);

        assertEquals(Color.rgb(200, 10, 30), db.getTagProfile(home.getTagId()).getColor());
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, the root included.
     * It returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // For a view that is not a ViewGroup, the instanceof test fails at once, so the cast in
        // the bound is never reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void chosenAppIsSavedAndPreselected() {
        // Installs three packages, one of them under com.android. The loop below asserts that no
        // com.android entry reaches the spinner.
        for (String name : new String[] {"org.example.maps", "org.example.music", "com.android.settings"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        TagProfile home = stored("Home");
        ConfigActivity activity = editor(home).get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.config_spinner_app);
        // Records where the music package landed rather than assuming a position, because the test
        // does not fix the spinner's order.
        int music = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            String name = ((App) spinner.getItemAtPosition(i)).packageName;
            assertFalse(name.startsWith("com.android"));
            music = name.equals("org.example.music") ? i : music;
        }
        assertEquals(3, spinner.getCount());
        // Selecting the app is not enough on its own: the start-app switch is turned on too, and
        // only then does saving store the package name.
        spinner.setSelection(music);
        idle();
        click(activity, R.id.config_start_app_switch);
        select(activity, R.id.action_config_save);
        assertEquals("org.example.music", db.getTagProfile(home.getTagId()).getAppToStart());

        // Reopening from the profile as read back from the database checks the round trip: the
        // same spinner position is preselected and the switch is on.
        activity = editor(db.getTagProfile(home.getTagId())).get();
        spinner = (Spinner) activity.findViewById(R.id.config_spinner_app);
        assertEquals(music, spinner.getSelectedItemPosition());
        assertTrue(((Switch) activity.findViewById(R.id.config_start_app_switch)).isChecked());
    }

    @Test
    public void writeButtonLinksTheTagToTheProfile() {
        TagProfile home = stored("Home");
        ActivityController<ConfigActivity> controller = editor(home);
        ConfigActivity activity = controller.get();
        // The write button opens NfcListeningDialog, whose onResume starts listening for tags with
        // this activity; the NFC shadow records that activity.
        click(activity, R.id.config_btn_write_tag);
        assertSame(activity, shadowOf(nfc).getEnabledActivity());

        StandInTag tag = new StandInTag(true);
        // Delivers the tag through onNewIntent, and idling lets the write, the toast and the
        // dismissal of the dialog run.
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
        idle();

        NdefRecord record = tag.message().getRecords()[0];
        assertEquals(NfcHelper.MIME_TYPE, record.toMimeType());
        assertEquals(8, record.getPayload().length);
        // The payload is read as one big-endian long, which is ByteBuffer's default order, and
        // must equal the profile's tag id.
        assertEquals(home.getTagId(), ByteBuffer.wrap(record.getPayload()).getLong());
        assertEquals(activity.getString(R.string.toast_linked_nfc_tag), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag(NfcListeningDialog.TAG));
    }

    @Test
    public void eraseFromTheEditorClearsLinkedAndFormatsNewTags() {
        StandInTag linked = new StandInTag(true);
        // One tag already holds data written for id 42; the other is built with false and has to
        // be formatted. Both must read back as UNDEFINED after the erase.
        NfcHelper.writeTag(context, linked.tag(), 42);
        StandInTag blank = new StandInTag(false);
        ActivityController<ConfigActivity> controller = editor(stored("Home"));
        ConfigActivity activity = controller.get();

        for (StandInTag tag : new StandInTag[] {linked, blank}) {
            // The erase action is chosen again in each round, because the listening dialog is gone
            // after every handled tag.
            select(activity, R.id.action_config_erase);
            controller.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
            idle();
            assertEquals(activity.getString(R.string.toast_erased_nfc_tag), ShadowToast.getTextOfLatestToast());
            assertNull(activity.getFragmentManager().findFragmentByTag(NfcListeningDialog.TAG));
            assertEquals(NfcHelper.UNDEFINED, NfcHelper.readTag(tag.tag()));
        }
        assertTrue(blank.isFormatted());
    }
}
