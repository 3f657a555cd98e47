/*
 * STAND-IN for the card server that the Tag plugin posts its requests to (the real one can't be
 * had). A JDK HttpServer on 127.0.0.1 with an ephemeral port. It decodes the card data that the
 * request carries and answers by request_type (1 read, 2 write, 3 reset, 4 extra read, 5 extra
 * write); a request it cannot serve gets a nonzero fault_code.
 *
 * Its own card layout: card_data (80 bytes) holds the balance in hundredths (bytes 0..3) and the
 * expiration date (bytes 4..11); extra data (16 bytes) holds last_charge_date (bytes 0..5),
 * event_flags (6..9) and ticket_date (10..15). The extra data of a request follows the first 16
 * bytes of card_data. All numbers are big-endian.
 */
package com.cysavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class CardServer implements AutoCloseable {
    public static final int FAULT_NONE = 0, FAULT_UNKNOWN_REQUEST = 1, FAULT_BAD_CARD_DATA = 2;
    private static final long DO_NOT_CHANGE_FLAGS = 0x80000000L;

    private final HttpServer server;

    public CardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/card";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            body = ("{\"fault_code\":" + FAULT_UNKNOWN_REQUEST + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("fault_code", FAULT_NONE);
        String serviceId = request.optJSONObject("data") == null ? "" : request.getJSONObject("data").optString("domain_uuid", "");
        int type = request.optInt("request_type", 0);
        byte[] data = decode(request.optString(type == 4 || type == 5 ? "extra_data" : "card_data", ""));
        if (type < 1 || type > 5) {
            return reply.put("fault_code", FAULT_UNKNOWN_REQUEST);
        }
        if (data == null || data.length != (type >= 4 ? 32 : 80)) {
            return reply.put("fault_code", FAULT_BAD_CARD_DATA);
        }
        ByteBuffer card = ByteBuffer.wrap(data);
        reply.put("card_balance", card.getInt(0));
        switch (type) {
            case 1:
                return reply.put("expiration_date", card.getLong(4));
            case 2:
                card.putInt(0, (int) request.optLong("new_balance", 0)).putLong(4, request.optLong("expiration_date", 0));
                return reply.put("card_data", encode(data)).put("service_id", serviceId).put("card_balance", card.getInt(0));
            case 3:
                return reply.put("service_id", serviceId);
            case 4:
                return reply.put("last_charge_date", uint(data, 16, 6)).put("event_flags", uint(data, 22, 4))
                        .put("ticket_date", uint(data, 26, 6));
            default:
                long flags = request.optLong("event_flags", 0);
                byte[] extra = new byte[16];
                putUint(extra, 0, 6, request.optLong("last_charge_date", 0));
                putUint(extra, 6, 4, (flags & DO_NOT_CHANGE_FLAGS) != 0 ? uint(data, 22, 4) : flags);
                putUint(extra, 10, 6, request.optLong("ticket_date", 0));
                return reply.put("extra_data", encode(extra)).put("service_id", serviceId);
        }
    }

    private static long uint(byte[] data, int offset, int size) {
        long value = 0;
        for (byte b : Arrays.copyOfRange(data, offset, offset + size)) value = value << 8 | (b & 0xFF);
        return value;
    }

    private static void putUint(byte[] data, int offset, int size, long value) {
        for (int i = size - 1; i >= 0; i--, value >>>= 8) data[offset + i] = (byte) value;
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getUrlDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
