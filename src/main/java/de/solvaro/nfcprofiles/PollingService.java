package de.solvaro.nfcprofiles;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.solvaro.nfcprofiles.controller.SettingsSwitch;
import de.solvaro.nfcprofiles.model.TagProfile;
import de.solvaro.nfcprofiles.nfc.NfcHelper;

/** Service for polling a NFC tag */
public class PollingService extends Service {
    private static final String TAG = "Polling Service";
    private static final int ONGOING_NOTIFICATION_ID = 654813;
    /**
     * A removed tag is noticed up to 3 s after removal, plus the time of one poll.
     */
    private static final int POLLING_SLEEP_PERIOD_MS = 3000;
    /**
     * After the screen turns on, the tag must be discovered again within 2 s or it counts as lost.
     */
    private static final int REDISCOVERY_TIME_OUT_MS = 2000;
    private static final boolean DEBUG = true;

    /**
     * Static so other components can ask through isAlive() without binding. It is set in
     * onStartCommand and cleared in onDestroy.
     */
    private static boolean isAlive = false;

    private TagProfile profile;

    // settings that were active before the profile of the polled tag was applied
    private TagProfile defaultProfile;
    private Thread pollingThread;
    private Thread rediscoveryTimeOutThread;
    private Tag tag;
    private long tagId;
    private boolean screenOn = true;
    /**
     * True from screen-on until the next polling intent is handled. It makes onStartCommand
     * compare the tag instead of starting over.
     */
    private boolean rediscovery = false;

