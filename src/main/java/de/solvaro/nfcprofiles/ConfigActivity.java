package de.solvaro.nfcprofiles;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import de.solvaro.nfcprofiles.model.TagProfile;

/**
 * Hosts the config fragment on compact layouts and acts as its Listener, supplying the profile and
 * closing once editing ends.
 */
public class ConfigActivity extends ActionBarActivity implements ProfileConfigFragment.Listener {
    private static final String TAG = "Config Activity";
    private TagProfile profile;
    private ProfileConfigFragment configFragment;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Intent intent = getIntent();
        // get tag profile and id from intent
        String json = intent.getStringExtra(Global.INTENT_EXTRA_TAG_JSON);
        // With the -1 default and the id > 0 check below, a missing or non-positive id means a new
        // profile is created.
        long id = intent.getLongExtra(Global.INTENT_EXTRA_TAG_ID, -1);
        configFragment = (ProfileConfigFragment) getFragmentManager().findFragmentById(R.id.fragment_config);

        // check if everything was initialized
        if (configFragment == null) {
            throw new AssertionError("ProfileConfigFragment not found in ConfigActivity");
        }

        // check if the activity was started for an existing profile or a new one has to be created
        if (json != null && !json.isEmpty() && id > 0) {
            // this is a configuration for an existing tag
            profile = Global.gson.fromJson(json, TagProfile.class);
            // The id from the extra is set after parsing, so it overrides any id in the JSON.
            profile.setTagId(id);
        } else {
            // this is a configuration for a new tag
            profile = new TagProfile(System.currentTimeMillis(), getResources().getColor(R.color.green));
        }

        // Must run after profile is assigned, because the fragment reads it back through
        // getProfile.
        configFragment.update();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            if (configFragment != null) {
                configFragment.onTagDiscovered(intent);
            } else {
                Log.e(TAG, "Can not forward intent to fragment because it is null");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment first; the activity closes only when the fragment calls
        // onProfileChanged or onProfileUnchanged.
        configFragment.onBackPressed();
    }

    @Override
    public TagProfile getProfile() {
        return profile;
    }

    @Override
    public void onProfileChanged(TagProfile profile) {
        // Calls super because this class's own onBackPressed would hand the event back to the
        // fragment.
        super.onBackPressed();
    }

    @Override
    public void onProfileUnchanged() {
        super.onBackPressed();
    }
}
