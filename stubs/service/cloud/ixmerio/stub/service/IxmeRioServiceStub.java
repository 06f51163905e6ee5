// Stand-in for the IxmeRio cloud service (config, filters, uploads, shortforms, files): a small
// local HTTP server for the SDK's network client, used by the tests, the runs and the example.
// It keeps what it is sent in its data directory and answers from it.
// Start: java -cp target/classes cloud.ixmerio.stub.service.IxmeRioServiceStub --port N --key KEY [--dir DIR]
package cloud.ixmerio.stub.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * API (every /v1 request needs header X-Access-Key equal to the key, else 401):
 * GET /v1/config, GET /v1/filters, GET /v1/uploads/availability,
 * POST /v1/uploads (multipart video, thumbnail, width, height, duration; header X-Session-Secret),
 * POST /v1/shortforms (JSON request), POST /v1/shortforms/{id}/thumbnail (multipart thumbnail).
 * Public: GET /ugc/index.html (the upload page), GET /files/{name} (stored files).
 */
@SuppressWarnings("unchecked")
public final class IxmeRioServiceStub {
    private static final String UGC_PAGE = "<!doctype html><title>IxmeRio UGC</title><p>IxmeRio upload page (stand-in)</p><script>"
            + "window.cloud={ixmerio:{ExternalMessageManager:{send:(t,m)=>console.log(t,JSON.stringify(m))}}}</script>";
    private static final Object[][] DEFAULT_FILTERS = {
            {"bright", "@adjust brightness 0.1 @adjust saturation 1.2"},
            {"clear", "@adjust sharpen 1.5 @adjust contrast 1.1"},
            {"warm", "@adjust whitebalance 0.3 1.0 @adjust saturation 1.1"}};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String key;
    private final Path files, meta;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private IxmeRioServiceStub(int port, String key, Path dir) throws IOException {
        this.key = key;
        files = Files.createDirectories(dir.resolve("files"));
        meta = Files.createDirectories(dir.resolve("meta"));
        Path filters = meta.resolve("filters.json");
        if (!Files.exists(filters)) {
            List<Object> list = new ArrayList<>();
            for (Object[] f : DEFAULT_FILTERS) list.add(map("type", "CGE", "title", f[0], "content", f[1]));
            Files.writeString(filters, Json.write(map("results", list)));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on port (0 picks a free one); dir null keeps the data in a new temporary directory. */
    public static IxmeRioServiceStub start(int port, String key, Path dir) throws IOException {
        return new IxmeRioServiceStub(port, key, dir != null ? dir : Files.createTempDirectory("ixmerio-service"));
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--port") || !options.containsKey("--key")) {
            System.err.println("usage: IxmeRioServiceStub --port N --key ACCESSKEY [--dir DATA_DIR]");
            System.exit(2);
        }
        String dir = options.get("--dir");
        IxmeRioServiceStub stub = start(Integer.parseInt(options.get("--port")), options.get("--key"), dir == null ? null : Path.of(dir));
        System.out.println("IxmeRio service stand-in listening on port " + stub.port());
    }

    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            try {
                if (method.equals("GET") && path.equals("/ugc/index.html")) {
                    send(ex, 200, "text/html; charset=utf-8", UGC_PAGE.getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.startsWith("/files/")) {
                    Path file = stored(path.substring(7));
                    send(ex, 200, file.toString().endsWith(".mp4") ? "video/mp4" : file.toString().endsWith(".jpg") ? "image/jpeg"
                            : "application/octet-stream", Files.readAllBytes(file));
                } else if (path.startsWith("/v1/")) {
                    if (!key.equals(ex.getRequestHeaders().getFirst("X-Access-Key"))) throw new HttpError(401, "Access key refused");
                    sendJson(ex, api(ex, method + " " + path.substring(3)));
                } else {
                    throw new HttpError(404, "No such path: " + path);
                }
            } catch (Exception e) {
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                int code = e instanceof HttpError h ? h.code : e instanceof IOException ? 500 : 400;
                send(ex, code, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Object api(HttpExchange ex, String route) throws IOException {
        String origin = "http://" + Optional.ofNullable(ex.getRequestHeaders().getFirst("Host"))
                .orElse(ex.getLocalAddress().getHostString() + ":" + port());
        Matcher thumbnail = Pattern.compile("POST /shortforms/([^/]+)/thumbnail").matcher(route);
        if (route.equals("GET /config")) return map("sdk", map("ugcUrl", origin + "/ugc/index.html"));
        if (route.equals("GET /filters")) return Json.parse(Files.readString(meta.resolve("filters.json")));
        if (route.equals("GET /uploads/availability")) {
            String secret = UUID.randomUUID().toString();
            sessions.add(secret);
            return map("uploadApiEndpoint", origin + "/v1/uploads", "sessionSecret", secret);
        }
        if (route.equals("POST /uploads")) {
            String secret = ex.getRequestHeaders().getFirst("X-Session-Secret");
            if (secret == null || !sessions.remove(secret)) throw new HttpError(403, "Unknown upload session");
            Map<String, Part> parts = multipart(ex);
            String id = "v" + newId();
            String video = save(id, parts.get("video"), ".mp4"), thumb = save(id, parts.get("thumbnail"), ".jpg");
            Map<String, Object> upload = map("videoId", id, "video", video, "thumbnail", thumb);
            for (String field : List.of("width", "height", "duration")) {
                if (parts.containsKey(field)) upload.put(field, Long.parseLong(new String(parts.get(field).data()).trim()));
            }
            Files.writeString(meta.resolve(id + ".json"), Json.write(upload));
            return map("videoId", id, "thumbnailImageUrl", origin + "/files/" + thumb);
        }
        if (route.equals("POST /shortforms")) {
            Map<?, ?> request = (Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<?, ?> data = (Map<?, ?>) request.get("data");
            if (data == null) throw new HttpError(400, "data missing");
            List<Object> cards = new ArrayList<>();
            for (Object o : (List<?>) Objects.requireNonNullElse(data.get("cards"), List.of())) {
                Map<String, Object> card = new LinkedHashMap<>((Map<String, Object>) o);
                Map<?, ?> upload = (Map<?, ?>) load("v", String.valueOf(card.get("mediaId")));
                card.put("originVideoUrl", "/files/" + upload.get("video"));
                card.put("poster", "/files/" + upload.get("thumbnail"));
                cards.add(card);
            }
            Map<String, Object> shortform = map("shortsId", "s" + newId(), "type", data.get("type"),
                    "status", request.get("status"), "shortformDetail", data.get("shortformDetail"), "cards", cards);
            Files.writeString(meta.resolve(shortform.get("shortsId") + ".json"), Json.write(shortform));
            return withOrigin(shortform, origin);
        }
        if (thumbnail.matches()) {
            String id = URLDecoder.decode(thumbnail.group(1), StandardCharsets.UTF_8);
            Map<String, Part> parts = multipart(ex);
            synchronized (this) {
                Map<String, Object> shortform = (Map<String, Object>) load("s", id);
                String poster = save(id + "-" + newId(), parts.get("thumbnail"), ".jpg");
                for (Object card : (List<?>) shortform.get("cards")) ((Map<String, Object>) card).put("poster", "/files/" + poster);
                Files.writeString(meta.resolve(id + ".json"), Json.write(shortform));
                return withOrigin(shortform, origin);
            }
        }
        throw new HttpError(404, "No such route: " + route);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private Object load(String kind, String id) throws IOException {
        if (!id.matches(kind + "[0-9a-f]+")) throw new HttpError(404, "Unknown id " + id);
        Path file = meta.resolve(id + ".json");
        if (!Files.exists(file)) throw new HttpError(404, "Unknown id " + id);
        return Json.parse(Files.readString(file));
    }

    private Path stored(String name) {
        Path file = files.resolve(name).normalize();
        if (!file.getParent().equals(files) || !Files.isRegularFile(file)) throw new HttpError(404, "No such file " + name);
        return file;
    }

    private String save(String id, Part part, String defaultExtension) throws IOException {
        if (part == null || part.filename() == null) throw new HttpError(400, "File part missing");
        int dot = part.filename().lastIndexOf('.');
        String ext = dot >= 0 ? part.filename().substring(dot).replaceAll("[^.A-Za-z0-9]", "") : defaultExtension;
        Files.write(files.resolve(id + ext), part.data());
        return id + ext;
    }

    /** Stored shortforms keep paths; the answer gives them as addresses on the origin the client used. */
    private static Map<String, Object> withOrigin(Map<String, Object> shortform, String origin) {
        Map<String, Object> copy = new LinkedHashMap<>(shortform);
        List<Object> cards = new ArrayList<>();
        for (Object o : (List<?>) shortform.get("cards")) {
            Map<String, Object> card = new LinkedHashMap<>((Map<String, Object>) o);
            for (String field : List.of("originVideoUrl", "poster")) card.put(field, origin + card.get(field));
            cards.add(card);
        }
        copy.put("cards", cards);
        return copy;
    }

    private record Part(String filename, byte[] data) { }

    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), ""));
        if (!boundary.find()) throw new HttpError(400, "multipart/form-data expected");
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0 && at + delimiter.length < body.length && body[at + delimiter.length - 2] != '-') {
            int start = at + delimiter.length, head = indexOf(body, headEnd, start);
            int end = head < 0 ? -1 : indexOf(body, delimiter, head + 4);
            if (end < 0) throw new HttpError(400, "Broken multipart body");
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, Arrays.copyOfRange(body, head + 4, end)));
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** A minimal JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) { return new Json(s).value(); }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean next(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }

        private Object value() {
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next('}')) return m;
                do {
                    String k = (String) value();
                    expect(':');
                    m.put(k, value());
                } while (next(','));
                expect('}');
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                if (next(']')) return l;
                do l.add(value()); while (next(','));
                expect(']');
                return l;
            }
            if (next('"')) {
                StringBuilder b = new StringBuilder();
                for (char c; (c = s.charAt(i++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n' -> c = '\n';
                            case 't' -> c = '\t';
                            case 'r' -> c = '\r';
                            case 'b' -> c = '\b';
                            case 'f' -> c = '\f';
                            case 'u' -> { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                            default -> { }
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            return switch (w) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> {
                    if (w.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + start);
                    yield w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
                }
            };
        }

        static String write(Object v) {
            if (v instanceof Map<?, ?> m) return join(m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue())), "{}");
            if (v instanceof Collection<?> c) return join(c.stream().map(Json::write), "[]");
            if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            return b.append('"').toString();
        }

        private static String join(Stream<String> items, String brackets) {
            return items.collect(Collectors.joining(",", brackets.substring(0, 1), brackets.substring(1)));
        }
    }
}
