package de.solvaro.nfcprofiles;

import android.content.Intent;
import android.graphics.PorterDuff.Mode;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.solvaro.nfcprofiles.controller.SettingsSwitch;
import de.solvaro.nfcprofiles.db.DatabaseHelper;
import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;

/**
 * Shown when an NDEF tag is discovered. It displays the stored profile for the tag, then applies
 * the profile or hands it to the polling service, and finishes itself after a short delay.
 */
public class TagDiscoveryActivity extends ActionBarActivity {

	private static final String TAG = "NfcInfoActivity";
	
	// Time in ms this activity should finish after showing the tag info 
	private static final int DISPLAY_TIME_INFO_IN_MS = 4000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_info);
		// With FLAG_NOT_TOUCHABLE the window gets no touch events, so touches pass through to
		// whatever is behind this info card.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		
		// Get the intent that this activity was started with
		Intent intent = getIntent();
		// Get the tag profiles database
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		
		// Only NDEF discovery is handled. Any other action is logged and the activity finishes.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			long tagId = NfcHelper.readTag(getApplicationContext(), intent);
			
			// Get settings of tag
			TagProfile s = db.getTagProfile(tagId);
			
			// Show it to the user; a tag with no stored profile shows the unknown-tag text
			showTagInfo(tagId, s);
			
			// A tag with no stored profile changes no settings.
			if(s != null) {
				// Settings are applied directly only if the profile does not ask for polling and
				// no polling service is running. Otherwise the tag goes to the service.
				if(!s.isPollingEnabled() && !PollingService.isAlive()) {
					Log.d(TAG, "Applying profile settings: " + s.getName());
					
					// Apply settings
					SettingsSwitch.applySettings(getApplicationContext(), s);
				} else {
					Log.d(TAG, "Forwarding to polling service");
					startPolling(s, intent, tagId);
				}
			}
			
			// Finish this activity after a few seconds
			finishDelayed(DISPLAY_TIME_INFO_IN_MS);
		} else {
			Log.e(TAG, "Unknown intent action: " + intent.getAction());
			finish();
		}
	}
	
	/**
	 * Passes the tag, its id and the profile to PollingService. A null profile does nothing, and a
	 * missing tag extra is only logged.
	 */
	private void startPolling(TagProfile settings, Intent nfcIntent, long tagId) {
		if(settings != null) {
			// Extract the tag from received intent
			Tag tag = nfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			if(tag != null) {
				// Send data to the polling service
				Intent srv = new Intent(getApplicationContext(), PollingService.class);
				srv.setAction(Global.INTENT_ACTION_POLLING);
				srv.putExtra(NfcAdapter.EXTRA_TAG, tag);
				srv.putExtra(Global.INTENT_EXTRA_TAG_ID, tagId);
				// The profile is sent as a JSON string, not as a parcel.
				srv.putExtra(Global.INTENT_EXTRA_TAG_JSON, Global.gson.toJson(settings));
				startService(srv);
			} else {
				Log.e(TAG, "Can not start polling, tag is null");
			}
		}
	}
	
	/**
	 * Sleeps on a background thread, then calls finish(). An interrupt ends the wait early but
	 * still finishes.
	 */
	private void finishDelayed(final int delay) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try { Thread.sleep(delay); } catch (InterruptedException e) {}
				finish();
			}
		});
		t.start();
	}
	
	/**
	 * A null profile shows the unknown-tag text and logs the id.
	 */
	private void showTagInfo(long tagId, TagProfile tagSettings) {
		CardView card = (CardView) findViewById(R.id.nfc_card);
		ImageView icon = (ImageView) card.findViewById(R.id.list_item_icon);
		TextView name = (TextView) card.findViewById(R.id.list_item_text);
		
		if(tagSettings != null) {
			// Show name from tag settings
			name.setText(tagSettings.getName());
			// Color the icon with tags color
			icon.setColorFilter(tagSettings.getColor(), Mode.MULTIPLY);
		} else {
			// Tag had no settings assigned, show "Unknown"
			name.setText(getString(R.string.info_unknown_tag));
			Log.e(TAG, "Discovered unknown tag with id: " + tagId);
			
			// Color the icon grey
			icon.setColorFilter(0x999999, Mode.MULTIPLY);
		}
	}
}
