package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STUB SERVER standing in for the remote services the code names and that cannot be reached from
 * here: cloud control (https), the stats beacons, the crash-upload server, the plug-in file
 * server, and the video list with its covers and media. It listens on one loopback port as an
 * HTTP proxy: plain requests are answered by their Host, CONNECT is tunnelled to a TLS listener
 * whose certificate keytool makes at start for the https hosts. Every answer is computed from the
 * request and the data files under stubs/data.
 *
 * Alone: {@code java -cp target/classes stubserver.StubServer [port]}, then point a JVM at it
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (and https.* with the printed trust store).
 */
public class StubServer implements HttpHandler {
    static final String[] HTTPS_HOSTS = {"config.service.example"};
    private static final String STORE_PASSWORD = "stubpass";

    private final List<File> dataDirs = new ArrayList<>();
    private final File workDir;
    private final File uploadDir;
    private final List<Map<String, String>> beacons = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, Handler> extraHandlers = new java.util.concurrent.ConcurrentHashMap<>();
    private HttpServer plain;
    private HttpsServer tls;
    private ServerSocket front;
    private File trustStore;

    /** Answers the requests of one host that this class does not know itself. */
    public interface Handler {
        void handle(StubServer server, HttpExchange exchange, String path, Map<String, String> query) throws IOException;
    }

    public StubServer(File... extraDataDirs) throws IOException {
        dataDirs.addAll(Arrays.asList(extraDataDirs));
        dataDirs.add(findDataDir());
        workDir = Files.createTempDirectory("stub-server").toFile();
        uploadDir = new File(workDir, "uploads");
        uploadDir.mkdirs();
    }

