/*
 * Shows the profile list and lets the user add, edit and erase NFC tag profiles, in one of two
 * layouts: two-pane, where the config fragment sits beside the list, or compact, where editing
 * moves to ConfigActivity. Both the add button and list selection go through editProfile, which
 * stores the profile in a field that the config fragment reads back through getProfile. Tag
 * intents go to the config fragment when it exists. Otherwise they are treated as erase requests
 * started from the menu's listening dialog. onResume refreshes the list, selects the first row in
 * two-pane mode and enforces that NFC is on.
 */
package de.solvaro.nfcprofiles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Toast;

import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;
import de.solvaro.nfcprofiles.nfc.NfcListeningDialog;

/** Main activity for displaying the list of profiles and a config fragment */
public class MainActivity extends ActionBarActivity implements ProfilesFragment.Listener, View.OnClickListener, ProfileConfigFragment.Listener {
    private static final String TAG = "Main Activity";
    /**
     * When true, onResume skips the NFC-enabled check and its blocking dialog.
     */
    private static boolean DEBUG = false;
    private ProfilesFragment profilesFragment;
    /**
     * Null on the compact layout; every layout decision in this class tests this field for null.
     */
    private ProfileConfigFragment configFragment;
    /**
     * Must be set before configFragment.update() runs, because the fragment reads it through
     * getProfile.
     */
    private TagProfile profile;
    private boolean firstStart = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        profilesFragment = (ProfilesFragment) getFragmentManager().findFragmentById(R.id.fragment_list);
        configFragment = (ProfileConfigFragment) getFragmentManager().findFragmentById(R.id.fragment_config);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }
	
    @Override
	protected void onResume() {
		super.onResume();

		// update the profiles list because it could be modified
        // except for the first start of the app (the list is always the same)
        if (!firstStart) {
            profilesFragment.update();
        } else {
            // Flips only once, so every later resume takes the refresh branch.
            firstStart = !firstStart;
        }

        // if the device has a tablet layout select the first list item
        if (profilesFragment != null && configFragment != null) {
            ListView listView = profilesFragment.getListView();
            Adapter listAdapter = listView.getAdapter();
            // With no profiles the selection is skipped.
            if (listAdapter.getCount() > 0) {
                // Builds a throwaway row view for position 0 so performItemClick runs the list's
                // click handling exactly as a user tap would.
                View v = listAdapter.getView(0, null, null);
                long id = listAdapter.getItemId(0);
                listView.performItemClick(v, 0, id);
            }

        }

        // The check repeats on every resume, so returning from settings with NFC still off shows
        // the dialog again.
        if (!DEBUG && !NfcHelper.isNfcEnabled(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.dialog_nfc_disabled_head))
                    .setMessage(getString(R.string.dialog_nfc_disabled_text))
                    .setPositiveButton(R.string.btn_open_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            Dialog dialog = builder.create();
            // Back and outside taps cannot dismiss it, so the user must either open settings or
            // leave, since Cancel calls finish().
            dialog.setCancelable(false);
            dialog.show();
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The add button is the only view registered with this listener, so any click starts a new
        // profile.
        createTagProfile();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // In two-pane mode the tag belongs to the profile being configured.
            if (configFragment != null) {
                configFragment.onTagDiscovered(intent);
            } else {
                // it was an erase tag intent
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The erase path needs the Tag object, and an intent without EXTRA_TAG is treated
                // as a broken invariant.
                if (tag == null) {
                    throw new AssertionError("Tag object null in intent " + intent);
                }

                boolean success = NfcHelper.eraseTag(getApplicationContext(), tag);

                if (success) {
                    Toast.makeText(this, getString(R.string.toast_erased_nfc_tag), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.toast_error_nfc_tag), Toast.LENGTH_LONG).show();
                }

                // Looked up by the same tag used in action_erase_tag, and dismissed whether the
                // erase succeeded or failed.
                NfcListeningDialog dialog = (NfcListeningDialog)
                        getFragmentManager().findFragmentByTag(NfcListeningDialog.TAG);

                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    Log.e(TAG, "Can not dismiss NfcListeningDialog because it is null");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // True for the two items handled here; anything else defers to the superclass result.
        boolean handled = true;

        switch (id) {
            case R.id.action_info:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.app_name) + " 1.0")
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.info_description))
                        .setPositiveButton(R.string.btn_close, null);

                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();

                break;
            case R.id.action_erase_tag:
                DialogFragment newFragment = new NfcListeningDialog();
                // On the compact layout, the next scanned tag arrives in onNewIntent and is erased
                // there.
                newFragment.show(getFragmentManager(), NfcListeningDialog.TAG);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    @Override
    public void onProfileSelected(TagProfile profile) {
        editProfile(profile);
    }

    @Override
    public TagProfile getProfile() {
        return profile;
    }

    @Override
    public void onProfileChanged(TagProfile changedProfile) {
        // The list is refreshed first, so the changes show in both layouts.
        profilesFragment.update();

        // on devices with tablet layout keep showing the changed profile
        if (profilesFragment != null && configFragment != null) {
            // Two-pane mode keeps the just-saved profile in the pane instead of leaving the older
            // copy.
            this.profile = changedProfile;
            configFragment.update();
        }
    }

    @Override
    public void onProfileUnchanged() {
        // nothing needs to be done
        // in a tablet view the profile did not changed and the fragment can stay the same
    }

    private void createTagProfile() {
        // A new profile takes the current time in milliseconds and the green color resource as its
        // starting values.
        TagProfile newProfile = new TagProfile(System.currentTimeMillis(), getResources().getColor(R.color.green));
        editProfile(newProfile);
    }

    private void editProfile(TagProfile profile) {
        this.profile = profile;

        // Compact layout hands editing to ConfigActivity, and two-pane layout reuses the fragment
        // already on screen.
        if (configFragment == null) {
            // we are in compact layout and need to start the ConfigActivity
            Intent intent = new Intent(this, ConfigActivity.class);
            // if we want to edit an existing profile add to intent
            if (profile != null) {
                // Without these extras, ConfigActivity builds a fresh profile of its own. It only
                // treats the profile as existing when the JSON is non-empty and the id is above 0.
                intent.putExtra(Global.INTENT_EXTRA_TAG_ID, profile.getTagId());
                // The id is sent separately, and ConfigActivity sets it back on the profile after
                // parsing the JSON.
                intent.putExtra(Global.INTENT_EXTRA_TAG_JSON, Global.gson.toJson(profile));
            }
            startActivity(intent);
        } else {
            // we are in tablet layout and can update the fragment
            configFragment.update();
        }
    }
}
