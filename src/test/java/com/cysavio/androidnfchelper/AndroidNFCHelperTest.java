package com.cysavio.androidnfchelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.TagTechnology;
import android.util.Base64;

import com.cysavio.stubs.EmulatedUltralight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidNFCHelperTest {
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private static final String DOMAIN = "00112233-4455-6677-8899-aabbccddeeff";

    private final List<JSONObject> requests = new ArrayList<>();
    private final AndroidNFCHelper helper = new AndroidNFCHelper();
    private EmulatedUltralight card;

    @Before
    public void setUp() {
        card = new EmulatedUltralight(UID, 48).issue(DOMAIN);
        helper.setNfcDataListener(data -> {
            try {
                requests.add(new JSONObject(data));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    private JSONObject last() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void processCallsHandTheListenerTheirRequest() throws Exception {
        assertTrue(helper.processTagRead(card.tag(), Collections.singletonMap("shop", "7"), new JSONObject().put("till", 2)));
        assertEquals(1, last().getInt("request_type"));
        assertEquals("66554433221104", last().getString("serial_number"));
        assertEquals(80, Base64.decode(last().getString("card_data"), Base64.URL_SAFE).length);
        assertEquals("7", last().getString("shop"));
        assertEquals(2, last().getInt("till"));

        assertTrue(helper.processTagExtraRead(card.tag(), new JSONObject().put("till", 2)));
        assertEquals(4, last().getInt("request_type"));
        assertEquals(32, Base64.decode(last().getString("extra_data"), Base64.URL_SAFE).length);
        assertFalse(last().has("card_data"));

        assertTrue(helper.processTagWrite(card.tag(), 2075, 99, Collections.singletonMap("shop", "7")));
        assertEquals(2, last().getInt("request_type"));
        assertEquals(2075, last().getLong("new_balance"));
        assertEquals(99, last().getLong("expiration_date"));
        assertEquals("7", last().getString("shop"));

        assertTrue(helper.processTagExtraWrite(card.tag(), 1, AndroidNFCHelper.NFC_EVENT_FLAG_HAS_TICKET, 3, new JSONObject().put("till", 2)));
        assertEquals(5, last().getInt("request_type"));
        assertEquals(1, last().getLong("last_charge_date"));
        assertEquals(1, last().getLong("event_flags"));
        assertEquals(3, last().getLong("ticket_date"));
        assertTrue(last().has("extra_data"));

        assertTrue(helper.processTagReset(card.tag()));
        assertEquals(3, last().getInt("request_type"));
        assertTrue(last().has("card_data"));
    }

    @Test
    public void writeNewDataIntoTagNeedsTheDomainKey() throws Exception {
        byte[] data = new byte[80];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        String encoded = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);

        helper.processTagWrite(card.tag(), 1, 1);
        assertEquals(DOMAIN, helper.getTagDomainUUID());
        assertTrue(helper.writeNewDataIntoTag(encoded, helper.getTagDomainUUID()));
        assertArrayEquals(data, card.read(8, 20));

        card.write(8, new byte[4]);
        AndroidNFCHelper other = new AndroidNFCHelper();
        other.setNfcDataListener(request -> { });
        other.processTagWrite(card.tag(), 1, 1);
        assertFalse(other.writeNewDataIntoTag(encoded, "ffeeddcc-bbaa-9988-7766-554433221100"));
        assertArrayEquals(new byte[4], card.read(8, 1));

        // Data that decodes short fails the write, closes the tag and leaves the cache as the tag is
        helper.processTagWrite(card.tag(), 1, 1);
        String cardData = last().getString("card_data");
        assertEquals(AndroidNFCHelper.WRITE_ERROR_IO_EXCEPTION, helper.writeNewDataIntoTagWithResult("", DOMAIN));
        assertEquals(AndroidNFCHelper.RESET_ERROR_NO_CONNECTION, helper.resetTagWithResult(DOMAIN));
        assertTrue(helper.processTagRead(card.tag()));
        assertEquals(cardData, last().getString("card_data"));
        helper.processTagExtraWrite(card.tag(), 1, 1, 1);
        String extraData = last().getString("extra_data");
        assertEquals(AndroidNFCHelper.WRITE_ERROR_IO_EXCEPTION, helper.writeNewExtraDataIntoTagWithResult("", DOMAIN));
        assertEquals(AndroidNFCHelper.RESET_ERROR_NO_CONNECTION, helper.resetTagWithResult(DOMAIN));
        assertTrue(helper.processTagExtraRead(card.tag()));
        assertEquals(extraData, last().getString("extra_data"));
    }

    @Test
    public void rulesTheProcessCallsRestOn() throws Exception {
        assertFalse(helper.processTagRead(card.tag(TagTechnology.NFC_A)));
        AndroidNFCHelper.setDebugMode(true);
        try {
            assertFalse(helper.processTagRead(new EmulatedUltralight(UID, 16).tag()));
        } finally {
            AndroidNFCHelper.setDebugMode(false);
        }
        assertEquals("Failed to execute APDU command: 3010", ShadowLog.getLogsForTag("ACMENFC").get(1).msg);
        assertTrue(requests.isEmpty());

        assertTrue(helper.processTagRead(card.tag()));
        assertEquals(AndroidNFCHelper.RESET_ERROR_NO_CONNECTION, helper.resetTagWithResult(DOMAIN));

        card.remove();
        assertTrue(helper.processTagRead(card.tag()));
        assertEquals(2, requests.size());
        assertEquals(requests.get(0).toString(), requests.get(1).toString());

        // A failed load, or another tag, is read afresh instead of answered from the cache
        assertFalse(helper.processTagWrite(card.tag(), 1, 1));
        card.removeAfter(-1); // held to the phone again
        card.write(8, 1, 2, 3, 4);
        assertTrue(helper.processTagRead(card.tag()));
        assertArrayEquals(card.read(8, 20), Base64.decode(last().getString("card_data"), Base64.URL_SAFE));
        EmulatedUltralight other = new EmulatedUltralight(new byte[] {0x04, 1, 2, 3, 4, 5, 6}, 48).issue(DOMAIN);
        other.write(8, 9, 9, 9, 9);
        assertTrue(helper.processTagRead(other.tag()));
        assertArrayEquals(other.read(8, 20), Base64.decode(last().getString("card_data"), Base64.URL_SAFE));
    }
}