    private static File findDataDir() {
        File dir = new File(System.getProperty("stub.data", "stubs/data")).getAbsoluteFile();
        for (File d = new File("").getAbsoluteFile(); d != null && !dir.isDirectory(); d = d.getParentFile()) {
            dir = new File(d, "stubs/data");
        }
        return dir;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server: proxy 127.0.0.1:" + port + ", trust store " + server.trustStore
                + " (password " + STORE_PASSWORD + ")");
    }

    /**
     * Starts on a free loopback port and points this JVM's proxy and trust-store settings at it.
     */
    public static StubServer startForThisJvm(File... extraDataDirs) throws IOException {
        StubServer server = new StubServer(extraDataDirs);
        int port = server.start(0);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        return server;
    }

    public void addHandler(String host, Handler handler) {
        extraHandlers.put(host, handler);
    }

    public void removeHandler(String host) {
        extraHandlers.remove(host);
    }

    public int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        plain.createContext("/", this);
        plain.start();
        tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(makeTls()));
        tls.createContext("/", this);
        tls.start();
        front = new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stub-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        plain.stop(0);
        tls.stop(0);
    }

    public File getUploadDir() {
        return uploadDir;
    }

    public File findData(String relative) {
        for (File dir : dataDirs) {
            File file = new File(dir, relative);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /** The beacons received so far, each as its host, path and query fields. */
    public List<Map<String, String>> getBeacons() {
        synchronized (beacons) {
            return new ArrayList<>(beacons);
        }
    }

    /** Waits up to timeoutMs for a beacon whose field key has value. */
    public Map<String, String> awaitBeacon(String key, String value, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            for (Map<String, String> beacon : getBeacons()) {
                if (value.equals(beacon.get(key))) {
                    return beacon;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    // ---- TLS: a key pair made with keytool for the https hosts ----

    private SSLContext makeTls() throws IOException {
        trustStore = new File(workDir, "stub.jks");
        StringBuilder san = new StringBuilder();
        for (String host : HTTPS_HOSTS) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + HTTPS_HOSTS[0], "-ext", san.toString(), "-validity", "7",
                "-keystore", trustStore.getAbsolutePath(), "-storetype", "JKS",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        try {
            readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(trustStore)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("cannot make the TLS listener", e);
        }
    }

    // ---- the proxy front: plain requests go to the HTTP listener, CONNECT to the TLS one ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                final Socket client = front.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serveProxy(client);
                    }
                }, "stub-proxy-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveProxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (b == '\n') {
                    break;
                }
            }
            String requestLine = head.toString("ISO-8859-1");
            Socket backend;
            // Whatever host and port the CONNECT line names, the tunnel always ends at this
            // server's own TLS listener, unlike an HTTP proxy, which connects to the named host;
            // the certificate made in makeTls names only the HTTPS_HOSTS.
            if (requestLine.startsWith("CONNECT ")) {
                int newlines = 0;
                while (newlines < 2 && (b = in.read()) != -1) {
                    newlines = b == '\n' ? newlines + 1 : (b == '\r' ? newlines : 0);
                }
                backend = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // Any other request goes to the local plain listener, whatever host its request
                // line names, unlike a forwarding proxy, which would connect to that host; handle
                // then picks the service from the Host header alone.
                backend = new Socket(InetAddress.getLoopbackAddress(), plain.getAddress().getPort());
                backend.getOutputStream().write(head.toByteArray());
            }
            pipe(backend.getInputStream(), client.getOutputStream(), backend, client);
            pipe(in, backend.getOutputStream(), client, backend);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pipe(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    int read;
                    while ((read = from.read(buffer)) != -1) {
                        to.write(buffer, 0, read);
                        to.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    closeQuietly(a);
                    closeQuietly(b);
                }
            }
        }, "stub-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- the services, chosen by the request's host ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (extraHandlers.containsKey(host)) {
                extraHandlers.get(host).handle(this, exchange, path, query);
            } else if (host.equals("gw.freevideo-api.example")) {
                videoList(exchange, path, query);
            } else if (host.equals("img.freevideo.example") || host.equals("media.freevideo.example")) {
                catalogueFile(exchange, host, path);
            } else if (host.equals("config.service.example")) {
                cloudControl(exchange);
            } else if (host.startsWith("plugin-cdn")) {
                pluginFile(exchange, path);
            } else if (path.endsWith(".gif")) {
                beacon(exchange, host, path, query);
            } else if (path.startsWith("/upload")) {
                upload(exchange, host, path, query);
            } else {
                send(exchange, 404, "text/plain", ("no service for " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Cloud control: the POSTed app gets its config from data/cloud/APP.json, else errno 1. */
    private void cloudControl(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String app = form.get("app_name");
        File config = app == null || !app.matches("[\\w.-]+") ? null : findData("cloud/" + app + ".json");
        String answer;
        if (config == null || !"android".equals(form.get("platform"))) {
            answer = "{\"errno\":1,\"errmsg\":\"unknown app " + escape(String.valueOf(app)) + "\"}";
        } else {
            String ccdata = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).trim();
            answer = "{\"errno\":0,\"data\":{\"encrypt\":0,\"version\":\"" + escape(form.get("version"))
                    + "\",\"ccdata\":\"" + escape(ccdata) + "\"}}";
        }
        System.out.println("[stub] cloud control app=" + app + " version=" + form.get("version"));
        sendJson(exchange, answer);
    }

    /**
     * The video list: the days of the catalogue counted from today, each with its videos, and the
     * coming day (tomorrow, no videos yet) with the hour it opens. A request without the host's
     * device ids, or to another path, gets errno 1.
     */
    private void videoList(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!path.equals("/v/video/list") || isEmpty(query.get("m2")) || isEmpty(query.get("uuid"))) {
            sendJson(exchange, "{\"errno\":1,\"errmsg\":\"bad request\"}");
            return;
        }
        List<String[]> videos = catalogue();
        int hour = 20;
        int first = 0;
        for (String line : Files.readAllLines(findData("videos/catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("# hour=")) {
                hour = Integer.parseInt(line.substring(7).trim());
            }
        }
        for (String[] video : videos) {
            first = Math.min(first, Integer.parseInt(video[0]));
        }
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.format.DateTimeFormatter key = java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
        StringBuilder list = new StringBuilder();
        for (int day = first; day <= 0; day++) {
            list.append(list.length() == 0 ? "" : ",").append('"').append(today.plusDays(day).format(key)).append("\":[");
            String separator = "";
            for (String[] video : videos) {
                if (Integer.parseInt(video[0]) != day) {
                    continue;
                }
                StringBuilder related = new StringBuilder();
                for (String url : video.length > 6 ? video[6].trim().split(" +") : new String[0]) {
                    if (!url.isEmpty()) {
                        related.append(related.length() == 0 ? "\"" : ",\"").append(escape(url)).append('"');
                    }
                }
                list.append(separator).append("{\"title\":\"").append(escape(video[1]))
                        .append("\",\"desc\":\"").append(escape(video[2]))
                        .append("\",\"video_length\":").append(Integer.parseInt(video[3]))
                        .append(",\"cover\":\"http://img.freevideo.example/covers/").append(escape(video[4]))
                        .append("\",\"video_play_url\":\"http://media.freevideo.example/clips/").append(escape(video[5]))
                        .append("\",\"video_relate_urls\":[").append(related).append("]}");
                separator = ",";
            }
            list.append(']');
        }
        System.out.println("[stub] video list " + videos.size() + " videos from " + today.plusDays(first));
        sendJson(exchange, "{\"errno\":0,\"data\":{\"start\":\"" + today.plusDays(first).format(key)
                + "\",\"end\":\"" + today.plusDays(1).format(key) + "\",\"hour\":" + hour
                + ",\"list\":{" + list + "}}}");
    }

    /** The catalogue's lines, each split at its tabs. */
    public List<String[]> catalogue() throws IOException {
        List<String[]> videos = new ArrayList<>();
        for (String line : Files.readAllLines(findData("videos/catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                videos.add(line.split("\t", -1));
            }
        }
        return videos;
    }

    /** Covers from data/videos/covers; media only for clips the catalogue names (a placeholder). */
    private void catalogueFile(HttpExchange exchange, String host, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (host.startsWith("img.")) {
            File cover = findData("videos/covers/" + name);
            if (cover != null && cover.isFile() && name.endsWith(".png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(cover.toPath()));
                return;
            }
        } else {
            for (String[] video : catalogue()) {
                if (video[5].equals(name)) {
                    send(exchange, 200, "video/mp4", ("placeholder media for " + video[1]).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private void beacon(HttpExchange exchange, String host, String path, Map<String, String> query) throws IOException {
        Map<String, String> beacon = new LinkedHashMap<>(query);
        beacon.put("host", host);
        beacon.put("path", path);
        beacons.add(beacon);
        System.out.println("[stub] beacon " + host + path + " " + query);
        send(exchange, 200, "image/gif", new byte[0]);
    }

    /**
     * The plug-in server: PLUGIN_VERSION_ABI.json describes, and PLUGIN_VERSION_ABI.zip holds, the
     * files of data/plugins/PLUGIN/VERSION.
     */
    private void pluginFile(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // PLUGIN and ABI may hold '_': the version (digits and dots) between them separates them.
        String[] parts = name.replaceFirst("^(.+?)_([\\d.]+)_(.+)\\.(json|zip)$", "$1/$2/$3").split("/", 3);
        File dir = parts.length == 3 ? findData("plugins/" + parts[0] + "/" + parts[1]) : null;
        if (dir == null || !dir.isDirectory()) {
            send(exchange, 404, "text/plain", ("no plug-in " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] zip = zipFolder(dir);
        if (name.endsWith(".zip")) {
            send(exchange, 200, "application/zip", zip);
            return;
        }
        File stale = new File(dir.getParentFile(), parts[1] + ".md5");
        String md5 = stale.isFile() ? new String(Files.readAllBytes(stale.toPath()), StandardCharsets.UTF_8).trim() : md5(zip);
        String zipName = name.replaceFirst("\\.json$", ".zip");
        sendJson(exchange, "{\"version\":\"" + escape(parts[1]) + "\",\"file\":\"" + escape(zipName)
                + "\",\"md5\":\"" + md5 + "\",\"size\":" + zip.length + "}");
    }

    private static byte[] zipFolder(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Crash upload: a form upload (/upload) or blocks (/upload/block) joined by /upload/commit.
     * The file must match the md5 and size in its token and stay under max_bytes of
     * data/upload.properties; it is stored and its URL answered.
     */
    private void upload(HttpExchange exchange, String host, String path, Map<String, String> query) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields;
        byte[] file;
        String name;
        if (path.equals("/upload/block")) {
            String rid = query.get("rid");
            File part = new File(uploadDir, "parts/" + safe(rid) + "." + Integer.parseInt(query.get("index")));
            part.getParentFile().mkdirs();
            Files.write(part.toPath(), body);
            sendJson(exchange, "{\"errno\":0,\"data\":{}}");
            return;
        } else if (path.equals("/upload/commit")) {
            fields = parseQuery(new String(body, StandardCharsets.UTF_8));
            fields.put("token", query.get("token"));
            name = query.get("rid");
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            int blocks = Integer.parseInt(fields.get("blocks"));
            for (int i = 0; i < blocks; i++) {
                File part = new File(uploadDir, "parts/" + safe(name) + "." + i);
                if (!part.isFile()) {
                    sendJson(exchange, "{\"errno\":3,\"errmsg\":\"block " + i + " missing\"}");
                    return;
                }
                joined.write(Files.readAllBytes(part.toPath()));
                part.delete();
            }
            file = joined.toByteArray();
        } else {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseMultipart(body, type, fields, files);
            if (files.isEmpty()) {
                sendJson(exchange, "{\"errno\":1,\"errmsg\":\"no file\"}");
                return;
            }
            name = files.keySet().iterator().next();
            file = files.get(name);
        }
        String refusal = checkUpload(fields.get("token"), file);
        System.out.println("[stub] upload " + name + " " + file.length + " bytes " + (refusal == null ? "stored" : "refused: " + refusal));
        if (refusal != null) {
            sendJson(exchange, "{\"errno\":2,\"errmsg\":\"" + escape(refusal) + "\"}");
            return;
        }
        Files.write(new File(uploadDir, safe(name)).toPath(), file);
        sendJson(exchange, "{\"errno\":0,\"data\":{\"url\":\"http://" + host + "/files/" + escape(safe(name)) + "\"}}");
    }

    private String checkUpload(String token, byte[] file) throws IOException {
        Properties limits = new Properties();
        File config = findData("upload.properties");
        if (config != null) {
            try (InputStream in = new FileInputStream(config)) {
                limits.load(in);
            }
        }
        long max = Long.parseLong(limits.getProperty("max_bytes", "10000000"));
        if (file.length > max) {
            return "file over " + max + " bytes";
        }
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3) {
            return "bad token";
        }
        String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        if (!policy.contains("\"md5\":\"" + md5(file) + "\"") || !policy.contains("\"size\":" + file.length)) {
            return "file does not match its token";
        }
        return null;
    }

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headStart);
            if (next < 0 || headStart >= body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                files.put(filename, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = head.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- small helpers ----

    public static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String safe(String name) {
        return String.valueOf(name).replaceAll("[^\\w.@-]", "_");
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