    public PollingService() {
        this.tagId = -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed hands over a null intent.
        if (intent != null && Global.INTENT_ACTION_POLLING.equals(intent.getAction())) {

            this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (this.tag == null) {
                Log.e(TAG, "Can not start polling, tag is null");

                // Returns without going foreground or starting polling.
                return super.onStartCommand(intent, flags, startId);
            }

            String json = intent.getStringExtra(Global.INTENT_EXTRA_TAG_JSON);
            profile = Global.gson.fromJson(json, TagProfile.class);

            if (rediscovery) {
                // this is a tag rediscovery and polling is running
                handleTagRediscovery();
            } else {
                // the service must be started to polling a tag. Set static flag as soon as possible
                // for fast responses on is alive
                isAlive = true;

                // save tag id for rediscovery identification.
                tagId = intent.getLongExtra(Global.INTENT_EXTRA_TAG_ID, -1);
                // Foreground mode keeps the service running with a visible notification while it
                // holds changed settings.
                startForeground(ONGOING_NOTIFICATION_ID, getNotification());
                registerScreenEvents();

                // Must run before startPolling, because it captures defaultProfile, which
                // restoreDefaultSettings later needs.
                applyProfileSettings();
                startPolling();
            }

            return START_STICKY;

        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (pollingThread != null && !pollingThread.isInterrupted()) {
            pollingThread.interrupt();
        }

        try {
            // Catches IllegalArgumentException because stop() may already have unregistered the
            // receiver.
            unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException e){}

        isAlive = false;

        if (DEBUG) Log.d(TAG, "onDestroy called");

        super.onDestroy();
    }

    /** Returns true if the service is alive even if it is not running in the foreground mode */
    public static boolean isAlive() {
        return isAlive;
    }

    /** Register receivers for screen on/off events */
    private void registerScreenEvents() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenStateFilter);
    }

    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (DEBUG) Log.d(TAG, "Screen on");
                // The next polling intent is then checked against tagId, and the tag is lost if
                // none arrives before the timeout.
                rediscovery = true;
                screenOn = true;
                startRediscoveryTimeOut();
            } if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // stop polling if screen is off to allow the device to sleep
                if (DEBUG) Log.d(TAG, "Screen off");
                screenOn = false;
                // Cuts the current sleep short. With screenOn false, a failed poll ends the loop
                // without calling tagLost.
                pollingThread.interrupt();
            }
        }
    };

    private void startPolling() {
        // tagId is refreshed from the tag itself. An unreadable id is NfcHelper.UNDEFINED, as
        // handleTagRediscovery expects.
        tagId = NfcHelper.readTag(tag);

        if (DEBUG) Log.d(TAG, "Started polling for " + tagId);

        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends on the first failed poll. An interrupt only shortens the sleep; it
                // does not end the loop.
                boolean connected = NfcHelper.pollTag(tag);

                while (connected) {
                    connected = NfcHelper.pollTag(tag);
                    if (screenOn && !connected) {
                        // only call tagLost if screen is on
                        tag = null; // invalidate the tag to prevent polling it in the meanwhile
                        tagLost();
                    }

                    try {
                        // sleep some time to save power
                        Thread.sleep(POLLING_SLEEP_PERIOD_MS);
                    } catch (InterruptedException e) {
                        // thread was interrupted while sleeping, e.g. because the screen was turned off
                        if (DEBUG) Log.d(TAG, "Polling interrupted");
                    }
                }
            }
        });

        pollingThread.start();
    }

    /** Called if the screen turned on again and the tag was discovered again */
    private void handleTagRediscovery() {
        // This thread is set here because rediscovery is only raised by the screen-on handler,
        // which also creates it. The interrupt cancels the timeout.
        rediscoveryTimeOutThread.interrupt();

        long id = NfcHelper.readTag(tag);

        // Same tag: the applied settings stay and polling resumes.
        if (id == tagId) {
            if (DEBUG) Log.d(TAG, "Tag rediscovered");
            startPolling();
        } else if (id == NfcHelper.UNDEFINED) {
            // the tag id could not be read
            Log.e(TAG, "Rediscovered tag has invalid id: " + id);
            tagLost();
        } else {
            if (DEBUG) Log.d(TAG, "New tag discovered during rediscovery. Reverting settings.");
            // a new tag was discovered
            restoreDefaultSettings();
            // if the profile of the new tag uses polling start it
            if (profile.isPollingEnabled()) {
                if (DEBUG) Log.d(TAG, "The new tag uses polling too.");
                tagId = id;
                applyProfileSettings();
                startPolling();
            } else {
                // The new tag's settings are applied and the service stops, so the defaults are
                // not restored afterwards.
                SettingsSwitch.applySettings(getApplicationContext(), profile);
                stop();
            }
        }

        // Cleared on every branch, so the next polling intent starts fresh.
        rediscovery = false;
    }

    /** Starts a timeout after screen is turned on and the device has to rediscover its tag.
     After the timeout the tag is considered lost */
    private void startRediscoveryTimeOut() {
        rediscoveryTimeOutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REDISCOVERY_TIME_OUT_MS);
                    if (DEBUG) Log.d(TAG, "Rediscovery time out!");
                    // Runs on the timeout thread, not the main thread.
                    tagLost();
                } catch (InterruptedException e) {
                    if (DEBUG) Log.d(TAG, "Time-Out-Thread interrupted");
                }
            }
        });

        rediscoveryTimeOutThread.start();
    }

    /** Called if a tag was lost */
    private void tagLost() {
        Log.d(TAG, "tagLost called");
        restoreDefaultSettings();
        stop();
    }

    /** Stops the service */
    private void stop() {
        try {
            // onDestroy unregisters again, so both places tolerate an unregistered receiver.
            unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException e){}

        stopForeground(true);
        stopSelf();
    }

    /** Applies the tag profiles settings to the system */
    private void applyProfileSettings() {
        Log.d(TAG, "Applying profile settings: " + profile.getName());
        // Snapshots the current system settings before the profile changes them.
        defaultProfile = SettingsSwitch.getDefaultSettings(getApplicationContext());
        SettingsSwitch.applySettings(getApplicationContext(), profile);
    }

    /** Restores the settings of the system saved in the default profile */
    private void restoreDefaultSettings() {
        Log.d(TAG, "Restoring default settings");
        SettingsSwitch.applySettings(getApplicationContext(), defaultProfile);
    }

    /** Generates notification for the foreground mode */
    private Notification getNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setOngoing(true); // this mode disallows the user to delete notification

        b.setContentTitle(getString(R.string.notif_polling_tag_title))
                .setContentText(getString(R.string.notif_polling_tag_text) + ": " + profile.getName())
                .setSmallIcon(R.drawable.nfc);

        return b.build();
    }
}
