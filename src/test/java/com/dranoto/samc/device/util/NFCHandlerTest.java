/*
 * Checks NFCHandler.parseIntent on intents built here. payload writes a record body in the layout
 * the class comment gives, mime types it for Wi-Fi Simple Config, and tag wraps the records in one
 * NDEF message under a chosen action. The test then covers the first usable record winning, an
 * SSID longer than 127 characters, records cut short at each length field, and intents that carry
 * no tag.
 */
package com.dranoto.samc.device.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The camera tag's payload: SSID length at offset 8, password length at 12 + SSID length, unsigned, US-ASCII. */
@RunWith(RobolectricTestRunner.class)
public class NFCHandlerTest {

    private static final String MIME = "application/vnd.wfa.wsc";

    /**
     * Writes eight zero bytes, an SSID length byte, the SSID, three zero bytes, a password length
     * byte and the password. For "CAM"/"secret" that is 22 bytes, with SSID length at 8 and
     * password length at 15 = 12 + 3.
     */
    private static byte[] payload(String ssid, String password) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8], 0, 8);
        // write(int) keeps the low eight bits, so 200 is stored as 0xC8, which is negative if read
        // as a signed byte.
        out.write(ssid.length());
        out.write(ssid.getBytes(StandardCharsets.US_ASCII), 0, ssid.length());
        out.write(new byte[3], 0, 3);
        out.write(password.length());
        out.write(password.getBytes(StandardCharsets.US_ASCII), 0, password.length());
        return out.toByteArray();
    }

    private static Intent tag(String action, NdefRecord... records) {
        Intent intent = new Intent(action);
        // Puts one message under EXTRA_NDEF_MESSAGES; the intent's action decides whether it
        // counts as a tag.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return intent;
    }

    private static NdefRecord mime(byte[] data) {
        return NdefRecord.createMime(MIME, data);
    }

    @Test
    public void readsTheWifiSettingsOfTheFirstUsableMimeRecord() throws Exception {
        Pair<String, String> settings = NFCHandler.parseIntent(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, mime(payload("DIRECT-Cam", "pw"))));
        assertEquals("DIRECT-Cam", settings.first);
        assertEquals("pw", settings.second);

        // lengths are unsigned: a 200-character SSID
        char[] longName = new char[200];
        Arrays.fill(longName, 'S');
        settings = NFCHandler.parseIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, mime(payload(new String(longName), "p"))));
        assertEquals(new String(longName), settings.first);
        assertEquals("p", settings.second);

        // records that are not MIME, too short, or whose lengths run past their end are skipped
        byte[] full = payload("CAM", "secret");
        NdefRecord text = NdefRecord.createTextRecord("en", "hello");
        // Cuts of the 22-byte body: 8 bytes stops before the SSID length, 10 bytes holds one of
        // three SSID bytes, 15 bytes stops before the password length, and 21 bytes lacks the last
        // password byte.
        NdefRecord noSsidLength = mime(Arrays.copyOf(full, 8));
        NdefRecord ssidCut = mime(Arrays.copyOf(full, 10));
        NdefRecord noPasswordLength = mime(Arrays.copyOf(full, 15));
        NdefRecord passwordCut = mime(Arrays.copyOf(full, full.length - 1));
        settings = NFCHandler.parseIntent(tag(NfcAdapter.ACTION_TECH_DISCOVERED,
                text, noSsidLength, ssidCut, noPasswordLength, passwordCut, mime(payload("CAM2", "secret2"))));
        assertEquals("CAM2", settings.first);
        assertEquals("secret2", settings.second);
        // No record is usable, so the result is null.
        assertNull(NFCHandler.parseIntent(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, text, passwordCut)));

        // other intents carry no tag
        assertNull(NFCHandler.parseIntent(tag(Intent.ACTION_VIEW, mime(full))));
        assertNull(NFCHandler.parseIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
    }
}
