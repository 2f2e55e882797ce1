/*
 * Stand-in for a Consul agent's K/V store, which can't be had here. Not Consul: a small HTTP server
 * on localhost with only what consul-api's setKVValue and getKVValue call. The ACL token parameter
 * is taken and not checked.
 * Start: ConsulKvServer PORT
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps keys in memory for one run only and answers any method other than PUT as a read, so a
 * DELETE returns the entry rather than removing it as Consul does; flags, lock and blocking-query
 * parameters are ignored, so reads return at once with LockIndex and Flags always 0.
 */
public class ConsulKvServer {

    private final HttpServer server;
    private final Map<String, Entry> entries = new HashMap<>();
    private long index;

    private record Entry(byte[] value, long createIndex, long modifyIndex) {
    }

    public ConsulKvServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/kv/", this::handle);
    }

    public ConsulKvServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/v1/kv/".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
        }
        Entry entry = entries.get(key);
        byte[] body;
        if (exchange.getRequestMethod().equals("PUT")) {
            // cas=N writes only when the key's modify index is N; an absent key counts as 0
            String cas = query.get("cas");
            boolean write = cas == null || Long.parseLong(cas) == (entry == null ? 0 : entry.modifyIndex());
            if (write) {
                index++;
                entries.put(key, new Entry(exchange.getRequestBody().readAllBytes(), entry == null ? index : entry.createIndex(), index));
            }
            body = String.valueOf(write).getBytes();
        } else if (entry == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("Key", key);
            value.put("Value", entry.value().length == 0 ? null : Base64.getEncoder().encodeToString(entry.value()));
            value.put("CreateIndex", entry.createIndex());
            value.put("ModifyIndex", entry.modifyIndex());
            value.put("LockIndex", 0);
            value.put("Flags", 0);
            body = new ObjectMapper().writeValueAsBytes(List.of(value));
            exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(entry.modifyIndex()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ConsulKvServer server = new ConsulKvServer(Integer.parseInt(args[0])).start();
        System.out.println("Consul K/V stand-in listening on localhost:" + server.getPort());
    }
}
