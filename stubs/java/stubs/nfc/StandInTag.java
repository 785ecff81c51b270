/*
 * Stand-in for a physical NFC tag, which is a device. It plays both the tag and Android's tag
 * service: NfcHelper's Ndef and NdefFormatable calls (connect, read, write, format, close) act on an
 * NDEF message held in memory. A tag taken out of reach refuses to connect.
 */
package stubs.nfc;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class StandInTag extends INfcTag.Default {
    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;

    private final byte[] uid = {4, 17, 42, 7};
    private boolean formatted;
    private volatile boolean inReach = true;
    private NdefMessage message;
    private volatile int connects;

    /** A tag that is NDEF formatted, or one that offers only NdefFormatable. */
    public StandInTag(boolean formatted) {
        this.formatted = formatted;
    }

    /** The tag as Android discovers it now: NDEF once formatted, else NdefFormatable. */
    public Tag tag() {
        if (!formatted) {
            return new Tag(uid, new int[] {TagTechnology.NDEF_FORMATABLE}, new Bundle[] {null}, 1, 1, this);
        }
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return new Tag(uid, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 1, this);
    }

    /**
     * The intent that Android's NFC service hands over for this tag: for NDEF it carries the message,
     * and the MIME type of its first record.
     */
    public Intent discovered(String action) {
        Intent intent = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag()).putExtra(NfcAdapter.EXTRA_ID, uid);
        if (message != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
            intent.setType(message.getRecords()[0].toMimeType());
        }
        return intent;
    }

    public void setInReach(boolean inReach) {
        this.inReach = inReach;
    }

    public boolean isFormatted() {
        return formatted;
    }

    public NdefMessage message() {
        return message;
    }

    /** How often a reader has connected to the tag so far. */
    public int connects() {
        return connects;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        connects++;
        return inReach ? SUCCESS : ERROR_IO;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return inReach;
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return inReach && formatted;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return inReach ? message : null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        if (!inReach || !formatted) {
            return ERROR_IO;
        }
        message = msg;
        return SUCCESS;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return true;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        if (!inReach) {
            return ERROR_IO;
        }
        formatted = true;
        message = null;
        return SUCCESS;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
