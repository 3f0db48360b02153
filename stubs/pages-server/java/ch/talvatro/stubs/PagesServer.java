/*
 * Stand-in for the app's pages API server, for tests and runs. It serves on loopback (127.0.0.1)
 * the JSON page list (all pages, or the children of one parent), the page archive row and its
 * zip file, each page's html (at page_serve/<id>/ and at the page's own url) and each
 * page's list image (PNG). Every answer is computed from the data file pages.json, which lies next
 * to this class on the class path; the html template is the only fixed text.
 */
package ch.talvatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * URL patterns, relative to {@link #getBaseUrl()}:
 * <ul>
 * <li>{@code api/1.0/pages} - JSON array of all pages; {@code ?parent_id=N} keeps the children of N
 * (top-level pages have parent_id -1).</li>
 * <li>{@code api/1.0/page_archive} - JSON array with the one archive row.</li>
 * <li>{@code api/1.0/page_archive/<archive id>.zip} - the archive: {@code <id>/index.html} and
 * {@code <id>/list_image} for every page.</li>
 * <li>{@code api/1.0/page_serve/<id>/} - the page's html.</li>
 * <li>{@code pages/<id>/} - the page's html (the "url" field).</li>
 * <li>{@code images/<id>/list_image.png} - the page's list image (the "list_image_url" field).</li>
 * </ul>
 * Anything else answers 404.
 */
public class PagesServer {

    private static final String API_PREFIX = "api/1.0/";
    private static final int ARCHIVE_ID = 1;
    private static final String OTHER_HOST_URL = "http://other-host.example/";

    private static final Pattern ARCHIVE_ZIP = Pattern.compile("/api/1\\.0/page_archive/(\\d+)\\.zip");
    private static final Pattern PAGE_SERVE = Pattern.compile("/api/1\\.0/page_serve/(-?\\d+)/?");
    private static final Pattern PAGE_URL = Pattern.compile("/pages/(-?\\d+)/?");
    private static final Pattern LIST_IMAGE = Pattern.compile("/images/(-?\\d+)/list_image\\.png");

    /** The pages as read from the data file, without the computed fields; guarded by itself. */
    private final List<JSONObject> pages = new ArrayList<>();

    private volatile boolean failing;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Loads the data file ch/talvatro/stubs/pages.json from the class path. */
    public PagesServer() throws IOException {
        InputStream in = PagesServer.class.getResourceAsStream("pages.json");
        if (in == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                in = loader.getResourceAsStream("ch/talvatro/stubs/pages.json");
            }
        }
        if (in == null) {
            throw new IOException("ch/talvatro/stubs/pages.json is not on the class path");
        }
        String text;
        try {
            text = new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                pages.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("pages.json is not a JSON array of objects", e);
        }
    }

    /**
     * Binds 127.0.0.1 on the given port (0: an ephemeral one); each request is served on a pool
     * thread.
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "pages-server-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** For example "http://127.0.0.1:41234/"; the app appends "api/1.0/". */
    public synchronized String getBaseUrl() {
        if (baseUrl == null) {
            throw new IllegalStateException("not started");
        }
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * Drops the page with this id, and the pages below it, from every later answer. The parent's
     * numchild, the archive and page_last_modified follow.
     */
    public void removePage(int id) {
        synchronized (pages) {
            Set<Integer> removed = new HashSet<>();
            removed.add(id);
            boolean grew = true;
            while (grew) {
                grew = false;
                for (JSONObject page : pages) {
                    if (!removed.contains(idOf(page)) && removed.contains(page.optInt("parent_id", -1))) {
                        removed.add(idOf(page));
                        grew = true;
                    }
                }
            }
            for (int i = pages.size() - 1; i >= 0; i--) {
                if (removed.contains(idOf(pages.get(i)))) {
                    pages.remove(i);
                }
            }
        }
    }

    /** While true, every request answers 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    // ---------------------------------------------------------------------------------------------
    // Request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (failing) {
                send(exchange, 500, "text/plain; charset=utf-8", utf8("Internal Server Error"));
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                send(exchange, 405, "text/plain; charset=utf-8", utf8("Method Not Allowed"));
                return;
            }
            route(exchange);
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain; charset=utf-8", utf8("Internal Server Error: " + e));
            } catch (IOException | RuntimeException ignored) {
                // Headers were already sent; closing below ends the exchange.
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String base = getBaseUrl();
        List<JSONObject> snapshot = snapshot();
        Matcher m;

        if (path.equals("/api/1.0/pages") || path.equals("/api/1.0/pages/")) {
            String parentParam = queryParameter(query, "parent_id");
            Integer parentId = null;
            if (parentParam != null) {
                try {
                    parentId = Integer.valueOf(parentParam.trim());
                } catch (NumberFormatException e) {
                    send(exchange, 400, "text/plain; charset=utf-8", utf8("parent_id must be an integer"));
                    return;
                }
            }
            JSONArray result = new JSONArray();
            for (JSONObject page : snapshot) {
                if (parentId == null || page.optInt("parent_id", -1) == parentId) {
                    result.put(pageJson(page, snapshot, base));
                }
            }
            sendJson(exchange, result);
        } else if (path.equals("/api/1.0/page_archive") || path.equals("/api/1.0/page_archive/")) {
            byte[] zip = archiveZip(snapshot, base);
            JSONObject row = new JSONObject();
            row.put("id", ARCHIVE_ID);
            row.put("archive_hash", sha1Hex(zip));
            row.put("archive_url", base + API_PREFIX + "page_archive/" + ARCHIVE_ID + ".zip");
            String newest = newestLastModified(snapshot);
            row.put("page_last_modified", newest == null ? JSONObject.NULL : newest);
            sendJson(exchange, new JSONArray().put(row));
        } else if ((m = ARCHIVE_ZIP.matcher(path)).matches() && Integer.parseInt(m.group(1)) == ARCHIVE_ID) {
            send(exchange, 200, "application/zip", archiveZip(snapshot, base));
        } else if ((m = PAGE_SERVE.matcher(path)).matches() || (m = PAGE_URL.matcher(path)).matches()) {
            JSONObject page = find(snapshot, m.group(1));
            if (page == null) {
                notFound(exchange, path);
            } else {
                send(exchange, 200, "text/html; charset=utf-8", utf8(html(page, snapshot, base)));
            }
        } else if ((m = LIST_IMAGE.matcher(path)).matches()) {
            JSONObject page = find(snapshot, m.group(1));
            if (page == null) {
                notFound(exchange, path);
            } else {
                send(exchange, 200, "image/png", listImage(idOf(page)));
            }
        } else {
            notFound(exchange, path);
        }
    }

    private static void notFound(HttpExchange exchange, String path) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", utf8("Not Found: " + path));
    }

    private static void sendJson(HttpExchange exchange, JSONArray array) throws IOException {
        send(exchange, 200, "application/json", utf8(array.toString()));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A positive length makes the server send Content-Length; -1 means an empty body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Computed answers

    private List<JSONObject> snapshot() {
        synchronized (pages) {
            List<JSONObject> copy = new ArrayList<>(pages);
            Collections.sort(copy, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Integer.compare(idOf(a), idOf(b));
                }
            });
            return copy;
        }
    }

    private static JSONObject pageJson(JSONObject page, List<JSONObject> all, String base) throws JSONException {
        int id = idOf(page);
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("cell_type", page.optString("cell_type"));
        json.put("depth", page.optInt("depth"));
        json.put("last_modified", page.optString("last_modified"));
        json.put("latitude", page.has("latitude") ? page.get("latitude") : JSONObject.NULL);
        json.put("list_image_url", listImageUrl(base, id));
        json.put("longitude", page.has("longitude") ? page.get("longitude") : JSONObject.NULL);
        json.put("numchild", children(all, id).size());
        json.put("page_type", page.optString("page_type"));
        json.put("parent_id", page.optInt("parent_id", -1));
        json.put("path", page.optString("path"));
        json.put("teaser", page.optString("teaser"));
        json.put("title", page.optString("title"));
        json.put("url", pageUrl(base, id));
        return json;
    }

    private static String pageUrl(String base, int id) {
        return base + "pages/" + id + "/";
    }

    private static String listImageUrl(String base, int id) {
        return base + "images/" + id + "/list_image.png";
    }

    private static List<JSONObject> children(List<JSONObject> all, int parentId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject page : all) {
            if (page.optInt("parent_id", -1) == parentId) {
                result.add(page);
            }
        }
        return result;
    }

    private static String newestLastModified(List<JSONObject> all) {
        String newest = null;
        for (JSONObject page : all) {
            String value = page.optString("last_modified", null);
            if (value != null && (newest == null || compareTimes(value, newest) > 0)) {
                newest = value;
            }
        }
        return newest;
    }

    private static int compareTimes(String a, String b) {
        try {
            return OffsetDateTime.parse(a).toInstant().compareTo(OffsetDateTime.parse(b).toInstant());
        } catch (RuntimeException e) {
            return a.compareTo(b);
        }
    }

    /** Zip entries follow id order and carry each page's last_modified, so equal data gives equal bytes. */
    private static byte[] archiveZip(List<JSONObject> all, String base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (JSONObject page : all) {
            int id = idOf(page);
            long time = entryTime(page);
            putEntry(zip, id + "/index.html", utf8(html(page, all, base)), time);
            putEntry(zip, id + "/list_image", listImage(id), time);
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static long entryTime(JSONObject page) {
        try {
            return OffsetDateTime.parse(page.optString("last_modified")).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data, long time) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The page that a page's links and Android.showEntry call point to: the first other page in
     * path order that is a plain leaf (page_type "Entry", no children), else the first other page.
     */
    private static JSONObject linkTarget(JSONObject page, List<JSONObject> all) {
        List<JSONObject> byPath = new ArrayList<>(all);
        Collections.sort(byPath, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("path").compareTo(b.optString("path"));
            }
        });
        JSONObject fallback = null;
        for (JSONObject other : byPath) {
            if (idOf(other) == idOf(page)) {
                continue;
            }
            if (fallback == null) {
                fallback = other;
            }
            if ("Entry".equals(other.optString("page_type")) && children(all, idOf(other)).isEmpty()) {
                return other;
            }
        }
        return fallback;
    }

    private static String html(JSONObject page, List<JSONObject> all, String base) {
        String title = escape(page.optString("title"));
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n");
        sb.append("<title>").append(title).append("</title>\n</head>\n<body>\n");
        sb.append("<h1>").append(title).append("</h1>\n");
        sb.append("<p class=\"teaser\">").append(escape(page.optString("teaser"))).append("</p>\n");
        JSONObject target = linkTarget(page, all);
        if ("InteractiveMapEntry".equals(page.optString("page_type")) && target != null) {
            String targetId = String.valueOf(idOf(target));
            sb.append("<p><a id=\"show-entry\" href=\"#\" onclick='Android.showEntry(\"")
                    .append(targetId).append("\"); return false;'>")
                    .append(escape(target.optString("title"))).append("</a></p>\n");
        }
        if (target != null) {
            sb.append("<p><a id=\"same-host-link\" href=\"").append(escape(pageUrl(base, idOf(target))))
                    .append("\">").append(escape(target.optString("title"))).append("</a></p>\n");
        }
        sb.append("<p><a id=\"other-host-link\" href=\"").append(OTHER_HOST_URL)
                .append("\">other-host.example</a></p>\n");
        sb.append("</body>\n</html>\n");
        return sb.toString();
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An 8x8 solid RGB PNG whose colour is derived from the page id. */
    private static byte[] listImage(int id) throws IOException {
        int size = 8;
        int r = (id * 97 + 60) & 0xff;
        int g = (id * 57 + 120) & 0xff;
        int b = (id * 31 + 180) & 0xff;

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter type: none
            for (int x = 0; x < size; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(compressed, new Deflater(Deflater.BEST_COMPRESSION));
        deflate.write(raw.toByteArray());
        deflate.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, size);
        writeInt(header, size);
        header.write(8); // bit depth
        header.write(2); // colour type: truecolour
        header.write(0); // compression
        header.write(0); // filter
        header.write(0); // interlace
        writeChunk(png, "IHDR", header.toByteArray());
        writeChunk(png, "IDAT", compressed.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static int idOf(JSONObject page) {
        return page.optInt("id", Integer.MIN_VALUE);
    }

    private static JSONObject find(List<JSONObject> all, String id) {
        int wanted;
        try {
            wanted = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return null;
        }
        for (JSONObject page : all) {
            if (idOf(page) == wanted) {
                return page;
            }
        }
        return null;
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String sha1Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
