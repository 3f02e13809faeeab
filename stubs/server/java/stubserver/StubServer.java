// Stand-in for the publishing servers the app calls (stub server, stubs/server): the HTTPS/HTTP server.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the publishing servers the app calls (see stubs/server/hosts): HTTPS on 127.0.0.1:443 and HTTP on
 * 127.0.0.1:80, one handler for every host name. Arguments: the project root and the run id that /stub/ping answers.
 * Data: stubs/server/data; key store and received things (regIds, crash reports, OJD hits): target/stub-server.
 */
public final class StubServer {
    final Path data;
    private final Path files;
    private final Path out;
    private final String runId;
    private final Api api = new Api(this);
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    private StubServer(Path root, String runId) {
        this.data = root.resolve("stubs/server/data");
        this.files = data.resolve("files");
        this.out = root.resolve("target/stub-server");
        this.runId = runId;
    }

    public static void main(String[] args) throws Exception {
        new StubServer(Paths.get(args[0]).toAbsolutePath().normalize(), args[1]).start();
    }

    private void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(out.resolve("keystore.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server " + runId + " serving " + data);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + host(ex) + ex.getRequestURI() + " -> " + status);
        ex.close();
    }

    private int route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parameters(ex);
        if (path.startsWith("/api/")) return json(ex, api.call(path.substring(5), q));
        if (path.equals("/sendCrashLog.php")) {
            StringBuilder report = new StringBuilder();
            new TreeMap<>(q).forEach((k, v) -> report.append(k).append(": ").append(v).append('\n'));
            Path dir = Files.createDirectories(out.resolve("received/crash"));
            Files.writeString(dir.resolve("crash-" + System.currentTimeMillis() + "-" + dir.toFile().list().length + ".txt"), report);
            return json(ex, Api.ok());
        }
        if (path.equals("/ojd")) {
            keep("ojd.log", ex.getRequestURI().getRawQuery());
            return send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/files/")) return file(ex, path.substring(7));
        if (path.equals("/webLogin")) return webLogin(ex, q);
        if (path.startsWith("/page/")) return page(ex, 200, path.substring(6), "Page " + path.substring(6) + ".");
        if (path.equals("/stub/ping")) return send(ex, 200, "text/plain", runId.getBytes(StandardCharsets.UTF_8));
        if (path.equals("/stub/stop")) {
            new Thread(() -> {
                http.stop(0);
                https.stop(0);
                System.exit(0);
            }).start();
            return send(ex, 200, "text/plain", "stopping".getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/") && host(ex).equals("login-callback.example"))
            return page(ex, 200, "Connexion", "Connecté avec le profil " + q.get("profile") + ".");
        if (path.equals("/")) return send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The corporate web login: a form whose success goes to http://login-callback.example/?profile=<profile>. */
    private int webLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        String message = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, Object> reply = api.call("loginToKiosk", q);
            if (reply.get("status").equals(0)) {
                Map<String, Object> kiosks = Json.object(Files.readString(data.resolve("kiosks.json")));
                for (Object a : (List<?>) kiosks.get("accounts")) {
                    Map<?, ?> account = (Map<?, ?>) a;
                    if (account.get("login").equals(q.get("login").toLowerCase())) {
                        String profile = URLEncoder.encode((String) account.get("profile"), StandardCharsets.UTF_8);
                        ex.getResponseHeaders().set("Location", "http://login-callback.example/?profile=" + profile);
                        return send(ex, 302, "text/plain", new byte[0]);
                    }
                }
            }
            message = "<p>" + reply.get("errorMessage") + "</p>";
        }
        return page(ex, 200, "Kiosque", message + "<form method=\"post\" action=\"/webLogin\">"
                + "<input name=\"login\" placeholder=\"Identifiant\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Connexion</button></form>");
    }

    /** Serves a download with Range requests answered (206), so that an interrupted download can resume. */
    private int file(HttpExchange ex, String name) throws IOException {
        Path f = api.issueFile(name);
        if (f == null) {
            f = file(name);
            if (!Files.isRegularFile(f)) return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        boolean folder = Files.isDirectory(f);
        byte[] body = folder ? zip(f) : Files.readAllBytes(f);
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(newest(f)), java.time.ZoneOffset.UTC)));
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) return send(ex, 200, type, body);
        String spec = range.substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        long length = body.length;
        long start;
        long end = length - 1;
        if (dash == 0) {
            start = Math.max(0, length - Long.parseLong(spec.substring(1)));
        } else {
            start = Long.parseLong(spec.substring(0, dash));
            if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
        }
        if (start >= length || start > end) {
            h.set("Content-Range", "bytes */" + length);
            return send(ex, 416, type, new byte[0]);
        }
        h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        return send(ex, 206, type, Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    /** A file or folder of data/files, never outside it. */
    Path file(String relative) {
        Path f = files.resolve(relative).normalize();
        if (!f.startsWith(files)) throw new IllegalArgumentException("outside the data: " + relative);
        return f;
    }

    /** The ZIP of a folder (entries relative to it, folders first), built once per state of the folder. */
    byte[] zip(Path folder) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(folder)) {
            all = walk.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList());
        }
        String key = folder + ":" + newest(folder) + ":" + all.size();
        byte[] cached = zips.get(key);
        if (cached != null) return cached;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path p : all) {
                String name = folder.relativize(p).toString().replace('\\', '/');
                boolean dir = Files.isDirectory(p);
                ZipEntry entry = new ZipEntry(dir ? name + "/" : name);
                entry.setTime(Files.getLastModifiedTime(p).toMillis());
                zip.putNextEntry(entry);
                if (!dir) zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        zips.put(key, bytes.toByteArray());
        return bytes.toByteArray();
    }

    /** Last change (ms) of a file, or of the newest file in a folder. */
    long newest(Path f) throws IOException {
        try (Stream<Path> walk = Files.walk(f)) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /** Appends a line to a file under target/stub-server/received (made again if target/ was cleaned meanwhile). */
    synchronized void keep(String name, String line) throws IOException {
        Path dir = Files.createDirectories(out.resolve("received"));
        Files.writeString(dir.resolve(name), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Query and form (or JSON object) body parameters. */
    private static Map<String, String> parameters(HttpExchange ex) throws IOException {
        Map<String, String> q = new TreeMap<>();
        form(ex.getRequestURI().getRawQuery(), q);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json") && body.trim().startsWith("{")) Json.object(body).forEach((k, v) -> q.put(k, String.valueOf(v)));
        else form(body, q);
        return q;
    }

    private static void form(String encoded, Map<String, String> q) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String host(HttpExchange ex) {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        return h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
    }

    private static int json(HttpExchange ex, Map<String, Object> reply) throws IOException {
        return send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static int page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        return status;
    }
}
