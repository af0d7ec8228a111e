// Stand-in for the wearable camera and its charging dock (stubs/camera; not the real device, which is
// not rebuilt here). A small plain-JDK program that plays ONE device per run, so that the app's jobs
// run against something that answers: the camera speaking JSON over TCP ("tcp"), the camera speaking
// JSON over HTTP ("http") or the charging dock ("dock", same HTTP protocol with backup collections).
// It binds a loopback address of its own (127.0.0.2 unless taken), answers the app's UDP discovery on
// port 5001 with that address, and computes every reply from the request and its state: the media
// folder given at start, settings and their options, Wi-Fi name and password, login token, capture
// tasks, battery, storage capacity, firmware version and bound remote controllers.
// Start: java -cp <test-classes> standin.DeviceStandIn tcp|http|dock <mediaDir> [address]
package standin;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceStandIn {
    public enum Kind {
        TCP("TPWP/1.0", "cardv-standin-tcp"), HTTP("TPWP/2.0", "cardv-standin-http"), DOCK("TPWP/3.0", "cardv-standin-dock");

        final String protocol;
        final String defaultSsid;

        Kind(String protocol, String defaultSsid) {
            this.protocol = protocol;
            this.defaultSsid = defaultSsid;
        }
    }

    /** A capture (or update) task, as the status polls report it. */
    static final class Task {
        int id;
        String type;
        String status = "running";
        String owner;
        String uri = "";
        String collection = "";
        int count;
        int lastError;
        boolean emergency;
        int priority;
        long start = System.currentTimeMillis();
    }

    public final Kind kind;
    public final String address;
    final MediaFolder media;
    final String mac;
    final String bleMac;
    final long capacityBytes = 8L * 1024 * 1024 * 1024;

    String ssid;
    String password = "12345678";
    /** A device not yet set up: its Wi-Fi settings report no name until the app sets one. */
    boolean unnamed;
    int channel = 6;
    String token;
    int battery = 80;
    boolean charging;
    String firmware = "1.0.0";
    long clockOffset;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Map<String, List<Object>> options = new LinkedHashMap<>();
    final List<Task> tasks = new ArrayList<>();
    final Map<String, String> remotes = new LinkedHashMap<>();
    private int nextTaskId = 1;

    private static final InetAddress LOOPBACK_BROADCAST = loopbackBroadcast();
    private DatagramSocket discovery;
    private final List<AutoCloseable> servers = new ArrayList<>();

    private DeviceStandIn(Kind kind, String address, File mediaDir) {
        this.kind = kind;
        this.address = address;
        this.media = new MediaFolder(mediaDir, kind == Kind.DOCK);
        this.ssid = kind.defaultSsid;
        this.mac = String.format("AA:BB:CC:DD:EE:%02X", 0x10 + kind.ordinal());
        this.bleMac = String.format("AA:BB:CC:DD:FF:%02X", 0x10 + kind.ordinal());
        resetSettings();
    }

    private static int nextAddress = 2;

    /**
     * Starts a stand-in of the kind on the next free address of 127.0.0.2 .. 127.0.0.254, a new one
     * each start, so that what a client kept of an earlier stand-in never reaches this one.
     */
    public static synchronized DeviceStandIn start(Kind kind, File mediaDir) throws IOException {
        IOException last = null;
        for (int i = 0; i < 253; i++) {
            int n = nextAddress;
            nextAddress = n == 254 ? 2 : n + 1;
            try {
                return start(kind, mediaDir, "127.0.0." + n);
            } catch (BindException e) {
                last = e;
            }
        }
        throw last;
    }

    public static DeviceStandIn start(Kind kind, File mediaDir, String address) throws IOException {
        DeviceStandIn device = new DeviceStandIn(kind, address, mediaDir);
        try {
            if (kind == Kind.TCP) {
                TcpCamera.start(device);
            } else {
                HttpDevice.start(device);
            }
            device.startDiscovery();
        } catch (IOException e) {
            device.stop();
            throw e;
        }
        return device;
    }

    void addServer(AutoCloseable server) {
        synchronized (servers) {
            servers.add(server);
        }
    }

    public void stop() {
        if (discovery != null) discovery.close();
        synchronized (servers) {
            for (AutoCloseable s : servers) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
            servers.clear();
        }
    }

    public File mediaDir() {
        return media.root;
    }

    public synchronized String ssid() {
        return ssid;
    }

    public synchronized String password() {
        return password;
    }

    /** Makes the device one whose Wi-Fi has no name yet (first setup); the app's set Wi-Fi names it. */
    public synchronized void setUnnamed() {
        unnamed = true;
    }

    String reportedSsid() {
        return unnamed ? "" : ssid;
    }

    public synchronized String firmwareVersion() {
        return firmware;
    }

    public synchronized Object setting(String key) {
        return values.get(key);
    }

    // ---- settings ---------------------------------------------------------------------------

    private void option(String key, Object value, Object... choices) {
        values.put(key, value);
        options.put(key, new ArrayList<>(Arrays.asList(choices)));
    }

    /** The factory settings (also what reset restores). */
    synchronized void resetSettings() {
        values.clear();
        options.clear();
        if (kind == Kind.TCP) {
            option("capture_mode", "single", "single", "burst", "record", "elapsed");
            option("live_preview_mode", "on", "on", "off");
            option("preview_mode", "record", "single", "burst", "record", "elapsed");
            option("elapse_interval", "5", "1", "5", "10", "30");
            option("record_loop", "on", "on", "off");
            option("key_tone", "on", "on", "off");
            option("screen_auto_sleep", "on", "on", "off");
            option("sound_recording", "on", "on", "off");
            option("auto_emergency", "off", "on", "off");
            option("burst_type", "5", "3", "5", "10");
            option("video_resolution", "1920x1080 30P", "1920x1080 30P", "1280x720 60P");
            option("video_stamp", "on", "on", "off");
            option("photo_stamp", "on", "on", "off");
            option("calib_warp", "off", "on", "off");
            option("default_setting", "off", "on", "off");
        } else if (kind == Kind.HTTP) {
            // system settings (msg 0x0100000x)
            option("loop_record", "on", "on", "off");
            option("auto_emergency", "off", "on", "off");
            option("auto_emergency_sensibility", 2, 0, 1, 2, 3);
            option("key_tone", "on", "on", "off");
            option("key_tone_level", 2, 0, 1, 2, 3);
            option("screen_auto_sleep", "on", "on", "off");
            option("screen_auto_sleep_time_delay", 30, 0, 15, 30, 60);
            option("recording_duration", 180, 60, 180, 300);
            option("significant_operation_notification", "true", "true");
            // capture settings (msg 0x0800000x)
            option("capture_mode", "single", "single", "burst", "record", "elapsed");
            option("live_preview", "on", "on", "off");
            option("preview_mode", "record", "single", "burst", "record", "elapsed");
            option("elapsed_frame_interval", 1000, 500, 5000);
            option("sound_recording", "on", "on", "off");
            option("burst_num", 10, 3, 5, 10);
            option("burst_time", 2, 1, 2);
            option("burst_frame_rate", 10, 5, 10);
            option("calib_warp", "off", "on", "off");
            option("video_timestamp", "on", "on", "off");
            option("photo_timestamp", "on", "on", "off");
            Map<String, Object> r1080 = Json.obj("width", 1920, "height", 1080, "resolution", 1080, "framerate", 30);
            Map<String, Object> r720 = Json.obj("width", 1280, "height", 720, "resolution", 720, "framerate", 60);
            option("video_resolution", r1080, r1080, r720);
        }
    }

    static final List<String> HTTP_SYSTEM_KEYS = Arrays.asList("loop_record", "auto_emergency",
            "auto_emergency_sensibility", "key_tone", "key_tone_level", "screen_auto_sleep",
            "screen_auto_sleep_time_delay", "recording_duration", "significant_operation_notification");

    /** Sets a setting; false when the key is unknown. */
    synchronized boolean set(String key, Object value) {
        if (!values.containsKey(key)) return false;
        Object current = values.get(key);
        if (current instanceof Integer && value instanceof String) {
            try {
                value = Integer.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        } else if (current instanceof Integer && value instanceof Long) {
            value = ((Long) value).intValue();
        }
        values.put(key, value);
        if (key.equals("default_setting") && "on".equals(value)) resetSettings();
        return true;
    }

    // ---- storage, tasks, firmware -----------------------------------------------------------

    synchronized long freeBytes() {
        return Math.max(0, capacityBytes - media.usedBytes());
    }

    int photoCount() {
        return (int) (freeBytes() / (3L * 1024 * 1024));
    }

    int videoSeconds() {
        return (int) Math.min(Integer.MAX_VALUE, freeBytes() / (2L * 1024 * 1024));
    }

    /** Starts a capture task; null when the storage is full. A single photo ends at once. */
    synchronized Task startTask(String type, String owner, String collection) throws IOException {
        if (freeBytes() < 4L * 1024 * 1024) return null;
        Task t = new Task();
        t.id = nextTaskId++;
        t.type = type;
        t.owner = owner;
        t.collection = collection == null ? "" : collection;
        t.start = System.currentTimeMillis() + clockOffset;
        tasks.add(t);
        if (type.equals("single")) endTask(t, 1);
        return t;
    }

    /** Whether a foreground task is running (a background one, priority above 0, is not). */
    synchronized boolean foregroundRunning() {
        for (Task t : tasks) {
            if ("running".equals(t.status) && t.priority == 0) return true;
        }
        return false;
    }

    synchronized boolean recording() {
        for (Task t : tasks) {
            if ("running".equals(t.status) && t.type.equals("record")) return true;
        }
        return false;
    }

    synchronized Task task(int id) {
        for (Task t : tasks) {
            if (t.id == id) return t;
        }
        return null;
    }

    /** Ends a running task; its capture is written into the media folder. */
    synchronized void endTask(Task t, int count) throws IOException {
        if (!"running".equals(t.status)) return;
        t.count = count;
        int seconds = (int) ((System.currentTimeMillis() + clockOffset - t.start) / 1000);
        File f = media.capture(t.collection, t.type, t.start, t.type.equals("record") ? seconds : count);
        t.uri = MediaFolder.uri(f);
        t.status = "finished";
    }

    /** The device's emergency button: an emergency recording in the background. */
    public synchronized void pressEmergency() throws IOException {
        Task t = startTask("record", null, null);
        if (t != null) {
            t.emergency = true;
            t.priority = 1;
        }
    }

    /** Makes the device a model that reports no capture modes. */
    public synchronized void dropCaptureModes() {
        values.remove("capture_mode");
        options.remove("capture_mode");
    }

    /** The device is put on its charger. */
    public synchronized void plugIn() {
        charging = true;
    }

    /** The device's own record button: starts a recording that no app client owns, or stops it. */
    public synchronized void pressRecord() throws IOException {
        for (Task t : tasks) {
            if ("running".equals(t.status) && t.type.equals("record")) {
                endTask(t, 1);
                return;
            }
        }
        startTask("record", null, null);
    }

    /** The uploaded firmware, kept beside the media. */
    File firmwareFile(String name) {
        File dir = new File(media.root, ".firmware");
        dir.mkdirs();
        return new File(dir, new File(name).getName());
    }

    /** Installs an uploaded firmware: the version it names (x.y.z in its name or first line), else the next one. */
    synchronized int upgrade(String name) throws IOException {
        File f = firmwareFile(name);
        if (!f.isFile()) return -1;
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), (int) Math.min(64, f.length()));
        Matcher m = Pattern.compile("(\\d+\\.\\d+\\.\\d+)").matcher(name + " " + new String(head, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            firmware = m.group(1);
        } else {
            String[] parts = firmware.split("\\.");
            parts[parts.length - 1] = String.valueOf(Integer.parseInt(parts[parts.length - 1]) + 1);
            firmware = String.join(".", parts);
        }
        Task t = new Task();
        t.id = nextTaskId++;
        t.type = "update";
        t.status = "finished";
        tasks.add(t);
        return 10;
    }

    /** Drops finished tasks once reported, keeping the running ones. */
    synchronized List<Task> pollTasks() {
        List<Task> out = new ArrayList<>(tasks);
        tasks.removeIf(t -> !"running".equals(t.status));
        return out;
    }

    // ---- discovery --------------------------------------------------------------------------

    private void startDiscovery() throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(address), 5001));
        s.setBroadcast(true);
        discovery = s;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    byte[] reply = discoveryReply(Arrays.copyOf(p.getData(), p.getLength()));
                    // On loopback the reply goes to the loopback broadcast: each phone (test JVM) bound to
                    // port 5001 gets it and keeps the one that echoes its own sequence number.
                    InetAddress to = p.getAddress().isLoopbackAddress() ? LOOPBACK_BROADCAST : p.getAddress();
                    if (reply != null) s.send(new DatagramPacket(reply, reply.length, to, p.getPort()));
                } catch (IOException e) {
                    // closed, or a bad packet
                }
            }
        }, "standin-discovery");
        t.setDaemon(true);
        t.start();
    }

    private static InetAddress loopbackBroadcast() {
        try {
            return InetAddress.getByAddress(new byte[]{127, (byte) 255, (byte) 255, (byte) 255});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply to a discovery request (header with magic and sequence number, then the TLVs), or null. */
    byte[] discoveryReply(byte[] req) {
        if (req.length < 14 || (req[4] & 0xff) != 0xe1 || req[5] != 0x2b || (req[6] & 0xff) != 0x83
                || (req[7] & 0xff) != 0xc7 || checksum(req, req.length) != 0) {
            return null;
        }
        byte[] data = concat(tlv(8, address.getBytes()), tlv(5, mac.getBytes()), tlv(13, bleMac.getBytes()),
                tlv(7, new byte[]{4}), tlv(12, kind.protocol.getBytes()));
        byte[] out = new byte[14 + data.length];
        out[0] = 1;
        out[1] = 2;
        out[2] = 14;
        System.arraycopy(req, 4, out, 4, 4);
        out[10] = (byte) (data.length >> 8);
        out[11] = (byte) data.length;
        out[12] = req[12];
        out[13] = req[13];
        System.arraycopy(data, 0, out, 14, data.length);
        char ck = checksum(out, out.length);
        out[8] = (byte) ck;
        out[9] = (byte) (ck >> 8);
        return out;
    }

    private static byte[] tlv(int type, byte[] value) {
        byte[] b = new byte[4 + value.length];
        b[0] = (byte) (type >> 8);
        b[1] = (byte) type;
        b[2] = (byte) (value.length >> 8);
        b[3] = (byte) value.length;
        System.arraycopy(value, 0, b, 4, value.length);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** The 16-bit one's complement sum of the discovery protocol (pairs read low byte first). */
    static char checksum(byte[] buf, int len) {
        int sum = 0;
        int i = 0;
        for (; len - i > 1; i += 2) sum += (buf[i] & 0xff) | ((buf[i + 1] << 8) & 0xff00);
        if (i < len) sum += ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? (buf[i] & 0xff) : ((buf[i] << 8) & 0xff00);
        char folded = (char) ((sum >> 16) != 0 ? (sum >> 16) + (sum & 0xffff) : sum & 0xffff);
        return (char) ~folded;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standin.DeviceStandIn tcp|http|dock <mediaDir> [address]");
            System.exit(2);
        }
        Kind kind = Kind.valueOf(args[0].toUpperCase());
        File dir = new File(args[1]);
        DeviceStandIn d = args.length > 2 ? start(kind, dir, args[2]) : start(kind, dir);
        System.out.println("stand-in " + kind + " on " + d.address + " (Wi-Fi \"" + d.ssid + "\", password "
                + d.password + "), media " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
