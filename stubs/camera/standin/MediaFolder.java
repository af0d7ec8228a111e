// Part of the camera/dock stand-in (stubs/camera, not the real device): the media folder it serves.
// A file is named after its media URI ("yyyyMMdd-<type>-HHmmssNN", plus ".JPG"/".MP4" or not); the
// dock keeps one sub-folder per backup collection. Thumbnails ("<uri>-thumb") and screen-nails ("<uri>-screen") are plain
// generated images.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

final class MediaFolder {
    static final String[] TYPES = {"image", "burst", "elapsed", "video", "loop", "emergency"};

    final File root;
    final boolean collections;
    final Set<String> locked = new HashSet<>();

    MediaFolder(File root, boolean collections) {
        this.root = root;
        this.collections = collections;
        root.mkdirs();
        if (collections && listCollections().isEmpty()) {
            new File(root, "backup1").mkdirs();
        }
    }

    synchronized List<String> listCollections() {
        List<String> names = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                if (!d.getName().startsWith(".")) names.add(d.getName());
            }
        }
        names.sort(null);
        return names;
    }

    /** The folder of a collection; with none given, the root (camera) or the first collection (dock). */
    File dir(String collection) {
        if (collection != null && !collection.isEmpty()) return new File(root, collection);
        if (collections) {
            List<String> all = listCollections();
            return all.isEmpty() ? root : new File(root, all.get(0));
        }
        return root;
    }

    /** Media files, newest name first. */
    synchronized List<File> files(String collection) {
        File[] list = dir(collection).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        List<File> files = new ArrayList<>(list == null ? new ArrayList<>() : Arrays.asList(list));
        files.sort((a, b) -> b.getName().compareTo(a.getName()));
        return files;
    }

    /** The media URI of a file: its name without the extension. */
    static String uri(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /** The files after lastUri (all if empty or unknown), at most count (all if count <= 0), of the given types. */
    List<File> page(String collection, String lastUri, int count, List<String> types) {
        List<File> out = new ArrayList<>();
        boolean started = lastUri == null || lastUri.isEmpty() || find(collection, lastUri) == null;
        for (File f : files(collection)) {
            if (!started) {
                started = f.equals(find(collection, lastUri));
                continue;
            }
            if (types != null && !types.isEmpty() && !types.contains(type(f.getName()))) continue;
            out.add(f);
            if (count > 0 && out.size() >= count) break;
        }
        return out;
    }

    static String name(String uri) {
        String n = uri.substring(uri.lastIndexOf('/') + 1);
        int space = n.indexOf(' ');
        return space >= 0 ? n.substring(0, space) : n;
    }

    static String type(String name) {
        String[] parts = name.split("-");
        return parts.length > 1 ? parts[1] : "";
    }

    static boolean isPhoto(String name) {
        String t = type(name);
        return t.equals("image") || t.equals("burst");
    }

    /** The file a URI (a name, "collection/name", or a "-thumb"/"-screen" variant) stands for. */
    synchronized File find(String collection, String uri) {
        if (uri == null) return null;
        String path = uri.startsWith("/") ? uri.substring(1) : uri;
        int slash = path.lastIndexOf('/');
        if (slash > 0 && collections && new File(root, path.substring(0, slash)).isDirectory()) {
            collection = path.substring(0, slash);
        }
        String n = name(base(path));
        File f = new File(dir(collection), n);
        if (f.isFile()) return f;
        for (File g : files(collection)) {
            if (uri(g).equals(n)) return g;
        }
        return null;
    }

    static String base(String uri) {
        String u = name(uri);
        if (u.endsWith("-thumb")) return u.substring(0, u.length() - 6);
        if (u.endsWith("-screen")) return u.substring(0, u.length() - 7);
        return u;
    }

    static boolean isPreview(String uri) {
        String u = name(uri);
        return u.endsWith("-thumb") || u.endsWith("-screen");
    }

    /** The bytes served for a URI: the file itself, or a generated thumbnail or screen-nail. */
    byte[] bytes(String collection, String uri) throws IOException {
        File f = find(collection, uri);
        if (f == null) return null;
        if (isPreview(uri)) return image(f.getName(), name(uri).endsWith("-thumb") ? 160 : 640);
        return Files.readAllBytes(f.toPath());
    }

    static byte[] image(String name, int width) throws IOException {
        BufferedImage img = new BufferedImage(width, width * 9 / 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static long screenSize(File f) {
        try {
            return image(f.getName(), 640).length;
        } catch (IOException e) {
            return 0;
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a new capture of the given app task type into the folder and returns its file. */
    synchronized File capture(String collection, String taskType, long when, int count) throws IOException {
        String type = taskType.equals("single") ? "image" : taskType.equals("record") ? "video" : taskType;
        String stamp = new SimpleDateFormat("yyyyMMdd-'" + type + "'-HHmmss").format(new Date(when));
        boolean photo = isPhoto("x-" + type);
        File f = null;
        for (int n = 0; f == null || f.exists(); n++) {
            f = new File(dir(collection), stamp + String.format("%02d", n) + (photo ? ".JPG" : ".MP4"));
        }
        f.getParentFile().mkdirs();
        byte[] data = photo ? image(f.getName(), 640) : video(f.getName(), Math.max(count, 1));
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static byte[] video(String name, int seconds) {
        byte[] line = ("stand-in video " + name + "\n").getBytes();
        byte[] data = new byte[16 * 1024 * seconds];
        for (int k = 0; k < data.length; k++) data[k] = line[k % line.length];
        return data;
    }

    synchronized long usedBytes() {
        return used(root);
    }

    private static long used(File dir) {
        long sum = 0;
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) sum += f.isDirectory() ? used(f) : f.length();
        }
        return sum;
    }

    synchronized boolean delete(String collection, String uri) {
        File f = find(collection, uri);
        if (f == null) return false;
        locked.remove(f.getName());
        return f.delete();
    }

    synchronized void format(String collection) {
        List<File> all = new ArrayList<>();
        if (collections && collection != null && !collection.isEmpty()) {
            all.addAll(files(collection));
        } else if (collections) {
            for (String c : listCollections()) all.addAll(files(c));
        } else {
            all.addAll(files(null));
        }
        for (File f : all) f.delete();
        locked.clear();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
