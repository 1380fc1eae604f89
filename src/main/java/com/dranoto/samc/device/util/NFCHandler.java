package com.dranoto.samc.device.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import org.ndeftools.Message;
import org.ndeftools.MimeRecord;
import org.ndeftools.Record;

import java.nio.charset.StandardCharsets;

/**
 * Foreground-dispatch settings for NFC and the reader of the camera's Wi-Fi tag. The tag holds an
 * NDEF MIME record whose data carries the SSID length byte at offset 8 and the SSID right after
 * it, then the password length byte at 12 + SSID length and the password right after that, both
 * in US-ASCII.
 */
public class NFCHandler {
    private static final String TAG = NFCHandler.class.getName();

    /**
     * Offset of the SSID length byte in the record data.
     */
    private static final int SSID_LENGTH_OFFSET = 8;

    /**
     * Bytes between the end of the SSID and the password length byte.
     */
    private static final int PASSWORD_LENGTH_GAP = 3;

    /**
     * SINGLE_TOP delivers the tag intent to the running activity through onNewIntent instead of
     * starting a new copy of it. The intent is filled in by the NFC service, so it must be mutable.
     */
    public static PendingIntent getPendingIntent(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability; on earlier versions flags
        // stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, flags);
    }

    /**
     * Null filters the activity receive every discovered tag while it is in the foreground.
     */
    public static IntentFilter[] getIntentFilterArray() {
        return null;
    }

    /**
     * Null: no tech list restricts the dispatch.
     */
    public static String[][] getTechListArray() {
        return null;
    }

    /**
     * Reads the Wi-Fi settings of the first usable MIME record of a discovered tag.
     *
     * @return SSID as first and password as second, or null when the intent carries no usable
     * record
     * @throws FormatException when a message cannot be parsed
     */
    public static Pair<String, String> parseIntent(Intent intent) throws FormatException {
        String action = intent.getAction();
        // Tag, tech and NDEF dispatches are all accepted, since the null filters let any of them
        // arrive.
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return null;
        }

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null) {
            return null;
        }

        for (Parcelable rawMsg : rawMsgs) {
            // Parsing the message can throw FormatException, which ends the search over all
            // remaining messages.
            Message msg = new Message((NdefMessage) rawMsg);
            for (Record record : msg) {
                if (record instanceof MimeRecord) {
                    Pair<String, String> settings = parseWifiSettings(((MimeRecord) record).getData());
                    // A record that fails the length checks is skipped, and the next MIME record
                    // is tried.
                    if (settings != null) {
                        return settings;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A record too short to hold a length byte, or whose declared length runs past the end of the
     * data, gives null. Lengths are read unsigned (0 to 255).
     */
    private static Pair<String, String> parseWifiSettings(byte[] data) {
        int prefix = SSID_LENGTH_OFFSET;
        if (data == null || data.length <= prefix) {
            return null;
        }
        // Masked so the byte reads unsigned: 0x80 gives 128, not -128.
        int ssidLength = data[prefix] & 0xFF;
        // Compares against the bytes left after the length byte, so a length of exactly the
        // remainder is accepted. Example: 20 bytes and length 11 leave 20 - 9 = 11 bytes, just
        // enough.
        if (data.length - (prefix + 1) < ssidLength) {
            return null;
        }
        String ssid = new String(data, prefix + 1, ssidLength, StandardCharsets.US_ASCII);

        // Example: a 5-byte SSID puts the password length byte at 8 + 1 + 5 + 3 = 17, which is 12
        // + 5.
        prefix += 1 + ssidLength + PASSWORD_LENGTH_GAP;
        if (data.length <= prefix) {
            return null;
        }
        int passwordLength = data[prefix] & 0xFF;
        if (data.length - (prefix + 1) < passwordLength) {
            return null;
        }
        String password = new String(data, prefix + 1, passwordLength, StandardCharsets.US_ASCII);

        // Only the SSID is logged, not the password.
        Log.i(TAG, String.format("::parseWifiSettings: ssid=%s", ssid));
        return new Pair<String, String>(ssid, password);
    }
}
