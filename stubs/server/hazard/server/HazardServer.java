package hazard.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the Hazard Report app's HTTP server (not the real one), for tests and local runs.
 * It answers from its data folder, which it reads on every request and writes through, so a person
 * may edit the files while it runs. Data folder layout (plain JSON; a missing file means empty):
 * <ul>
 * <li>hazards.json: array of reports {id, title, detail, address, name, contact, latitude, longitude,
 * createOn, handled ("YES"/"NO", a person sets "YES"), commentNum, filePaths (first file), files [paths]}</li>
 * <li>comments.json: array of comments {id, hazardId, comment, createOn}</li>
 * <li>replays.json: array of replies from the organisations, each with a hazardId; written by a person</li>
 * <li>files/: uploaded files, stored as files/&lt;hazardId&gt;/&lt;n&gt;_&lt;name&gt;</li>
 * <li>update.json: optional {appId, id, verCode, verName, desc, file (path of the package in the data folder)}</li>
 * </ul>
 * App requests live under {@link #APP_PATH}, update requests under /mobile/wa/. Binds 127.0.0.1 only.
 */
public class HazardServer {
    public static final String APP_PATH = "/hazard/";
    private static final String HAZ = "hazards.json", COM = "comments.json";
    private static final String[] FIELDS = {"title", "detail", "address", "name", "contact", "latitude", "longitude"};
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final File dir;
    private final int port;
    private HttpServer server;

    public HazardServer(File dataDir, int port) {
        this.dir = dataDir;
        this.port = port;
    }

    public HazardServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange x) {
        try {
            Object r = route(x, x.getRequestMethod() + " " + x.getRequestURI().getPath(), parse(x.getRequestURI().getRawQuery()));
            if (r == null) x.sendResponseHeaders(404, -1);
            else if (r instanceof JsonElement) send(x, "application/json; charset=utf-8", gson.toJson((JsonElement) r).getBytes(UTF_8));
        } catch (Exception e) {
            try {
                send(x, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    /** Answers a JsonElement, or null for 404, or Boolean.TRUE when it sent the answer itself. */
    private Object route(HttpExchange x, String key, Map<String, String> q) throws IOException {
        String a = "GET " + APP_PATH;
        if (key.equals(a + "hazards")) {
            String kw = q.getOrDefault("keyword", "").toLowerCase();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : objects(read(HAZ)))
                if ((str(o, "title") + "\n" + str(o, "detail") + "\n" + str(o, "address")).toLowerCase().contains(kw)) rows.add(o);
            rows.sort(Comparator.comparingLong(HazardServer::id).reversed());
            return page(rows, q);
        }
        if (key.equals("POST " + APP_PATH + "hazard")) return postHazard(x);
        if (key.equals(a + "file.do")) {
            File f = inside(q.get("file"));
            if (f == null) return null;
            BufferedImage img = "1".equals(q.get("type")) ? ImageIO.read(f) : null;
            if (img == null) send(x, type(f.getName()), Files.readAllBytes(f.toPath()));
            else {
                double s = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) Math.round(img.getWidth() * s)), h = Math.max(1, (int) Math.round(img.getHeight() * s));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = small.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "png", out);
                send(x, "image/png", out.toByteArray());
            }
            return true;
        }
        if (key.equals("GET /mobile/wa/update")) {
            JsonObject u = update("appId", q.get("appId"));
            if (u == null) return null;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "verCode", "verName", "desc"}) if (u.has(k)) r.add(k, u.get(k));
            return r;
        }
        if (key.equals("GET /mobile/wa/updateApk")) {
            JsonObject u = update("id", q.get("id"));
            File f = u == null ? null : inside(str(u, "file"));
            if (f == null) return null;
            send(x, type(f.getName()), Files.readAllBytes(f.toPath()));
            return true;
        }
        boolean post = key.equals("POST " + APP_PATH + "comment");
        if (post) q = parse(new String(x.getRequestBody().readAllBytes(), UTF_8));
        // The rest are about one report.
        JsonArray hazards = read(HAZ);
        JsonObject hz = null;
        for (JsonObject o : objects(hazards)) if (str(o, "id").equals(q.get("hazardId"))) hz = o;
        if (hz == null) return null;
        String hid = str(hz, "id");
        if (key.equals(a + "hazardFiles")) return hz.has("files") ? hz.get("files") : new JsonArray();
        if (key.equals(a + "hazardReplays")) {
            JsonArray r = new JsonArray();
            for (JsonObject o : objects(read("replays.json"))) if (str(o, "hazardId").equals(hid)) r.add(o);
            return r;
        }
        JsonArray comments = read(COM);
        if (key.equals(a + "hazardComments")) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : objects(comments)) if (str(o, "hazardId").equals(hid)) rows.add(o);
            rows.sort(Comparator.comparingLong(HazardServer::id));
            JsonObject r = page(rows, q);
            r.remove("page");
            r.remove("pageSize");
            return r;
        }
        if (!post) return null;
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextId(comments)));
        c.addProperty("hazardId", hid);
        c.addProperty("comment", q.getOrDefault("comment", ""));
        c.addProperty("createOn", now());
        comments.add(c);
        hz.addProperty("commentNum", String.valueOf(num(str(hz, "commentNum"), 0) + 1));
        write(COM, comments);
        write(HAZ, hazards);
        return c;
    }

    private JsonObject postHazard(HttpExchange x) throws IOException {
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) throw new IOException("not multipart: " + ct);
        String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        JsonArray hazards = read(HAZ);
        long id = nextId(hazards);
        Map<String, String> fields = new HashMap<>();
        JsonArray files = new JsonArray();
        for (String part : body.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            String name = attr(head, "name"), fn = attr(head, "filename");
            if (fn == null) fields.put(name, new String(val.getBytes(ISO_8859_1), UTF_8));
            else if ("imageFiles".equals(name) && !fn.isEmpty()) {
                fn = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1).replaceAll("[^\\w.-]", "_");
                String rel = "files/" + id + "/" + (files.size() + 1) + "_" + fn;
                File out = new File(dir, rel);
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), val.getBytes(ISO_8859_1));
                files.add(rel);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id));
        for (String k : FIELDS) o.addProperty(k, fields.getOrDefault(k, ""));
        o.addProperty("createOn", now());
        o.addProperty("handled", "NO");
        o.addProperty("commentNum", "0");
        if (files.size() > 0) o.add("filePaths", files.get(0));
        o.add("files", files);
        hazards.add(o);
        write(HAZ, hazards);
        return o;
    }

    private static String attr(String head, String k) {
        Matcher m = Pattern.compile("[;\\s]" + k + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static JsonObject page(List<JsonObject> list, Map<String, String> q) {
        long p = Math.max(1, num(q.get("page"), 1)), s = num(q.get("pageSize"), 10);
        if (s < 1) s = 10;
        JsonArray rows = new JsonArray();
        for (long i = (p - 1) * s; i < list.size() && i < p * s; i++) rows.add(list.get((int) i));
        JsonObject r = new JsonObject();
        r.addProperty("total", list.size());
        r.addProperty("page", p);
        r.addProperty("pageSize", s);
        r.add("rows", rows);
        return r;
    }

    private JsonObject update(String k, String v) throws IOException {
        File f = new File(dir, "update.json");
        if (!f.isFile()) return null;
        JsonElement e = JsonParser.parseString(Files.readString(f.toPath()));
        return e.isJsonObject() && str(e.getAsJsonObject(), k).equals(v) ? e.getAsJsonObject() : null;
    }

    /** The file at the given path inside the data folder, or null if it is outside or missing. */
    private File inside(String path) throws IOException {
        if (path == null) return null;
        File f = new File(dir, path).getCanonicalFile();
        return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) && f.isFile() ? f : null;
    }

    private JsonArray read(String name) throws IOException {
        File f = new File(dir, name);
        JsonElement e = f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())) : null;
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private void write(String name, JsonArray a) throws IOException {
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), gson.toJson(a), UTF_8);
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long id(JsonObject o) {
        return num(str(o, "id"), 0);
    }

    private static long nextId(JsonArray a) {
        long max = 0;
        for (JsonObject o : objects(a)) max = Math.max(max, id(o));
        return max + 1;
    }

    private static long num(String s, long def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        return m;
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private static void send(HttpExchange x, String type, byte[] b) throws IOException {
        send(x, 200, type, b);
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }
}
