/*
 * Stand-in for the game's payment server: not rebuilt here. A small HTTP server on this machine
 * that answers {"orderNos":...,"paid":...}; every order is unpaid unless a test marks it paid.
 */
package com.weltaria.server;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentServer {
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized void start(String url) throws IOException {
        if (server != null) {
            return;
        }
        Uri uri = Uri.parse(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            String orderNos = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("orderNos");
            boolean paid = orderNos != null && PAID.containsAll(Arrays.asList(orderNos.split(",")));
            byte[] body = ("{\"orderNos\":" + JSONObject.quote(orderNos) + ",\"paid\":" + paid + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void markPaid(String orderNo) {
        PAID.add(orderNo);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        PAID.clear();
    }
}
