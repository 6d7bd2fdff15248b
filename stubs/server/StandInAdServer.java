/*
 * Stand-in for the SDK maker's ad server, which is not rebuilt here. It serves the config from
 * stubs/server/config.json and answers the bid load, event, LR and notice endpoints from what each
 * request carries, recording every request body so that runs can look at what the SDK sent.
 *
 * Run (JDK 17, no other library):  java stubs/server/StandInAdServer.java PORT [CONFIG_FILE]
 *
 *   POST/GET /config  the config file, with every "{{base}}" replaced by "http://" + Host header;
 *                     a POST body without an appKey gets 400
 *   POST /load        {"pid","loadType","bids":[{"iid","price"}],"ins":[ids]} -> {"abt","ins"}:
 *                     the ids with bids by price (highest first), then the others in request order
 *   POST /event, /lr, /notice   {"code":0}
 *   GET /received     every recorded body, per path
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StandInAdServer {
    private final Path configFile;
    private final Map<String, List<String>> received = new LinkedHashMap<>();

    StandInAdServer(Path configFile) {
        this.configFile = configFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path config = Path.of(args.length > 1 ? args[1] : "stubs/server/config.json");
        if (!Files.exists(config)) {
            config = Path.of("config.json");
        }
        StandInAdServer server = new StandInAdServer(config.toAbsolutePath());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("StandInAdServer on http://127.0.0.1:" + port + " serving " + config.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange);
        if (!body.isEmpty()) {
            synchronized (received) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        try {
            switch (path) {
                case "/config":
                    config(exchange, body);
                    break;
                case "/load":
                    send(exchange, 200, load(body));
                    break;
                case "/event":
                case "/lr":
                case "/notice":
                    send(exchange, 200, "{\"code\":0}");
                    break;
                case "/received":
                    send(exchange, 200, receivedJson());
                    break;
                default:
                    send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void config(HttpExchange exchange, String body) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Object appKey = body.isEmpty() ? null : asMap(Json.parse(body)).get("appKey");
            if (appKey == null || appKey.toString().isEmpty()) {
                send(exchange, 400, "{\"error\":\"empty appKey\"}");
                return;
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, Files.readString(configFile).replace("{{base}}", base));
    }

    /** Bidding instances by price, highest first, then the others in the order asked. */
    static String load(String body) {
        Map<String, Object> request = asMap(Json.parse(body));
        List<Object> bids = request.get("bids") instanceof List ? asList(request.get("bids")) : List.of();
        List<Object> ins = request.get("ins") instanceof List ? asList(request.get("ins")) : List.of();
        List<Map<String, Object>> sorted = new ArrayList<>();
        for (Object bid : bids) {
            sorted.add(asMap(bid));
        }
        sorted.sort((a, b) -> Double.compare(number(b.get("price")), number(a.get("price"))));
        List<Long> order = new ArrayList<>();
        for (Map<String, Object> bid : sorted) {
            long iid = (long) number(bid.get("iid"));
            if (!order.contains(iid)) {
                order.add(iid);
            }
        }
        for (Object id : ins) {
            long iid = (long) number(id);
            if (!order.contains(iid)) {
                order.add(iid);
            }
        }
        return "{\"abt\":" + (bids.isEmpty() ? 0 : 1) + ",\"ins\":" + order.toString().replace(" ", "") + "}";
    }

    private String receivedJson() {
        StringBuilder out = new StringBuilder("{");
        synchronized (received) {
            for (Map.Entry<String, List<String>> entry : received.entrySet()) {
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append(Json.quote(entry.getKey())).append(":[");
                List<String> bodies = entry.getValue();
                for (int i = 0; i < bodies.size(); i++) {
                    out.append(i > 0 ? "," : "").append(Json.isJson(bodies.get(i))
                            ? bodies.get(i) : Json.quote(bodies.get(i)));
                }
                out.append(']');
            }
        }
        return out.append('}').toString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (bytes.length > 0 && encoding != null && encoding.contains("gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(String.valueOf(value));
    }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to doubles. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("bad JSON at " + json.pos);
            }
            return value;
        }

        static boolean isJson(String text) {
            try {
                parse(text);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        static String quote(String s) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("bad JSON at " + pos);
            }
            return Double.parseDouble(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
