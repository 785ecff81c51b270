/*
 * Edits one tag profile: the host activity hands a profile over through Listener.getProfile when
 * update is called, and updateViews copies it into switches, radio buttons and a brightness bar
 * while a background task fills the app spinner. Saving reads the widgets back into the profile,
 * inserts or updates it in the database depending on isEdit, and reports the result to the
 * listener. One NFC listening dialog serves both writing the profile's tag id and erasing a tag,
 * and eraseNfcTag decides which one onTagDiscovered performs. update must run after onCreateView,
 * because updateViews uses the bound widgets and getView.
 */
package de.solvaro.nfcprofiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.colormixer.ColorMixer;
import com.commonsware.cwac.colormixer.ColorMixerDialog;

import de.solvaro.nfcprofiles.controller.AppSpinnerItemAdapter;
import de.solvaro.nfcprofiles.db.DatabaseHelper;
import de.solvaro.nfcprofiles.model.App;
import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;
import de.solvaro.nfcprofiles.nfc.NfcListeningDialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} that manages creation and editing of {@link TagProfile}s.
 *
 * Activities that present this fragment must implement the {@link Listener} interface
 * to handle interaction events.  The configured TagProfile object will provide the current saved
 * TagProfile.
 */
public class ProfileConfigFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "Profile Config Fragment";
    /**
     * Bundle keys under which onSaveInstanceState stores isEdit and eraseNfcTag and onCreate
     * restores them, so a recreated fragment keeps edit mode and a pending erase choice.
     */
    private static final String KEY_EDIT = "edit";
    private static final String KEY_ERASE_NFC = "eraseNfc";

    // configured profile
    private TagProfile profile;

    /**
     * Set from the host activity in onAttach and cleared in onDetach; menu actions, dialogs and
     * update call it without a null check, so they only work while attached.
     */
    private Listener listener;

    private EditText editTextName;
    private ImageView imgViewColor;
    private Switch switchStartApp;
    private Spinner spinnerApp;
    private ProgressBar progressBarApps;
    private CheckedTextView checkPolling;
    private RadioGroup radioGrpWifi, radioGrpBluetooth, radioGrpSound, radioGrpMobileData;
    private Switch switchWifi, switchMobileData, switchBluetooth, switchSound, switchScreen;
    private RadioButton radioBtnEnableWifi, radioBtnDisableWifi, radioBtnEnableMobileData,
            radioBtnDisableMobileData, radioBtnEnableBluetooth, radioBtnDisableBluetooth,
            radioBtnSoundNormal, radioBtnSoundSilent, radioBtnSoundVibrate;
    private SeekBar seekBarBrightness;
    private Button btnLinkNfc;
    private CheckBox checkStartHotspot;

    /**
     * Kept so onDetach can cancel the loader; each updateViews call starts a new one and stores it
     * here.
     */
    private GetAppsTask getAppsTask;
    /**
     * Replaced with a new list by every getAllApplications run and read by saveProfile at
     * selectedAppPosition.
     */
    private List<App> apps;
    /**
     * Index into apps, set first by getAllApplications to the stored app's position and then by
     * spinner selections; 0 selects the first listed app.
     */
    private int selectedAppPosition = 0;

    /**
     * True when the loaded profile already had a name; chooses update over insert in saveProfile
     * and shows the delete menu item.
     */
    private boolean isEdit;
    /**
     * Chooses what the next discovered tag is used for: true erases it, false writes the profile's
     * tag id to it.
     */
    private boolean eraseNfcTag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            isEdit = savedInstanceState.getBoolean(KEY_EDIT);
            eraseNfcTag = savedInstanceState.getBoolean(KEY_ERASE_NFC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_config, container, false);
        // Only binds widgets and listeners; profile values are applied later by update.
        initGui(v);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_config, menu);
        // A fresh fragment keeps isEdit false until updateViews has seen a named profile, so the
        // delete item stays hidden for new profiles.
        if (!isEdit) {
            // hide delete button
            menu.findItem(R.id.action_config_delete).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Listener fails here with a message naming the required
        // interface, rather than failing later at the first callback.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProfileConfigFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getAppsTask != null) {
            // Interrupting the loader pairs with the null activity check in getAllApplications,
            // which stops the loading once the fragment is detached.
            getAppsTask.cancel(true);
        }
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_EDIT, isEdit);
        outState.putBoolean(KEY_ERASE_NFC, eraseNfcTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default case falls back to the superclass; every listed action counts as
        // handled.
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_config_save:
                // Saving first fills the profile, or creates it if none was loaded, before the
                // listener receives it.
                saveProfile();
                listener.onProfileChanged(profile);
                break;
            case R.id.action_config_discard:
                listener.onProfileUnchanged();
                break;
            case R.id.action_config_delete:
                // Only opens a confirmation dialog; the listener is told from inside that dialog.
                deleteProfile();
                break;
            case R.id.action_config_erase:
                // The flag must be set before the dialog appears so the tag that arrives next is
                // erased instead of written.
                eraseNfcTag = true;
                new NfcListeningDialog().show(getFragmentManager(), NfcListeningDialog.TAG);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Pulls the profile from the listener and applies it to the views; the profile must not be
     * null because updateViews reads it without a check.
     */
    public void update(){
        profile = listener.getProfile();
        updateViews();
    }

    /**
     * Group changes need no reaction, since saveProfile reads the radio buttons' checked state
     * directly.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One handler serves the six setting switches, the hotspot checkbox and the wifi enable
        // radio button, told apart by view id.
        int id = buttonView.getId();
        switch (id) {
            case R.id.config_wifi_switch:
                // Enable radio buttons for wifi settings
                radioBtnDisableWifi.setEnabled(isChecked);
                radioBtnEnableWifi.setEnabled(isChecked);
                checkStartHotspot.setEnabled(isChecked);
                break;
            case R.id.config_check_start_hotspot:
                // Ensure that wifi is activated
                if (isChecked) {
                    // Hotspot needs wifi on, so checking it moves the wifi choice to enable.
                    radioBtnDisableWifi.setChecked(false);
                    radioBtnEnableWifi.setChecked(true);
                }
                break;
            case R.id.config_radio_wifi_enable:
                // Leaving the enable radio switches wifi off, so no hotspot can start
                if (!isChecked) {
                    // Together with the hotspot case this keeps hotspot checked only while wifi
                    // enable is chosen; picking disable unchecks the enable radio, which lands
                    // here and clears hotspot.
                    checkStartHotspot.setChecked(false);
                }
                break;
            case R.id.config_mobile_data_switch:
                radioBtnEnableMobileData.setEnabled(isChecked);
                radioBtnDisableMobileData.setEnabled(isChecked);
                break;
            case R.id.config_bluetooth_switch:
                radioBtnEnableBluetooth.setEnabled(isChecked);
                radioBtnDisableBluetooth.setEnabled(isChecked);
                break;
            case R.id.config_sound_switch:
                radioBtnSoundNormal.setEnabled(isChecked);
                radioBtnSoundSilent.setEnabled(isChecked);
                radioBtnSoundVibrate.setEnabled(isChecked);
                break;
            case R.id.config_start_app_switch:
                spinnerApp.setEnabled(isChecked);
                break;
            case R.id.config_screen_switch:
                seekBarBrightness.setEnabled(isChecked);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Registered only after the loader has set the initial selection, so loading cannot
        // overwrite the stored app's position.
        selectedAppPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // Clicks on the name field also reach this method but match no case.
        int id = v.getId();

        switch (id) {
            case R.id.config_color:
                // show color mixer
                ColorMixerDialog colorMixerDialog = new ColorMixerDialog(getActivity(), profile.getColor(),
                        new ColorMixer.OnColorChangedListener() {
                            @Override
                            public void onColorChange(int color) {
                                profile.setColor(color);
                                updateIconColor();
                            }
                        });
                colorMixerDialog.setTitle(getString(R.string.dialog_title_color_picker));
                colorMixerDialog.show();
                break;
            case R.id.config_check_polling:
                // CheckedTextView does not toggle itself on click; saveProfile later reads the
                // checked state set here.
                checkPolling.toggle();
                break;
            case R.id.config_btn_write_tag:
                // Clearing the flag keeps an erase choice whose dialog closed without a tag from
                // turning this write into an erase.
                eraseNfcTag = false;
                new NfcListeningDialog().show(getFragmentManager(), NfcListeningDialog.TAG);
                break;
        }
    }

    public void onTagDiscovered(Intent intent) {
        // Intents with any other action are ignored completely, and the listening dialog stays
        // open.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // tag was discovered
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                // A tag-discovered intent without its tag object is treated as impossible and
                // stops with an AssertionError.
                throw new AssertionError("Tag object null in intent " + intent);
            }
            boolean success;
            if (eraseNfcTag) {
                success = NfcHelper.eraseTag(getActivity().getApplicationContext(), tag);
                if (success) {
                    Toast.makeText(getActivity(), getString(R.string.toast_erased_nfc_tag), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_nfc_tag), Toast.LENGTH_LONG).show();
                }
                // Cleared after every erase attempt, successful or not, so the next tag is written
                // unless erase is chosen again.
                eraseNfcTag = false;
            } else {
                // Writing needs the profile's tag id, and a profile exists only after update
                // supplied one or a save created it.
                if (profile == null) {
                    throw new AssertionError("Can not link tag because profile is null");
                }
                // write on tag
                success = NfcHelper.writeTag(getActivity().getApplicationContext(), tag, profile.getTagId());
                if (success) {
                    Log.d(TAG, "Written on tag: " + profile.getTagId());
                    Toast.makeText(getActivity(), getString(R.string.toast_linked_nfc_tag), Toast.LENGTH_LONG).show();
                } else {
                    Log.e(TAG, "Can not write on tag");
                    Toast.makeText(getActivity(), getString(R.string.toast_error_nfc_tag), Toast.LENGTH_LONG).show();
                }
            }

            // dismiss listening dialog
            NfcListeningDialog nfcListeningDialog = (NfcListeningDialog) getFragmentManager().findFragmentByTag(NfcListeningDialog.TAG);
            if (nfcListeningDialog != null) {
                nfcListeningDialog.dismiss();
            } else {
                Log.e(TAG, "Can not dismiss NfcListeningDialog because it is null");
            }
        }
    }

    /**
     * Managed by activity.
     */
    public void onBackPressed() {
        // Offers save or discard when the activity forwards a back press; save does the same as
        // the menu's save action, and cancelling the dialog does neither, so the editor stays
        // open.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_save_profile))
                .setNegativeButton(getString(R.string.btn_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onProfileUnchanged();
                    }
                })
                .setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile();
                        listener.onProfileChanged(profile);
                    }
                })
                .create().show();
    }

    private void initGui(View v) {
        // add listener
        switchStartApp = (Switch) v.findViewById(R.id.config_start_app_switch);
        switchWifi = (Switch) v.findViewById(R.id.config_wifi_switch);
        switchMobileData = (Switch) v.findViewById(R.id.config_mobile_data_switch);
        switchBluetooth = (Switch) v.findViewById(R.id.config_bluetooth_switch);
        switchSound = (Switch) v.findViewById(R.id.config_sound_switch);
        switchScreen = (Switch) v.findViewById(R.id.config_screen_switch);

        // Checking any of these switches, also from updateViews, runs onCheckedChanged, which
        // enables the matching choices.
        switchStartApp.setOnCheckedChangeListener(this);
        switchWifi.setOnCheckedChangeListener(this);
        switchMobileData.setOnCheckedChangeListener(this);
        switchBluetooth.setOnCheckedChangeListener(this);
        switchSound.setOnCheckedChangeListener(this);
        switchScreen.setOnCheckedChangeListener(this);

        editTextName = (EditText) v.findViewById(R.id.config_name);
        editTextName.setOnClickListener(this);

        imgViewColor = (ImageView) v.findViewById(R.id.config_color);
        imgViewColor.setOnClickListener(this);

        spinnerApp = (Spinner) v.findViewById(R.id.config_spinner_app);
        // Stays disabled until the start-app switch is turned on.
        spinnerApp.setEnabled(false);

        checkPolling = (CheckedTextView) v.findViewById(R.id.config_check_polling);
        checkPolling.setOnClickListener(this);

        checkStartHotspot = (CheckBox) v.findViewById(R.id.config_check_start_hotspot);
        checkStartHotspot.setOnCheckedChangeListener(this);

        btnLinkNfc = (Button) v.findViewById(R.id.config_btn_write_tag);
        btnLinkNfc.setOnClickListener(this);

        radioGrpWifi = (RadioGroup) v.findViewById(R.id.config_radiogrp_wifi);
        radioGrpWifi.setOnCheckedChangeListener(this);
        radioGrpBluetooth = (RadioGroup) v.findViewById(R.id.config_radiogrp_bluetooth);
        radioGrpBluetooth.setOnCheckedChangeListener(this);
        radioGrpSound = (RadioGroup) v.findViewById(R.id.config_radiogrp_sound);
        radioGrpSound.setOnCheckedChangeListener(this);
        radioGrpMobileData = (RadioGroup) v.findViewById(R.id.config_radiogrp_mobile_data);
        radioGrpMobileData.setOnCheckedChangeListener(this);
        radioBtnEnableWifi = (RadioButton) v.findViewById(R.id.config_radio_wifi_enable);
        radioBtnEnableWifi.setOnCheckedChangeListener(this);
        radioBtnDisableWifi = (RadioButton) v.findViewById(R.id.config_radio_wifi_disable);
        radioBtnEnableMobileData = (RadioButton) v.findViewById(R.id.config_radio_mobile_data_enable);
        radioBtnDisableMobileData = (RadioButton) v.findViewById(R.id.config_radio_mobile_data_disable);
        radioBtnEnableBluetooth = (RadioButton) v.findViewById(R.id.config_radio_bluetooth_enable);
        radioBtnDisableBluetooth = (RadioButton) v.findViewById(R.id.config_radio_bluetooth_disable);
        radioBtnSoundNormal = (RadioButton) v.findViewById(R.id.config_radio_sound_normal);
        radioBtnSoundSilent = (RadioButton) v.findViewById(R.id.config_radio_sound_silent);
        radioBtnSoundVibrate = (RadioButton) v.findViewById(R.id.config_radio_sound_vibrate);
        progressBarApps = (ProgressBar) v.findViewById(R.id.config_progress_bar_apps);
        seekBarBrightness = (SeekBar) v.findViewById(R.id.config_seekbar_brightness);
        // Progress 0 to 255 is stored as the brightness value unchanged; -1 marks a profile that
        // leaves brightness alone.
        seekBarBrightness.setMax(255);
        // Enabled only through the screen switch in onCheckedChanged.
        seekBarBrightness.setEnabled(false);
    }

    /**
     * Updates all views with the values of the profile.
     */
    private void updateViews() {
        // init gui elements
        if (profile.getName() != null) {
            // A name marks a profile that already exists in the database, since saveProfile always
            // gives one before storing.
            isEdit = true;
            editTextName.setText(profile.getName());
        } else {
            isEdit = false;
        }

        updateIconColor();

        // The spinner is filled by the task's onPostExecute, not here.
        getAppsTask = new GetAppsTask();
        getAppsTask.execute();

        // Views are only ever checked here, never unchecked, so unset flags leave the layout's
        // initial state.
        if (profile.isPollingEnabled()) {
            checkPolling.setChecked(true);
        }

        TagProfile.SettingState current;

        current = profile.getWifi();
        if (current != TagProfile.SettingState.DO_NOT_CHANGE) {
            // Checking the switch runs onCheckedChanged, which enables the wifi radio buttons and
            // the hotspot box.
            switchWifi.setChecked(true);
            if (current == TagProfile.SettingState.ENABLED) {
                radioBtnEnableWifi.setChecked(true);
            } else {
                radioBtnDisableWifi.setChecked(true);
            }
            // check hotspot
            if (profile.isStartHotspot()) {
                checkStartHotspot.setChecked(true);
            } else {
                checkStartHotspot.setChecked(false);
            }
        }

        // Below Lollipop (API 21) the stored mobile data choice is shown; otherwise the switch is
        // disabled, its radios are hidden and an info text appears, while the switch stays
        // unchecked unless the layout checks it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // mobile data is only possible on older devices
            current = profile.getMobileData();
            if (current != TagProfile.SettingState.DO_NOT_CHANGE) {
                switchMobileData.setChecked(true);
                if (current == TagProfile.SettingState.ENABLED) {
                    radioBtnEnableMobileData.setChecked(true);
                } else {
                    radioBtnDisableMobileData.setChecked(true);
                }
            }
        } else {
            switchMobileData.setEnabled(false);
            radioBtnEnableMobileData.setVisibility(View.GONE);
            radioBtnDisableMobileData.setVisibility(View.GONE);
            // This text view is not bound in initGui, so it is looked up through getView, which
            // requires the view to exist.
            TextView tv = (TextView) getView().findViewById(R.id.config_info_mobile_data_na);
            tv.setVisibility(View.VISIBLE);
        }

        current = profile.getBluetooth();
        if (current != TagProfile.SettingState.DO_NOT_CHANGE) {
            switchBluetooth.setChecked(true);
            if (current == TagProfile.SettingState.ENABLED) {
                radioBtnEnableBluetooth.setChecked(true);
            } else {
                radioBtnDisableBluetooth.setChecked(true);
            }
        }

        // Any sound profile other than DO_NOT_CHANGE, SILENT or VIBRATE is shown as normal.
        TagProfile.SoundProfile soundProfile = profile.getSoundProfile();
        if (soundProfile != TagProfile.SoundProfile.DO_NOT_CHANGE) {
            switchSound.setChecked(true);
            if (soundProfile == TagProfile.SoundProfile.SILENT) {
                radioBtnSoundSilent.setChecked(true);
            } else if (soundProfile == TagProfile.SoundProfile.VIBRATE) {
                radioBtnSoundVibrate.setChecked(true);
            } else {
                radioBtnSoundNormal.setChecked(true);
            }
        }

        int screenBrightness = profile.getScreenBrightness();
        // Any value of -1 or below leaves the screen settings off; 128, for example, checks the
        // switch and puts the bar at its middle.
        if (screenBrightness > -1) {
            switchScreen.setChecked(true);
            seekBarBrightness.setProgress(screenBrightness);
        }
    }

    /**
     * Colors image icon.
     */
    private void updateIconColor() {
        // MULTIPLY tints the icon with the profile color.
        imgViewColor.setColorFilter(profile.getColor(), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Validates inputs, saves profile in database (overwrites if available).
     * Sets profile object with current data.
     */
    private void saveProfile() {
        // The profile is null only when update never supplied one; a new profile gets the current
        // time and the green resource color as its initial values.
        if (profile == null) {
            // is new profile because object not set
            profile = new TagProfile(System.currentTimeMillis(), getResources().getColor(R.color.green));
        }

        // An empty name is replaced by Timestamp.toString of the current time, in the form
        // yyyy-mm-dd hh:mm:ss.fffffffff, so a saved profile always has a name.
        if (editTextName.getText().toString().isEmpty()) {
            // use unique timestamp as name
            profile.setName(new Timestamp(System.currentTimeMillis()).toString());
        } else {
            profile.setName(editTextName.getText().toString());
        }

        profile.setPollingEnabled(checkPolling.isChecked());

        // Reads the loaded app list at selectedAppPosition; the start-app switch is enabled by the
        // loader's onPostExecute once that list is ready.
        if (switchStartApp.isChecked()) {
            // get selected app
            profile.setAppToStart(apps.get(selectedAppPosition).packageName);
        } else {
            profile.setAppToStart(null);
        }

        // Each setting follows one pattern: an unchecked switch stores DO_NOT_CHANGE, a checked
        // one stores DISABLED only if disable is chosen, and otherwise ENABLED, even when no radio
        // button is checked.
        if (switchWifi.isChecked()) {
            if (radioBtnDisableWifi.isChecked()) {
                profile.setWifi(TagProfile.SettingState.DISABLED);
            } else {
                profile.setWifi(TagProfile.SettingState.ENABLED);
            }
            // The hotspot flag is written only while the wifi switch is on; otherwise the profile
            // keeps its previous value.
            if (checkStartHotspot.isChecked()) {
                profile.setStartHotspot(true);
            } else {
                profile.setStartHotspot(false);
            }
        } else {
            profile.setWifi(TagProfile.SettingState.DO_NOT_CHANGE);
        }

        if (switchMobileData.isChecked()) {
            if (radioBtnDisableMobileData.isChecked()) {
                profile.setMobileData(TagProfile.SettingState.DISABLED);
            } else {
                profile.setMobileData(TagProfile.SettingState.ENABLED);
            }
        } else {
            profile.setMobileData(TagProfile.SettingState.DO_NOT_CHANGE);
        }

        if (switchBluetooth.isChecked()) {
            if (radioBtnDisableBluetooth.isChecked()) {
                profile.setBluetooth(TagProfile.SettingState.DISABLED);
            } else {
                profile.setBluetooth(TagProfile.SettingState.ENABLED);
            }
        } else {
            profile.setBluetooth(TagProfile.SettingState.DO_NOT_CHANGE);
        }

        if (switchSound.isChecked()) {
            // Without a checked radio button the else branch stores SILENT.
            if (radioBtnSoundNormal.isChecked()) {
                profile.setSoundProfile(TagProfile.SoundProfile.NORMAL);
            } else if (radioBtnSoundVibrate.isChecked()) {
                profile.setSoundProfile(TagProfile.SoundProfile.VIBRATE);
            } else {
                profile.setSoundProfile(TagProfile.SoundProfile.SILENT);
            }
        } else {
            profile.setSoundProfile(TagProfile.SoundProfile.DO_NOT_CHANGE);
        }

        if (switchScreen.isChecked()) {
            // Stores 0 to 255, the bar's range set in initGui.
            profile.setScreenBrightness(seekBarBrightness.getProgress());
        } else {
            // DO_NOT_CHANGE (-1) matches the check in updateViews.
            profile.setScreenBrightness(TagProfile.DO_NOT_CHANGE);
        }

        // save in database
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
        // isEdit comes from updateViews, so a profile that had a name when loaded is updated, and
        // any other is inserted.
        if (isEdit) {
            databaseHelper.updateTagProfile(profile);
        } else {
            databaseHelper.storeTagProfile(profile);
        }
    }

    /**
     * Deletes profile in database.
     */
    private void deleteProfile() {
        // Cancel only closes the dialog; deletion happens solely on the positive button.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_delete_profile))
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss dialog
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
                        // Deletes by tag id and then reports through onProfileChanged, the same
                        // callback that saving uses.
                        databaseHelper.deleteTagProfile(profile.getTagId());
                        listener.onProfileChanged(profile);
                    }
                })
                .create().show();
    }

    /**
     * Get all names with icons of user applications and add to list.
     * If the profile names an app, select current application in chooser. Warning: Does not set in gui, only cares about adapter.
     */
    private void getAllApplications() {

        // init list for app select spinner
        apps = new ArrayList<>(128);
        // Read on the loader's background thread; null means no app has to be preselected.
        String appToStart = profile.getAppToStart();

        Activity activity = getActivity();
        // null once the fragment is detached; the cancelled task's result is not used then
        if (activity == null) return;
        PackageManager pm = activity.getPackageManager();

        // GET_META_DATA asks for each application's meta-data along with its basic info.
        List<ApplicationInfo> appInfos =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : appInfos) {
            // Packages whose names start with either prefix are left out of the chooser.
            if (!appInfo.packageName.startsWith("com.android") &&
                    !appInfo.packageName.startsWith("com.qualcomm")) {

                // Loading label and icon for every package is the slow step that is the reason
                // this runs in the background.
                App app = new App(appInfo.packageName, appInfo.loadLabel(pm).toString(), appInfo.loadIcon(pm));
                apps.add(app);

                // The position counts only kept apps: if the stored package is the third kept one,
                // the index becomes 2. If it is not found, the earlier value stays.
                if (appToStart != null)
                    if (appInfo.packageName.equals(appToStart)) {
                        Log.d(TAG, "Found app to start: " + appToStart);
                        selectedAppPosition = apps.size() - 1;
                    }
            }
        }
    }

    /**
     * Runs getAllApplications off the UI thread; onPostExecute then updates the widgets on the UI
     * thread.
     */
    private class GetAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getAllApplications();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Shows the spinner with the loaded apps and moves it to the preselected position
            // before the start-app switch becomes usable.
            spinnerApp.setVisibility(View.VISIBLE);
            spinnerApp.setAdapter(new AppSpinnerItemAdapter(getActivity(), apps));
            spinnerApp.setSelection(selectedAppPosition);

            switchStartApp.setEnabled(true);
            if (profile.getAppToStart() != null) {
                // Checking the switch runs onCheckedChanged, which enables the spinner.
                switchStartApp.setChecked(true);
            }

            progressBarApps.setVisibility(View.GONE);

            // listen for selections only after the initial selection is set
            spinnerApp.setOnItemSelectedListener(ProfileConfigFragment.this);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Listener {
        /**
         * Called with the profile after it was saved, and also after it was deleted.
         */
        void onProfileChanged(TagProfile profile);
        /**
         * Called when the user discards the edits from the menu or the back dialog.
         */
        void onProfileUnchanged();
        /**
         * Source of the profile that update applies to the views.
         */
        TagProfile getProfile();
    }
}
