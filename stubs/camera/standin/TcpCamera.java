// Part of the camera/dock stand-in (stubs/camera, not the real device): the camera that speaks JSON
// over TCP. Commands {"token":T,"msg_id":N,...} on port 7878 get {"rval":R,"msg_id":N,...}; file
// bytes (segments, thumbnails) go out and firmware uploads come in on the data port 8787; album
// video plays over HTTP on port 8000 ("<name>_L.MP4"). Live view (RTSP) sends no stream.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class TcpCamera {
    private final DeviceStandIn d;
    private volatile Socket data;
    private volatile File uploadFile;
    private long uploadSize;
    private String uploadMd5;
    private int token;

    private TcpCamera(DeviceStandIn d) {
        this.d = d;
    }

    static void start(DeviceStandIn d) throws IOException {
        TcpCamera cam = new TcpCamera(d);
        InetAddress addr = InetAddress.getByName(d.address);
        ServerSocket cmd = new ServerSocket();
        cmd.bind(new InetSocketAddress(addr, 7878));
        d.addServer(cmd);
        ServerSocket dataServer = new ServerSocket();
        dataServer.bind(new InetSocketAddress(addr, 8787));
        d.addServer(dataServer);
        HttpServer http = HttpServer.create(new InetSocketAddress(addr, 8000), 0);
        http.createContext("/", ex -> HttpDevice.serveFile(ex, d.media.find(null, ex.getRequestURI().getPath().replace("_L.MP4", ".MP4"))));
        http.start();
        d.addServer(() -> http.stop(0));
        accept(d, cmd, cam::serveCommands);
        accept(d, dataServer, cam::serveData);
    }

    interface Handler {
        void serve(Socket s) throws IOException;
    }

    private static void accept(DeviceStandIn d, ServerSocket server, Handler h) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    d.addServer(s); // closed when the stand-in stops
                    Thread c = new Thread(() -> {
                        try (Socket sock = s) {
                            h.serve(sock);
                        } catch (IOException ignored) {
                        }
                    }, "standin-tcp-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-tcp-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Reads brace-balanced JSON requests and answers each. */
    private void serveCommands(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        StringBuilder buf = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int c; (c = in.read()) >= 0; ) {
            char ch = (char) c;
            if (depth == 0 && ch != '{') continue;
            buf.append(ch);
            if (quoted) {
                if (ch == '\\') buf.append((char) in.read());
                else if (ch == '"') quoted = false;
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                Map<String, Object> reply = answer(Json.parseObject(buf.toString()));
                buf.setLength(0);
                out.write(Json.write(reply).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** The data port: keeps the connection for file bytes, and stores uploaded bytes. */
    private void serveData(Socket s) throws IOException {
        data = s;
        InputStream in = s.getInputStream();
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            synchronized (this) {
                if (uploadFile != null) {
                    try (OutputStream o = new FileOutputStream(uploadFile, true)) {
                        o.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** A request's single argument: the app sends it as "type" (one argument) or "param". */
    private static String arg(Map<String, Object> req) {
        return req.containsKey("type") ? str(req, "type") : str(req, "param");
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
        return v instanceof List ? (List<String>) v : new ArrayList<>();
    }

    Map<String, Object> answer(Map<String, Object> req) throws IOException {
        int id = num(req, "msg_id", 0);
        Map<String, Object> r = Json.obj("rval", 0, "msg_id", id);
        if (id == 257) {
            token = 1 + new Random().nextInt(1000000);
            r.put("param", token);
            return r;
        }
        if (token == 0 || num(req, "token", -1) != token) {
            r.put("rval", -4);
            return r;
        }
        synchronized (d) {
            handle(id, req, r);
        }
        return r;
    }

    private void handle(int id, Map<String, Object> req, Map<String, Object> r) throws IOException {
        MediaFolder m = d.media;
        switch (id) {
            case 258: // end of session
                token = 0;
                break;
            case 259: // the camera module's (live view's) start and stop: no stream is sent here
            case 260:
                break;
            case 261: { // data stream: the phone opens a new connection to the data port next
                Socket old = data;
                data = null;
                if (old != null) old.close();
                break;
            }
            case 2: {
                String key = str(req, "type");
                String value = str(req, "param");
                if (key.equals("camera_clock")) {
                    try {
                        d.clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime() - System.currentTimeMillis();
                    } catch (java.text.ParseException e) {
                        r.put("rval", -1);
                    }
                } else if (!d.set(key, value)) {
                    r.put("rval", -1);
                }
                r.put("type", key);
                break;
            }
            case 3: {
                List<Object> param = new ArrayList<>();
                for (Map.Entry<String, Object> e : d.values.entrySet()) param.add(Json.obj(e.getKey(), String.valueOf(e.getValue())));
                r.put("param", param);
                break;
            }
            case 4: // format the card ("C")
                m.format(null);
                break;
            case 5:
                r.put("param", (int) ((arg(req).equals("free") ? d.freeBytes() : d.capacityBytes) / 1024));
                break;
            case 1537: // Wi-Fi restart
                r.put("wait_time", 5);
                break;
            case 0x10000003: {
                int wait = d.upgrade(str(req, "filename"));
                if (wait < 0) r.put("rval", -1);
                else r.put("wait_time", wait);
                break;
            }
            case 0x10000005: // stop data transfer
                break;
            case 0x1000000C:
                status(r);
                break;
            case 0x10000102: {
                byte[] bytes = m.bytes(null, str(req, "uri"));
                if (bytes == null) r.put("rval", -1);
                else r.put("md5sum", MediaFolder.md5(bytes));
                break;
            }
            case 0x10000103: {
                List<String> types = str(req, "filter").isEmpty() ? null : Arrays.asList(str(req, "filter").split("\\|"));
                List<Object> items = new ArrayList<>();
                for (File f : m.page(null, str(req, "last_uri"), num(req, "count", 0), types)) items.add(item(f));
                r.put("list", items);
                break;
            }
            case 0x10000104: {
                File f = m.find(null, str(req, "uri"));
                if (f == null) r.put("rval", -1);
                else r.putAll(info(f, null, m.locked.contains(f.getName())));
                break;
            }
            case 0x10000105:
                fetch(req, r);
                break;
            case 0x10000106: {
                String type = str(req, "type");
                List<String> keys = type.equals("all")
                        ? Arrays.asList("image", "video", "burst", "elapsed", "loop", "total_photos", "emergency")
                        : Arrays.asList(type.split("\\|"));
                for (String k : keys) r.put(k, count(m.files(null), k));
                break;
            }
            case 0x10000107: {
                List<Object> fails = new ArrayList<>();
                for (String uri : list(req, "uri_list")) {
                    if (!m.delete(null, uri)) fails.add(Json.obj("uri", uri, "reason", "EC_NOT_EXISTED"));
                }
                r.put("success", fails.isEmpty() ? "all" : "partial");
                r.put("fail_list", fails);
                break;
            }
            case 0x10000109: {
                List<Object> items = new ArrayList<>();
                int no = 1;
                for (File f : m.page(null, str(req, "last_uri"), num(req, "count", 0), null)) {
                    items.add(Json.obj("no", no++, "uri", MediaFolder.uri(f), "filename", f.getName(),
                            "modified_time", time(f), "size", f.length(), "screen_size", MediaFolder.screenSize(f)));
                }
                r.put("dir", "/DCIM");
                r.put("list", items);
                break;
            }
            case 0x1000010C:
                r.put("photo_count", d.photoCount());
                r.put("video_duration", d.videoSeconds());
                break;
            case 0x1000010D: {
                uploadFile = d.firmwareFile(str(req, "filename"));
                uploadFile.delete();
                uploadSize = num(req, "size", 0);
                uploadMd5 = str(req, "md5sum");
                r.put("filename", uploadFile.getName());
                break;
            }
            case 0x1000010E: {
                File f = d.firmwareFile(str(req, "filename"));
                // the file's last bytes may still be on their way on the data port
                for (int wait = 0; wait < 150 && f.length() < uploadSize; wait++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                boolean ok = f.isFile() && f.length() == uploadSize
                        && MediaFolder.md5(Files.readAllBytes(f.toPath())).equalsIgnoreCase(uploadMd5);
                uploadFile = null;
                if (!ok) r.put("rval", -1);
                break;
            }
            case 0x10000110: {
                boolean lock = str(req, "type").contains("lock") && !str(req, "type").contains("unlock");
                List<Object> results = new ArrayList<>();
                boolean all = true;
                for (String uri : list(req, "uri_list")) {
                    File f = m.find(null, uri);
                    if (f != null) {
                        if (lock) m.locked.add(f.getName());
                        else m.locked.remove(f.getName());
                    }
                    all &= f != null;
                    results.add(Json.obj("uri", uri, "new_uri", uri, "reason", f != null ? "EC_NONE" : "EC_NOT_EXISTED"));
                }
                r.put("success", all ? "all" : "partial");
                r.put("result_list", results);
                break;
            }
            case 0x10000203:
                r.put("param", wifi());
                break;
            case 0x10000204: {
                Object p = req.get("param");
                @SuppressWarnings("unchecked")
                Map<String, Object> w = p instanceof Map ? (Map<String, Object>) p : Json.parseObject(String.valueOf(p));
                d.ssid = new String(Base64.getMimeDecoder().decode(str(w, "ssid")), StandardCharsets.UTF_8);
                d.password = new String(Base64.getMimeDecoder().decode(str(w, "passwd")), StandardCharsets.UTF_8);
                d.channel = num(w, "channel", d.channel);
                d.unnamed = false;
                break;
            }
            case 0x10000207:
                r.put("name", "CAM-TCP");
                r.put("description", "Wearable camera (stand-in)");
                r.put("product_id", 1);
                r.put("vendor_id", 1);
                r.put("hw_id", "STANDIN-TCP-HW1");
                r.put("hw_version", "1.0");
                r.put("sw_version", d.firmware);
                break;
            case 0x1000020B: {
                Map<String, Object> param = new LinkedHashMap<>();
                for (Map.Entry<String, List<Object>> e : d.options.entrySet()) {
                    param.put(e.getKey(), Json.obj("permission", "settable", "options", e.getValue()));
                }
                r.put("param", param);
                break;
            }
            case 0x10000301: {
                DeviceStandIn.Task t = d.startTask(arg(req), String.valueOf(token), null);
                if (t == null) {
                    r.put("rval", -17);
                } else {
                    r.put("seq", t.id);
                    r.put("uri", t.uri);
                }
                break;
            }
            case 0x10000302: {
                DeviceStandIn.Task t = d.task(num(req, "seq", -1));
                if (t == null) r.put("rval", -1);
                else d.endTask(t, num(req, "count", 1));
                break;
            }
            case 0x10000401:
                d.remotes.put(str(req, "mac"), str(req, "name"));
                break;
            case 0x10000402:
                if (d.remotes.remove(str(req, "mac")) == null) r.put("rval", -1);
                break;
            case 0x10000403: {
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, String> e : d.remotes.entrySet()) l.add(e.getKey() + ":" + e.getValue());
                r.put("list", l);
                break;
            }
            default:
                r.put("rval", -1);
        }
    }

    private Map<String, Object> wifi() {
        return Json.obj("mode", "ap",
                "ssid", Base64.getEncoder().encodeToString(d.reportedSsid().getBytes(StandardCharsets.UTF_8)),
                "passwd", Base64.getEncoder().encodeToString(d.password.getBytes(StandardCharsets.UTF_8)),
                "ip", d.address, "mask", "255.255.255.0", "dhcp", "on", "channel", d.channel, "max_sta", 4);
    }

    private void status(Map<String, Object> r) {
        List<Object> tasks = new ArrayList<>();
        if (!d.foregroundRunning()) {
            tasks.add(Json.obj("seq", 0, "type", "idle", "count", 0, "duration", 0, "emergency", false, "priority", 0,
                    "status", "finished", "uri", "", "last_error", "EC_NONE", "owner_token", 0));
        }
        for (DeviceStandIn.Task t : d.pollTasks()) {
            tasks.add(Json.obj("seq", t.id, "type", t.type, "count", t.count,
                    "duration", (int) ((System.currentTimeMillis() + d.clockOffset - t.start) / 1000), "emergency", t.emergency,
                    "priority", t.priority, "status", t.status, "uri", t.uri, "loop_record", String.valueOf(d.values.get("record_loop")),
                    "last_error", t.lastError == 0 ? "EC_NONE" : "EC_SPACE", "owner_token", t.owner == null ? 0 : Integer.parseInt(t.owner)));
        }
        r.put("tasks", tasks);
        r.put("battery", Json.obj("percent", d.battery, "charging", d.charging, "temperature", "normal"));
        r.put("storage", storage(d));
    }

    static Map<String, Object> storage(DeviceStandIn d) {
        return Json.obj("last_error", d.freeBytes() < 4L * 1024 * 1024 ? -12 : 0,
                "remain_photo_count", d.photoCount(), "remain_video_duration", d.videoSeconds());
    }

    /** Answers a segment request and sends the bytes on the data port. */
    private void fetch(Map<String, Object> req, Map<String, Object> r) throws IOException {
        byte[] bytes = d.media.bytes(null, str(req, "uri"));
        // the phone connects the data port just before it asks (msg 261): give its connect a moment
        for (int wait = 0; wait < 150 && (data == null || data.isClosed()); wait++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        Socket s = data;
        if (bytes == null || s == null) {
            r.put("rval", -1);
            return;
        }
        int offset = Math.min(num(req, "offset", 0), bytes.length);
        int size = num(req, "fetch_size", 0);
        int end = size > 0 ? Math.min(bytes.length, offset + size) : bytes.length;
        r.put("size", bytes.length);
        r.put("rem_size", end - offset);
        byte[] part = Arrays.copyOfRange(bytes, offset, end);
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(20);
                OutputStream o = s.getOutputStream();
                o.write(part);
                o.flush();
            } catch (Exception ignored) {
            }
        }, "standin-tcp-data");
        t.setDaemon(true);
        t.start();
    }

    static int count(List<File> files, String key) {
        int n = 0;
        for (File f : files) {
            String t = MediaFolder.type(f.getName());
            if (key.equals(t) || key.equals("total_photos") && MediaFolder.isPhoto(f.getName())) n++;
        }
        return n;
    }

    static String time(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    Map<String, Object> item(File f) {
        return Json.obj("uri", MediaFolder.uri(f), "modified_time", time(f), "locked", d.media.locked.contains(f.getName()),
                "duration", MediaFolder.isPhoto(f.getName()) ? 0 : (int) Math.max(1, f.length() / (16 * 1024)),
                "count", MediaFolder.type(f.getName()).equals("burst") ? 1 : 0, "size", f.length(),
                "screen_size", MediaFolder.screenSize(f));
    }

    /** The media item fields MediaInfo reads. */
    static Map<String, Object> info(File f, String collection, boolean locked) {
        boolean photo = MediaFolder.isPhoto(f.getName());
        return Json.obj("uri", MediaFolder.uri(f), "create_time", time(f), "modified_time", time(f),
                "taken_date", f.lastModified() / 1000, "resolution", photo ? "640x360" : "1920x1080", "orientation", 0,
                "size", f.length(), "mime_type", photo ? "image/jpeg" : "video/mp4",
                "duration", photo ? 0 : (int) Math.max(1, f.length() / (16 * 1024)), "screen_size", MediaFolder.screenSize(f),
                "frame_rate", photo ? 0 : 30, "collection", collection == null ? "" : collection, "count", 1,
                "filepath", "/DCIM/" + f.getName(), "filename", f.getName(), "locked", locked);
    }
}
