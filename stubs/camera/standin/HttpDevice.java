// Part of the camera/dock stand-in (stubs/camera, not the real device): the camera and the dock that
// speak JSON over HTTP on port 9999. POST / takes {"seq":n,"token":T,"msg_id":N,...} and answers
// {"rval":R,"msg_id":N,...}; GET /download/<[collection/]uri> and /playback/<...> serve the media
// (with byte ranges), PUT /upload/<name> stores a firmware file, GET /camera (live view) sends no stream.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HttpDevice {
    private final DeviceStandIn d;

    private HttpDevice(DeviceStandIn d) {
        this.d = d;
    }

    static void start(DeviceStandIn d) throws IOException {
        HttpDevice dev = new HttpDevice(d);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(d.address), 9999), 0);
        http.createContext("/", dev::exchange);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        d.addServer(() -> http.stop(0));
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/")) {
                byte[] body = read(ex);
                Map<String, Object> reply;
                synchronized (d) {
                    reply = answer(Json.parseObject(new String(body, StandardCharsets.UTF_8)));
                }
                byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } else if (method.equals("GET") && (path.startsWith("/download/") || path.startsWith("/playback/"))) {
                String uri = path.substring(path.indexOf('/', 1) + 1);
                byte[] bytes = d.media.bytes(null, uri);
                serveBytes(ex, bytes);
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                File f = d.firmwareFile(path.substring("/upload/".length()));
                try (OutputStream o = new FileOutputStream(f)) {
                    MediaFolder.copy(ex.getRequestBody(), o);
                }
                ex.sendResponseHeaders(200, -1);
            } else if (path.startsWith("/camera")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MediaFolder.copy(ex.getRequestBody(), b);
        return b.toByteArray();
    }

    static void serveFile(HttpExchange ex, File f) throws IOException {
        try {
            serveBytes(ex, f == null ? null : Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    /** 200 with the bytes, 206 with the asked range ("Range: bytes=n-[m]"), 404 for no file. */
    static void serveBytes(HttpExchange ex, byte[] bytes) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = bytes.length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-");
            from = Math.min(Integer.parseInt(p[0].trim()), bytes.length);
            if (p.length > 1 && !p[1].trim().isEmpty()) to = Math.min(Integer.parseInt(p[1].trim()), bytes.length - 1);
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int len = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len > 0) ex.getResponseBody().write(bytes, from, len);
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static int num(Map<String, Object> req, String key, int def) {
        Object v = req.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Map<String, Object> req, String key) {
        Object v = req.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<Object>) v) out.add(String.valueOf(o));
        }
        return out;
    }

    Map<String, Object> answer(Map<String, Object> req) throws IOException {
        int id = num(req, "msg_id", 0);
        Map<String, Object> r = Json.obj("seq", req.get("seq"), "rval", 0, "msg_id", id);
        if (id == 0x20000001) {
            d.token = UUID.randomUUID().toString().replace("-", "");
            r.put("token", d.token);
            return r;
        }
        if (d.token == null || !d.token.equals(req.get("token"))) {
            r.put("rval", -4);
            return r;
        }
        handle(id, req, r);
        return r;
    }

    private void handle(int id, Map<String, Object> req, Map<String, Object> r) throws IOException {
        MediaFolder m = d.media;
        String collection = str(req, "collection");
        switch (id) {
            case 0x20000002: // logout / reboot
                d.token = null;
                break;
            case 0x20000008:
                if (str(req, "type").equals("upgrade")) {
                    int wait = d.upgrade(str(req, "param"));
                    if (wait < 0) r.put("rval", -1);
                    else r.put("wait_time", wait);
                } else if (str(req, "type").equals("reset")) {
                    d.resetSettings();
                } else {
                    r.put("rval", -1);
                }
                break;
            case 0x20000009:
                r.put("product_model", d.kind == DeviceStandIn.Kind.DOCK ? "DOCK-HTTP" : "CAM-HTTP");
                r.put("product_name", d.kind == DeviceStandIn.Kind.DOCK ? "Charging dock (stand-in)" : "Wearable camera (stand-in)");
                r.put("product_id", d.kind == DeviceStandIn.Kind.DOCK ? 3 : 2);
                r.put("hw_id", d.kind == DeviceStandIn.Kind.DOCK ? "STANDIN-DOCK-HW1" : "STANDIN-HTTP-HW1");
                r.put("hw_version", "1.0");
                r.put("sw_version", d.firmware);
                r.put("platform", "standin");
                for (String port : Arrays.asList("preview_port", "playback_port", "download_port", "upload_port")) r.put(port, 9999);
                break;
            case 0x2000000D:
                d.clockOffset = num(req, "system_time", 0) * 1000L - System.currentTimeMillis();
                break;
            case 0x20000012: {
                String type = str(req, "type");
                if (type.equals("format")) {
                    m.format(collection);
                    break;
                }
                DeviceStandIn.Task t = d.startTask(type, d.token, collection);
                if (t == null) {
                    r.put("rval", -12);
                } else {
                    r.put("session_id", t.id);
                    r.put("uri", t.uri);
                }
                break;
            }
            case 0x20000013: {
                DeviceStandIn.Task t = d.task(num(req, "session_id", -1));
                if (t == null) r.put("rval", -1);
                else d.endTask(t, num(req, "count", 1));
                break;
            }
            case 0x20000016:
                status(r);
                break;
            case 0x20000017: // start_preview, stop_preview, enter_album, exit_album
                break;
            case 0x10000001: // Wi-Fi restart
                r.put("wait_time", 5);
                break;
            case 0x10000003:
                r.put("mode", "ap");
                r.put("ssid", Base64.getEncoder().encodeToString(d.reportedSsid().getBytes(StandardCharsets.UTF_8)));
                r.put("passwd", Base64.getEncoder().encodeToString(d.password.getBytes(StandardCharsets.UTF_8)));
                r.put("ip", d.address);
                r.put("mask", "255.255.255.0");
                r.put("dhcp", "on");
                r.put("channel", d.channel);
                r.put("max_sta", 4);
                break;
            case 0x10000004:
                d.ssid = new String(Base64.getMimeDecoder().decode(str(req, "ssid")), StandardCharsets.UTF_8);
                d.password = new String(Base64.getMimeDecoder().decode(str(req, "passwd")), StandardCharsets.UTF_8);
                d.channel = num(req, "channel", d.channel);
                d.unnamed = false;
                break;
            case 0x01000001:
            case 0x08000001:
                for (String key : keys(req, id == 0x01000001)) r.put(key, d.options.get(key));
                break;
            case 0x01000002:
            case 0x08000002:
                for (String key : keys(req, id == 0x01000002)) r.put(key, d.values.get(key));
                break;
            case 0x01000003:
            case 0x08000003:
                // settings stay as they are while a recording runs
                if (d.recording() || !d.set(str(req, "type"), req.get("param"))) r.put("rval", -1);
                break;
            case 0x04000001: {
                List<Object> l = new ArrayList<>();
                if (m.collections) {
                    for (String c : m.listCollections()) l.add(Json.obj("name", c));
                }
                r.put("list", l);
                break;
            }
            case 0x04000002: {
                List<String> types = list(req, "types");
                if (types.isEmpty()) types = Arrays.asList(MediaFolder.TYPES);
                for (String t : types) r.put(t, TcpCamera.count(m.files(collection), t));
                break;
            }
            case 0x04000005:
                for (String field : list(req, "fields")) {
                    r.put(field, (int) ((field.equals("free") ? d.freeBytes() : d.capacityBytes) / 1024));
                }
                break;
            case 0x04000006: {
                List<Object> items = new ArrayList<>();
                for (File f : m.page(collection, str(req, "last_uri"), num(req, "count", 0), list(req, "types"))) {
                    items.add(Json.obj("uri", MediaFolder.uri(f), "locked", m.locked.contains(f.getName()), "size", f.length(),
                            "screen_size", MediaFolder.screenSize(f),
                            "duration", MediaFolder.isPhoto(f.getName()) ? 0 : (int) Math.max(1, f.length() / (16 * 1024)),
                            "count", 1));
                }
                r.put("list", items);
                r.put("collection", collection);
                break;
            }
            case 0x04000007: {
                List<Object> items = new ArrayList<>();
                int no = 1;
                for (File f : m.page(collection, str(req, "last_uri"), num(req, "count", 0), null)) {
                    items.add(Json.obj("no", no++, "filename", f.getName(), "size", f.length(),
                            "screen_size", MediaFolder.screenSize(f)));
                }
                r.put("list", items);
                r.put("collection", collection);
                break;
            }
            case 0x04000008: {
                File f = m.find(collection, str(req, "uri"));
                if (f == null) r.put("rval", -1);
                else r.putAll(TcpCamera.info(f, collection, m.locked.contains(f.getName())));
                break;
            }
            case 0x0400000A: {
                List<Object> fails = new ArrayList<>();
                for (String uri : list(req, "uri_list")) {
                    if (!m.delete(collection, uri)) fails.add(Json.obj("uri", uri, "reason", "EC_NOT_EXISTED"));
                }
                r.put("rval", fails.size());
                r.put("fail_list", fails);
                break;
            }
            case 0x0400000B:
                r.put("photo_count", d.photoCount());
                r.put("video_duration", d.videoSeconds());
                break;
            case 0x0400000E: {
                boolean lock = !str(req, "type").contains("unlock");
                List<Object> results = new ArrayList<>();
                for (String uri : list(req, "uri_list")) {
                    File f = m.find(collection, uri);
                    if (f != null) {
                        if (lock) m.locked.add(f.getName());
                        else m.locked.remove(f.getName());
                    }
                    results.add(Json.obj("uri", uri, "new_uri", uri, "code", f != null ? 0 : -1));
                }
                r.put("result_list", results);
                break;
            }
            default:
                r.put("rval", -1);
        }
    }

    /** The setting keys asked for ("types", all when empty) of the system or the capture group. */
    private List<String> keys(Map<String, Object> req, boolean system) {
        List<String> asked = list(req, "types");
        List<String> out = new ArrayList<>();
        for (String key : d.options.keySet()) {
            if (DeviceStandIn.HTTP_SYSTEM_KEYS.contains(key) == system && (asked.isEmpty() || asked.contains(key))) out.add(key);
        }
        return out;
    }

    private void status(Map<String, Object> r) {
        List<Object> sessions = new ArrayList<>();
        if (!d.foregroundRunning()) {
            sessions.add(Json.obj("session_id", 0, "type", "idle", "count", 0, "duration", 0, "owner_token", "",
                    "emergency", false, "priority", 0, "status", "finished", "uri", "", "collection", "", "last_error", 0));
        }
        for (DeviceStandIn.Task t : d.pollTasks()) {
            sessions.add(Json.obj("session_id", t.id, "type", t.type, "count", t.count,
                    "duration", (int) ((System.currentTimeMillis() + d.clockOffset - t.start) / 1000),
                    "owner_token", t.owner == null ? "" : t.owner, "emergency", t.emergency, "priority", t.priority, "status", t.status,
                    "uri", t.uri, "output_low_quality", false, "collection", t.collection,
                    "loop_record", String.valueOf(d.values.get("loop_record")), "last_error", t.lastError));
        }
        r.put("sessions", sessions);
        r.put("battery", Json.obj("percent", d.battery, "online", d.kind == DeviceStandIn.Kind.DOCK ? "online" : "offline",
                "charging", d.charging ? "charging" : "discharging", "health", "good"));
        r.put("storage", TcpCamera.storage(d));
    }
}
