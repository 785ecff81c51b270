package de.solvaro.nfcprofiles.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static helpers for NFC tags. A tag holds its id as the 8-byte payload of one MIME record of type
 * MIME_TYPE, and every read and write method here uses that layout.
 */
public class NfcHelper {

    private static final String TAG = "NfcHelper";

    public static final String MIME_TYPE = "application/de.solvaro.nfcprofiles";
    /**
     * Returned by the read methods on any failure, so a tag written with id -1 reads the same as a
     * failed read.
     */
    public static final int UNDEFINED = -1;

    /**
     * Foreground dispatch treats the classes in one inner array as all required, and separate
     * inner arrays as alternatives. A tag matches here only if it offers every class listed.
     */
    private static final String[][] TECH_LIST = new String[][] {
                new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    Ndef.class.getName()
                }
        };

    /**
     * Writes the given tag id to the associated nfc tag. This methods blocks until the operation is finished.
     *
     * @param context the context
     * @param nfcTag tag to write
     * @param tagId tag id
     * @return true if writing was successful, false otherwise
     */
    public static boolean writeTag(Context context, Tag nfcTag, long tagId) {
        if(context == null) throw new IllegalArgumentException("Passed context object must not be null");
        if(nfcTag == null) throw new IllegalArgumentException("Passed tag object must not be null");

        boolean success = false;
        // Long.SIZE / Byte.SIZE = 64 / 8 = 8 bytes, big-endian by ByteBuffer default; id 258
        // becomes 00 00 00 00 00 00 01 02.
        byte[] payload = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(tagId).array();
        NdefRecord record = NdefRecord.createMime(MIME_TYPE, payload);
        NdefMessage message = new NdefMessage(record);
        Ndef ndef = Ndef.get(nfcTag);
        // null for a tag that is not NDEF formatted
        if (ndef == null) return false;

        try {
            ndef.connect();
            ndef.writeNdefMessage(message);
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Reads the given tag and returns the tag id. This methods blocks until the operation is finished.
     *
     * @param context the context
     * @param intent intent of tag discovered
     * @return the tag id if read successful or {@link #UNDEFINED} if not able to read
     */
    public static long readTag(Context context, Intent intent) {
        if(context == null) throw new IllegalArgumentException("Passed context object must not be null");
        if (intent == null) throw new IllegalArgumentException("Passed intent object must not be null");

        long tagId = UNDEFINED;

        // Only NDEF_DISCOVERED intents are read; any other action returns UNDEFINED without
        // looking at the extras.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            try {
                Parcelable[] emsg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // Only the first message and its first record count. A missing extra, an empty
                // array or a payload under 8 bytes throws and is caught below, giving UNDEFINED;
                // bytes past the eighth are ignored.
                NdefMessage msg = (NdefMessage) emsg[0];

                if (msg != null) {
                    ByteBuffer buffer = ByteBuffer.wrap(msg.getRecords()[0].getPayload());
                    tagId = buffer.getLong();
                }
            } catch (Exception e) {
                Log.e(TAG, "Can not read tag id", e);
            }
        }

        return tagId;
    }

    /**
     * Reads the given tag and returns the tag id. This methods blocks until the operation is finished.
     *
     * @param nfcTag tag to read
     * @return the tag id if read successful or {@link #UNDEFINED} if not able to read
     */
    public static long readTag(Tag nfcTag) {
        if(nfcTag == null) throw new IllegalArgumentException("Passed tag object is null");

        long tagId = UNDEFINED;

        Ndef ndef = Ndef.get(nfcTag);
        if (ndef == null) return tagId;
        try {
            ndef.connect();
            // Can be null for a tag holding no NDEF message; the resulting exception is caught
            // below and yields UNDEFINED.
            NdefMessage msg = ndef.getNdefMessage();

            ByteBuffer buffer = ByteBuffer.wrap(msg.getRecords()[0].getPayload());
            tagId = buffer.getLong();

        } catch (IOException e) {
            // read error

        } catch (Exception e) {
            // other error

        } finally {
            try {
                ndef.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return tagId;
    }

    /**
     * Just connects to the tag. This methods blocks until the operation is finished.
     *
     * @param nfcTag tag to poll
     * @return true if connection was successful, false otherwise
     */
    public static boolean pollTag(Tag nfcTag) {
        if(nfcTag == null) {
            Log.e(TAG, "Can not poll tag object which is null");
            return false;
        }

        Ndef ndef = Ndef.get(nfcTag);
        if (ndef == null) return false;

        try {
            ndef.connect();
            // The finally block still closes the connection before true reaches the caller, so
            // polling does not leave the tag connected.
            return true;

        } catch (IOException ignored) {
            // connection failed

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Tag disconnected");
        return false;
    }

    /**
     * Erases the given tag. This methods blocks until the operation is finished.
     *
     * @param context the context
     * @param nfcTag tag to erase
     * @return true if formatting was successful, false otherwise
     */
    public static boolean eraseTag(Context context, Tag nfcTag) {
        if(context == null) throw new IllegalArgumentException("Passed context object must not be null");
        if(nfcTag == null) throw new IllegalArgumentException("Passed tag object must not be null");

        // Left unassigned here; every branch below must set it before the return.
        boolean success;
        NdefFormatable formatable = NdefFormatable.get(nfcTag);

        // NdefFormatable is offered for tags not yet NDEF-formatted; tags that already hold NDEF
        // data take the else branch.
        if(formatable != null) {
            try {
                formatable.connect();
                formatable.format(null);
                success = true;

            } catch (IOException e) {
                e.printStackTrace();
                success = false;

            } catch (FormatException e) {
                e.printStackTrace();
                success = false;

            } finally {
                try {
                    formatable.close();
                } catch (IOException ignored) {
                }
            }

        } else {
            Log.w(TAG, "NdefFormatable is null");
            // Overwrites the content with one TNF_EMPTY record with empty type, id and payload.
            // Reading such a tag afterwards finds a 0-byte payload, so readTag returns UNDEFINED.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_EMPTY, new byte[0], new byte[0], new byte[0]);
            NdefMessage message = new NdefMessage(record);
            Ndef ndef = Ndef.get(nfcTag);
            if (ndef == null) return false;

            try {
                ndef.connect();
                ndef.writeNdefMessage(message);
                success = true;

            } catch (IOException e) {
                e.printStackTrace();
                success = false;

            } catch (FormatException e) {
                e.printStackTrace();
                success = false;

            } finally {
                try {
                    ndef.close();
                } catch (IOException ignored) {
                }
            }
        }

        return success;
    }

    /**
     * Starts listening for nfc tags. Tags will be delivered in {@link Activity#onNewIntent(Intent)}.
     * It is recommended to call this method inside {@link Activity#onResume()}.
     *
     * @param context the context
     * @param listeningActivity the activity which should get the tag intents
     * @return true if successful, false otherwise
     */
    public static boolean startListeningForTags(Context context, Activity listeningActivity) {
        if(context == null) throw new IllegalArgumentException("Passed context object must not be null");
        if(listeningActivity == null) throw new IllegalArgumentException("Passed activity object must not be null");

        boolean success = false;
        // SINGLE_TOP lets a running instance of the activity receive tags through onNewIntent
        // instead of being started again.
        Intent i = new Intent(context, listeningActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Null on devices without NFC; then nothing is registered and false is returned.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(listeningActivity, pendingIntent, new IntentFilter[]{filter}, TECH_LIST);
            Log.d(TAG, "Started listening for tags - " + listeningActivity);
            success = true;
        }
        return success;
    }

    /**
     * Stops listening for nfc tags. It is recommended to call this method inside {@link Activity#onPause()}.
     *
     * @param context the context
     * @param listeningActivity activity which should stop getting the tag intents
     * @return true if successful, false otherwise
     */
    public static boolean stopListeningForTags(Context context, Activity listeningActivity) {
        boolean success = false;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(listeningActivity);
            Log.d(TAG, "Stopped listening for tags - " + listeningActivity);
            success = true;
        }
        return success;
    }

    /**
     * Returns true if NFC is enabled on this device.
     *
     * @param context the context
     *
     * @return true if enabled, false if disabled or not supported
     */
    public static boolean isNfcEnabled(Context context) {
        boolean enabled = false;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if(nfcAdapter != null) {
            // An adapter may exist while NFC is switched off, so its presence alone is not enough.
            enabled = nfcAdapter.isEnabled();
        }
        return enabled;
    }
}
