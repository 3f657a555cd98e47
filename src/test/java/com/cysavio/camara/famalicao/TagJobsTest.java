package com.cysavio.camara.famalicao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cysavio.stubs.CardServer;
import com.cysavio.stubs.EmulatedUltralight;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final String DOMAIN = "00112233445566778899aabbccddeeff";

    private App app;
    private CardServer server;
    private EmulatedUltralight card;

    @Before
    public void start() throws Exception {
        app = new App();
        app.exec("init", "[]");
        server = new CardServer();
        card = new EmulatedUltralight(UID, 48).issue(DOMAIN);
        card.write(8, 0, 0, 0x04, 0xE2); // 1250 hundredths
    }

    @After
    public void stop() {
        server.close();
    }

    private JSONObject run(String request, JSONObject options) throws Exception {
        return run(card, request, options);
    }

    private JSONObject run(EmulatedUltralight card, String request, JSONObject options) throws Exception {
        String callback = app.request(request, options.put("type", "nfc").put("url", server.url())
                .put("params", new JSONObject()).put("event", new JSONObject().put("name", "festa")));
        app.tap(card.tag());
        return app.await(callback).json();
    }

    @Test
    public void readAnswersTheBalanceWithTagAndEvent() throws Exception {
        JSONObject answer = run("read", new JSONObject());

        assertEquals(12.5, answer.getJSONObject("data").getDouble("card_balance"), 0);
        assertEquals("665544332211" + "04", answer.getJSONObject("tag").getString("id"));
        assertEquals("festa", answer.getJSONObject("event").getString("name"));
    }

    @Test
    public void writeLeavesTheServersCardDataThatTheNextReadAnswers() throws Exception {
        JSONObject answer = run("write", new JSONObject().put("balance", 20.75).put("expirationDate", 1893456000L));

        assertEquals(0, answer.getInt("code"));
        assertTrue(answer.getBoolean("status"));
        assertArrayEquals(Base64.decode(answer.getJSONObject("data").getString("card_data"), Base64.URL_SAFE), card.read(8, 20));
        assertEquals(20.75, run("read", new JSONObject()).getJSONObject("data").getDouble("card_balance"), 0);
        assertEquals(29, run("write", new JSONObject().put("balance", 0.29)).getJSONObject("data").getInt("card_balance"));
    }

    @Test
    public void resetClearsTheDataPagesAndUnlocksTheConfiguration() throws Exception {
        card.write(36, 1, 2, 3, 4);

        JSONObject answer = run("reset", new JSONObject());

        assertEquals(12.5, answer.getDouble("card_balance"), 0);
        assertArrayEquals(new byte[32 * 4], card.read(8, 32));
        assertEquals(0x30, card.read(EmulatedUltralight.AUTH0, 1)[0]);
    }

    @Test
    public void extraReadAnswersTheExtraData() throws Exception {
        card.write(36, 0, 0, 0, 0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9);

        JSONObject data = run("extraRead", new JSONObject()).getJSONObject("data");

        assertEquals(7, data.getLong("last_charge_date"));
        assertEquals(1, data.getLong("event_flags"));
        assertEquals(9, data.getLong("ticket_date"));
    }

    @Test
    public void extraWriteWritesTheServersExtraData() throws Exception {
        JSONObject answer = run("extraWrite", new JSONObject().put("last_charge_date", 0x0102).put("event_flags", 3).put("ticket_date", 0x0304));

        assertEquals(0, answer.getInt("code"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 0, 0, 0, 3, 0, 0, 0, 0, 3, 4}, card.read(36, 4));
    }

    @Test
    public void writeErrorsAnswerTheirCodeAndReachTheChannel() throws Exception {
        EmulatedUltralight wrongKey = new EmulatedUltralight(UID, 48).issue(DOMAIN);
        wrongKey.write(EmulatedUltralight.KEY, new byte[16]);
        EmulatedUltralight lost = new EmulatedUltralight(UID, 48).issue(DOMAIN);
        lost.removeAfter(8 + 2 + 3); // 8 reads, authentication, 3 pages written
        EmulatedUltralight locked = new EmulatedUltralight(UID, 48).issue(DOMAIN);
        byte[] lockPage = locked.read(2, 1);
        lockPage[3] = 0x01; // page 8
        locked.write(2, lockPage);

        JSONObject write = new JSONObject().put("balance", 1).put("expirationDate", 1);
        assertEquals(1, run(wrongKey, "write", write).getInt("code"));
        assertEquals(2, run(lost, "write", write).getInt("code"));
        assertEquals(10, run(locked, "write", write).getInt("code"));
        assertEquals(3, app.channel("error").size());
        assertEquals(0, locked.read(8, 1)[3]);
    }
}
