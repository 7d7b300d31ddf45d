// Stand-in for the maker's web API server, which can't be had here: a small working replacement
// on the JDK's HTTP server, listening on 127.0.0.1. It keeps markers, deep models and camera
// calibrations, read from a data folder or added by a test, and answers the endpoints the SDK
// calls from that store and the request, scenes and media (and their files) among them. Every
// request must carry the Authorization signature that the engine stand-in makes (see Signature);
// a mismatch is refused.
//
// Data folder: markers/<id>.properties (+ <id>.dat, the descriptor bytes), models/<code>.properties
// (+ <code>.tflite), cameras/<model>.properties (fx, fy, cx, cy), scenes/<sceneId>.properties
// (markerId, patternCode, updateDate, cacheEnabled, language; + <sceneId>.json, the scene) and
// media/<id> (the media files). Dates are yyyy-MM-dd'T'HH:mm:ss.
// Start: java -cp target/classes com.bradavan.stubs.WebApiServer <port> <data folder>
package com.bradavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WebApiServer {

    /**
     * A marker as the server keeps it.
     */
    public static class StoredMarker {
        public String id;
        public byte[] descriptor = new byte[0];
        public String customData = "";
        public Date updateDate = new Date();
        public boolean cacheEnabled = true;
        public boolean arLogoEnabled = false;
        public Date publishedFrom = new Date(0);
        public Date publishedTo = new Date(4102444800000L);
        public boolean geolocalized = false;
        public String databaseId = "1";
        public String databaseCode = "default";
        public String databaseCustomData = "";
        public boolean databaseCloud = true;

        boolean isPublished(Date now) {
            return !now.before(publishedFrom) && !now.after(publishedTo);
        }
    }

    /**
     * A deep recognition model: its meta and its file.
     */
    public static class StoredModel {
        public int id;
        public String code;
        public byte[] file = new byte[0];
        public boolean quantized = false;
        public int height, width, channel, batch;
        public String listClass = "[]";
    }

    /**
     * A scene attached to a marker (pattern code 0: the marker itself, else an AR logo on it).
     */
    public static class StoredScene {
        public String markerId;
        public int patternCode = 0;
        public String sceneId;
        public String sceneJSON = "{}";
        public Date updateDate = new Date();
        public boolean cacheEnabled = true;
        public String language = "eng";
    }

    private static final String WS_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DEVICE_DATE = "dd/MM/yyyy HH:mm:ss";

    private final HttpServer _server;
    private final String _key;
    private final Map<String, StoredMarker> _markers = new LinkedHashMap<>();
    private final Map<String, StoredModel> _models = new LinkedHashMap<>();
    private final Map<String, float[]> _cameras = new HashMap<>();
    private final Map<String, StoredScene> _scenes = new LinkedHashMap<>();
    private final Map<String, byte[]> _media = new HashMap<>();

    public WebApiServer(int port, File dataFolder, String key) throws IOException {
        _key = key;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        if (dataFolder != null) {
            load(dataFolder);
        }
    }

    public WebApiServer(int port, File dataFolder) throws IOException {
        this(port, dataFolder, Signature.DEFAULT_KEY);
    }

    public static void main(String[] args) throws Exception {
        WebApiServer server = new WebApiServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("web API stand-in at " + server.getUrl());
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public synchronized void addMarker(StoredMarker marker) {
        _markers.put(marker.id, marker);
    }

    public synchronized void addModel(StoredModel model) {
        _models.put(model.code, model);
    }

    public synchronized void addCamera(String model, float fx, float fy, float cx, float cy) {
        _cameras.put(model, new float[]{fx, fy, cx, cy});
    }

    public synchronized void addScene(StoredScene scene) {
        _scenes.put(scene.sceneId, scene);
    }

    public synchronized void addMedia(String id, byte[] file) {
        _media.put(id, file);
    }

    // ---- the data folder

    private void load(File folder) throws IOException {
        try {
            for (File f : list(new File(folder, "markers"), ".properties")) {
                Properties p = properties(f);
                StoredMarker m = new StoredMarker();
                m.id = name(f);
                File dat = new File(f.getParentFile(), m.id + ".dat");
                if (dat.exists()) m.descriptor = Files.readAllBytes(dat.toPath());
                m.customData = p.getProperty("customData", "");
                m.updateDate = date(p.getProperty("updateDate"), m.updateDate);
                m.cacheEnabled = Boolean.parseBoolean(p.getProperty("cacheEnabled", "true"));
                m.arLogoEnabled = Boolean.parseBoolean(p.getProperty("arLogoEnabled", "false"));
                m.publishedFrom = date(p.getProperty("publishedFrom"), m.publishedFrom);
                m.publishedTo = date(p.getProperty("publishedTo"), m.publishedTo);
                m.geolocalized = Boolean.parseBoolean(p.getProperty("geolocalized", "false"));
                m.databaseId = p.getProperty("database.id", m.databaseId);
                m.databaseCode = p.getProperty("database.code", m.databaseCode);
                m.databaseCustomData = p.getProperty("database.customData", "");
                m.databaseCloud = Boolean.parseBoolean(p.getProperty("database.cloud", "true"));
                addMarker(m);
            }
            for (File f : list(new File(folder, "models"), ".properties")) {
                Properties p = properties(f);
                StoredModel m = new StoredModel();
                m.code = name(f);
                m.id = Integer.parseInt(p.getProperty("id", "0"));
                File file = new File(f.getParentFile(), m.code + ".tflite");
                if (file.exists()) m.file = Files.readAllBytes(file.toPath());
                m.quantized = Boolean.parseBoolean(p.getProperty("quantized", "false"));
                m.height = Integer.parseInt(p.getProperty("height", "0"));
                m.width = Integer.parseInt(p.getProperty("width", "0"));
                m.channel = Integer.parseInt(p.getProperty("channel", "0"));
                m.batch = Integer.parseInt(p.getProperty("batch", "0"));
                m.listClass = p.getProperty("listClass", "[]");
                addModel(m);
            }
            for (File f : list(new File(folder, "cameras"), ".properties")) {
                Properties p = properties(f);
                addCamera(name(f), Float.parseFloat(p.getProperty("fx")), Float.parseFloat(p.getProperty("fy")),
                        Float.parseFloat(p.getProperty("cx")), Float.parseFloat(p.getProperty("cy")));
            }
            for (File f : list(new File(folder, "scenes"), ".properties")) {
                Properties p = properties(f);
                StoredScene scene = new StoredScene();
                scene.sceneId = name(f);
                scene.markerId = p.getProperty("markerId");
                scene.patternCode = Integer.parseInt(p.getProperty("patternCode", "0"));
                scene.sceneJSON = new String(Files.readAllBytes(new File(f.getParentFile(), scene.sceneId + ".json").toPath()), StandardCharsets.UTF_8);
                scene.updateDate = date(p.getProperty("updateDate"), scene.updateDate);
                scene.cacheEnabled = Boolean.parseBoolean(p.getProperty("cacheEnabled", "true"));
                scene.language = p.getProperty("language", scene.language);
                addScene(scene);
            }
            for (File f : list(new File(folder, "media"), "")) {
                addMedia(f.getName(), Files.readAllBytes(f.toPath()));
            }
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private static List<File> list(File dir, String suffix) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private static String name(File f) {
        return f.getName().substring(0, f.getName().lastIndexOf('.'));
    }

    private static Properties properties(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private static Date date(String text, Date fallback) throws ParseException {
        return text == null ? fallback : new SimpleDateFormat(WS_DATE).parse(text);
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String file = path + (query == null ? "" : "?" + query);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String decodedBody = URLDecoder.decode(body, "UTF-8");
            String expected = Signature.sign(_key, exchange.getRequestMethod(), decodedBody,
                    String.valueOf(exchange.getRequestHeaders().getFirst("Date")), file);
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                if (path.startsWith("/files/")) {
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                } else {
                    reply(exchange, refused(401, "signature refused"));
                }
                return;
            }
            Map<String, String> form = form(body);
            synchronized (this) {
                if (path.startsWith("/files/")) {
                    byte[] content = null;
                    if (path.startsWith("/files/media/")) {
                        content = _media.get(path.substring("/files/media/".length()));
                    } else if (path.startsWith("/files/models/")) {
                        StoredModel model = _models.get(path.substring("/files/models/".length()).replace(".tflite", ""));
                        content = model == null ? null : model.file;
                    }
                    if (content == null) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    send(exchange, "application/octet-stream", content);
                    return;
                }
                reply(exchange, route(exchange, path, query, form));
            }
        } catch (Exception e) {
            reply(exchange, refused(500, String.valueOf(e.getMessage())));
        }
    }

    private String route(HttpExchange exchange, String path, String query, Map<String, String> form) throws Exception {
        if (path.equals("/ar/reco/markers/") && "find".equals(query)) {
            return ok(find(form));
        }
        if (path.equals("/ar/reco/markers/") && "findsimilar".equals(query)) {
            return ok(findSimilar(form));
        }
        if (path.equals("/ar/reco/markers/") && "sync".equals(query)) {
            return ok(sync(form));
        }
        if (path.startsWith("/ar/reco/markers/")) {
            String id = path.substring("/ar/reco/markers/".length()).replace("/", "");
            StoredMarker m = _markers.get(id);
            if (m == null) return refused(404, "marker not found");
            return ok(markerJson(m, "deviceCompleteInfo".equals(query)));
        }
        if (path.equals("/api/markers/")) {
            return ok(updateInfo());
        }
        if (path.startsWith("/ar/camera/")) {
            float[] c = _cameras.get(path.substring("/ar/camera/".length()));
            if (c == null) return refused(404, "device not calibrated");
            return ok(jsonString(Base64.getEncoder().encodeToString(CalibrationCodec.encode(c[0], c[1], c[2], c[3]))));
        }
        if (path.startsWith("/api/deep/models/")) {
            StoredModel m = _models.get(path.substring("/api/deep/models/".length()));
            if (m == null) return refused(404, "model not found");
            String host = exchange.getRequestHeaders().getFirst("Host");
            return ok("{\"id\":" + m.id + ",\"code\":" + jsonString(m.code) + ",\"hash\":" + jsonString(sha256(m.file))
                    + ",\"url\":" + jsonString("http://" + host + "/files/models/" + m.code + ".tflite?gettype=download")
                    + ",\"quantized\":" + m.quantized + ",\"height\":" + m.height + ",\"width\":" + m.width
                    + ",\"channel\":" + m.channel + ",\"batch\":" + m.batch + ",\"listClass\":" + m.listClass + "}");
        }
        if (path.equals("/ar/scenes/")) {
            return ok(scenes(form(query == null ? "" : query)));
        }
        if (path.startsWith("/ar/media/")) {
            String id = path.substring("/ar/media/".length());
            byte[] file = _media.get(id);
            if (file == null) return refused(404, "media not found");
            String host = exchange.getRequestHeaders().getFirst("Host");
            return ok("{\"id\":" + jsonString(id) + ",\"fileUrl\":" + jsonString("http://" + host + "/files/media/" + id + "?gettype=download")
                    + ",\"fileHash\":" + jsonString(sha256(file)) + "}");
        }
        return refused(404, "no such endpoint");
    }

    /**
     * The descriptor the device sends is its bytes cast one by one to chars.
     */
    private static byte[] descriptorBytes(String descriptor) {
        byte[] bytes = new byte[descriptor.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) descriptor.charAt(i);
        return bytes;
    }

    /**
     * The markers of the requested databases, published now.
     */
    private List<StoredMarker> candidates(Map<String, String> form) {
        List<String> codes = Arrays.asList(String.valueOf(form.get("dbCode")).split(","));
        Date now = new Date();
        List<StoredMarker> ret = new ArrayList<>();
        for (StoredMarker m : _markers.values()) {
            if (codes.contains(m.databaseCode) && m.isPublished(now)) ret.add(m);
        }
        return ret;
    }

    private String find(Map<String, String> form) {
        byte[] sent = descriptorBytes(String.valueOf(form.get("descriptor")));
        for (StoredMarker m : candidates(form)) {
            if (Arrays.equals(m.descriptor, sent)) return markerJson(m, true);
        }
        return "null";
    }

    /**
     * Bits that differ, with each byte of difference in length counted as eight.
     */
    private static int distance(byte[] a, byte[] b) {
        int d = 8 * Math.abs(a.length - b.length);
        for (int i = 0; i < Math.min(a.length, b.length); i++) d += Integer.bitCount((a[i] ^ b[i]) & 0xff);
        return d;
    }

    private String findSimilar(Map<String, String> form) {
        byte[] sent = descriptorBytes(String.valueOf(form.get("descriptor")));
        List<StoredMarker> found = candidates(form);
        found.sort((a, b) -> Integer.compare(distance(a.descriptor, sent), distance(b.descriptor, sent)));
        List<String> ids = new ArrayList<>();
        for (StoredMarker m : found) ids.add(jsonString(m.id));
        return "[" + String.join(",", ids) + "]";
    }

    /**
     * toDelete: sent ids the store no longer publishes; toUpdate: sent ids updated since the sent
     * date; toDownload: published, cached markers not sent, at most maxCapacity.
     */
    private String sync(Map<String, String> form) throws ParseException {
        List<String> ids = split(form.get("ids"));
        List<String> dates = split(form.get("updateDates"));
        int maxCapacity = Integer.parseInt(form.get("maxCapacity"));
        Date now = new Date();
        List<String> toDelete = new ArrayList<>(), toUpdate = new ArrayList<>(), toDownload = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            StoredMarker m = _markers.get(ids.get(i));
            if (m == null || !m.isPublished(now)) toDelete.add(jsonString(ids.get(i)));
            else if (m.updateDate.after(new SimpleDateFormat(DEVICE_DATE).parse(dates.get(i)))) toUpdate.add(jsonString(m.id));
        }
        for (StoredMarker m : _markers.values()) {
            if (toDownload.size() < maxCapacity && !ids.contains(m.id) && m.cacheEnabled && m.isPublished(now)) {
                toDownload.add(jsonString(m.id));
            }
        }
        return "{\"toDelete\":[" + String.join(",", toDelete) + "],\"toUpdate\":[" + String.join(",", toUpdate)
                + "],\"toDownload\":[" + String.join(",", toDownload) + "]}";
    }

    /**
     * The scenes of the marker and pattern code (0 when not sent), or the one scene asked for; in
     * the user's language where the marker has scenes in it.
     */
    private String scenes(Map<String, String> query) {
        String markerId = query.get("mfId");
        int patternCode = Integer.parseInt(query.getOrDefault("pCode", "0"));
        String sceneId = query.get("sceneId");
        List<StoredScene> found = new ArrayList<>();
        for (StoredScene scene : _scenes.values()) {
            if ((markerId == null || (scene.markerId.equals(markerId) && scene.patternCode == patternCode))
                    && (sceneId == null || scene.sceneId.equals(sceneId))) found.add(scene);
        }
        List<StoredScene> inLanguage = new ArrayList<>();
        for (StoredScene scene : found) {
            if (scene.language.equals(query.get("user_language"))) inLanguage.add(scene);
        }
        List<String> items = new ArrayList<>();
        for (StoredScene scene : inLanguage.isEmpty() ? found : inLanguage) {
            items.add("{\"markerId\":" + jsonString(scene.markerId) + ",\"patternCode\":" + scene.patternCode
                    + ",\"sceneId\":" + jsonString(scene.sceneId) + ",\"sceneJSON\":" + jsonString(scene.sceneJSON)
                    + ",\"updateDate\":" + jsonString(wsDate(scene.updateDate)) + ",\"cacheEnabled\":" + scene.cacheEnabled
                    + ",\"language\":" + jsonString(scene.language) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private static List<String> split(String list) {
        return list == null || list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(",\\s*"));
    }

    /**
     * The markers a device keeps: the published ones with the cache enabled.
     */
    private String updateInfo() {
        List<String> items = new ArrayList<>();
        int id = 0;
        Date now = new Date();
        for (StoredMarker m : _markers.values()) {
            id++;
            if (m.cacheEnabled && m.isPublished(now)) {
                items.add("{\"crsId\":" + jsonString(m.id) + ",\"updateDate\":" + jsonString(wsDate(m.updateDate)) + ",\"id\":" + id + "}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    private static String markerJson(StoredMarker m, boolean withDescriptor) {
        return "{\"markerId\":" + jsonString(m.id)
                + ",\"markerDescriptor\":" + jsonString(withDescriptor ? Base64.getEncoder().encodeToString(m.descriptor) : "")
                + ",\"markerCustomData\":" + jsonString(m.customData)
                + ",\"markerUpdateDate\":" + jsonString(wsDate(m.updateDate))
                + ",\"cacheEnabled\":" + m.cacheEnabled
                + ",\"arLogoEnabled\":" + m.arLogoEnabled
                + ",\"publishedFrom\":" + jsonString(wsDate(m.publishedFrom))
                + ",\"publishedTo\":" + jsonString(wsDate(m.publishedTo))
                + ",\"markerDatabase\":{\"id\":" + jsonString(m.databaseId) + ",\"code\":" + jsonString(m.databaseCode)
                + ",\"customData\":" + jsonString(m.databaseCustomData) + ",\"cloud\":" + m.databaseCloud + "}"
                + ",\"isGeolocalized\":" + m.geolocalized + "}";
    }

    // ---- replies

    private static String wsDate(Date d) {
        return new SimpleDateFormat(WS_DATE).format(d);
    }

    static String jsonString(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String ok(String data) {
        return "{\"result\":{\"success\":true,\"code\":200,\"message\":\"\"},\"data\":" + data + "}";
    }

    static String refused(int code, String message) {
        return "{\"result\":{\"success\":false,\"code\":" + code + ",\"message\":" + jsonString(message) + "},\"data\":null}";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x));
        return b.toString();
    }
}
