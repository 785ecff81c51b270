/*
 * Exercises MainActivity: the profile list and its rows, the NFC-off dialog, the info dialog,
 * adding and editing profiles through ConfigActivity, erasing a tag from the main menu, and the
 * large-screen layout in which the editor sits beside the list. The helpers find the ListView by
 * android.R.id.list and build rows through the adapter's getView with no recycled view. That way
 * each row's text and icon tint can be read without a laid-out list.
 */
package de.solvaro.nfcprofiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;
import de.solvaro.nfcprofiles.nfc.NfcListeningDialog;
import stubs.nfc.StandInTag;

public class MainActivityTest extends RobolectricCase {

    private ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String rowName(ListView list, int position) {
        // A null convertView forces a fresh row, so the text read does not depend on layout or
        // recycling.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.list_item_text)).getText().toString();
    }

    @Test
    public void listShowsSavedProfilesAndNfcOffDialogClosesTheApp() {
        stored("Home");
        stored("Car");
        // With NFC off at launch, the activity shows the disabled dialog as soon as it starts.
        shadowOf(nfc).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = list(activity);
        assertEquals(2, list.getCount());
        // Car was stored after Home, yet it is row 0, so the list is not in insertion order.
        assertEquals("Car", rowName(list, 0));
        // The icon is tinted with MULTIPLY using the color that stored() gives every profile.
        assertEquals(new PorterDuffColorFilter(0xff3366cc, PorterDuff.Mode.MULTIPLY), ((ImageView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.list_item_icon)).getColorFilter());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_nfc_disabled_head), shadowOf(dialog).getTitle());
        // The positive button starts an activity with the wireless-settings action; the negative
        // button finishes the app.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsNameAndDescription() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With NFC on there is no dialog at start, so the dialog read after the menu click can
        // only be the info dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        select(activity, R.id.action_info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("NFC Profiles"));
        assertEquals(activity.getString(R.string.info_description), shadowOf(dialog).getMessage());
    }

    @Test
    public void newProfilesAreSavedAndListed() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The second profile gets an empty name. Saving it still succeeds, and its row later shows
        // a date and time instead of a name.
        for (String name : new String[] {"Office", ""}) {
            click(main.get(), R.id.btn_add);
            // follow() builds the ConfigActivity that MainActivity asked for, because Robolectric
            // only records started activities.
            ConfigActivity editor = follow(main.get(), ConfigActivity.class).get();
            ((EditText) editor.findViewById(R.id.config_name)).setText(name);
            select(editor, R.id.action_config_save);
            assertTrue(editor.isFinishing());
        }
        // The list is checked after a pause and resume cycle, by which point it shows both saved
        // profiles.
        main.pause().resume();

        ListView list = list(main.get());
        assertEquals(2, list.getCount());
        assertEquals("Office", rowName(list, 1));
        // The empty-named profile is row 0. Its text has the form of a date, a time and fractional
        // seconds.
        assertTrue(rowName(list, 0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"));
    }

    @Test
    public void tappedProfileIsEditedInPlace() {
        TagProfile home = stored("Home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        // The click reaches onListItemClick, which hands the profile to the activity as
        // ProfilesFragment.Listener; on this screen size that starts ConfigActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ConfigActivity editor = follow(main, ConfigActivity.class).get();
        assertEquals("Home", ((EditText) editor.findViewById(R.id.config_name)).getText().toString());
        click(editor, R.id.config_bluetooth_switch);
        click(editor, R.id.config_radio_bluetooth_disable);
        select(editor, R.id.action_config_save);

        // There is still one row, so editing saved over the existing profile instead of adding a
        // second one.
        assertEquals(1, db.getAll().size());
        assertEquals(TagProfile.SettingState.DISABLED, db.getTagProfile(home.getTagId()).getBluetooth());
    }

    @Test
    public void eraseFromTheMainMenu() {
        StandInTag tag = new StandInTag(true);
        NfcHelper.writeTag(context, tag.tag(), 42);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        select(main.get(), R.id.action_erase_tag);
        // The erase action makes MainActivity listen for tags, which the NFC shadow records as its
        // enabled activity.
        assertSame(main.get(), shadowOf(nfc).getEnabledActivity());
        main.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
        idle();

        assertEquals(main.get().getString(R.string.toast_erased_nfc_tag), ShadowToast.getTextOfLatestToast());
        assertNull(main.get().getFragmentManager().findFragmentByTag(NfcListeningDialog.TAG));
        assertEquals(NfcHelper.UNDEFINED, NfcHelper.readTag(tag.tag()));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenEditsBesideTheList() {
        stored("Home");
        stored("Car");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // With the large qualifier, the editor is part of MainActivity and the first listed
        // profile, Car, is loaded without a tap.
        assertEquals("Car", main.getProfile().getName());
        assertEquals("Car", ((EditText) main.findViewById(R.id.config_name)).getText().toString());

        click(main, R.id.btn_add);
        // Here add starts no activity. It resets the embedded editor to a new profile whose name
        // is still null.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(main.getProfile().getName());
        ((EditText) main.findViewById(R.id.config_name)).setText("Desk");
        select(main, R.id.action_config_save);
        // Saving in place adds a third row and keeps Desk as the current profile.
        assertEquals(3, list(main).getCount());
        assertEquals("Desk", main.getProfile().getName());

        StandInTag tag = new StandInTag(true);
        // A tag discovered while the embedded editor shows is written with Desk's id, without the
        // write button being pressed.
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals(main.getProfile().getTagId(), NfcHelper.readTag(tag.tag()));
    }
}
