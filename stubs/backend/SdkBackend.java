/*
 * Stand-in for the SDK's backend, which can't be had here: it hands out the event endpoint for a
 * known game id and API key, and takes the events. Plain JDK, listening on 127.0.0.1 only.
 * Run: java stubs/backend/SdkBackend.java PORT GAME_ID API_KEY
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkBackend {
    private static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer m_Server;
    private final String m_GameId;
    private final String m_ApiKey;
    private final List<String> m_Events = Collections.synchronizedList(new ArrayList<String>());

    public SdkBackend(int port, String gameId, String apiKey) throws IOException {
        m_GameId = gameId;
        m_ApiKey = apiKey;
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_Server.createContext("/gtoken", this::handleToken);
        m_Server.createContext("/events", this::handleEvents);
        m_Server.start();
    }

    public int getPort() { return m_Server.getAddress().getPort(); }

    /** The decoded JSON of every event received, in order. */
    public List<String> getEvents() { return m_Events; }

    public void stop() { m_Server.stop(0); }

    /** 200 with the event endpoint for the known pair; 404, which the SDK reads as "deactivate", otherwise. */
    private void handleToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (m_GameId.equals(query.get("gameID")) && m_ApiKey.equals(query.get("APIkey")))
            answer(exchange, 200, "{\"response\":{\"URI\":\"http://127.0.0.1:" + getPort() + "/events\"}}");
        else
            answer(exchange, 404, "");
    }

    /** Takes {"messages":[{"data":"BASE64"}]}; each data is one event's JSON. */
    private void handleEvents(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> events = new ArrayList<>();
        try {
            Matcher matcher = DATA.matcher(body);
            while (matcher.find())
                events.add(new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            events.clear();
        }
        if (!body.contains("\"messages\"") || events.isEmpty()) {
            answer(exchange, 400, "");
            return;
        }
        for (String event : events)
            System.out.println(event);
        m_Events.addAll(events);
        answer(exchange, 200, "{\"received\":" + events.size() + "}");
    }

    /** Sends status with body; an empty body is sent with no content at all. */
    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SdkBackend backend = new SdkBackend(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SdkBackend: token URL http://127.0.0.1:" + backend.getPort() + "/gtoken");
    }
}
