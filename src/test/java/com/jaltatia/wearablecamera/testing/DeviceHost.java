package com.jaltatia.wearablecamera.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

/**
 * Test host for the camera/dock stand-in: starts one stand-in in-process and plays the phone's
 * radios through Robolectric's shadows (Wi-Fi scan results, connection and DHCP info, the Wi-Fi
 * broadcasts), so the app's own discovery and joining reach the stand-in. Nothing more.
 */
public final class DeviceHost {
    public enum Kind { TCP_CAMERA, HTTP_CAMERA, DOCK }

    private static final String PHONE_IP = "127.0.0.1";
    private static final String PHONE_MAC = "02:00:00:00:00:01";

    private final DeviceStandIn device;
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private boolean autoJoin;
    private Pair<Integer, Boolean> lastEnabled;
    private WifiConfiguration lastJoined;
    private boolean scanning;
    private long lastScan;
    private long lastIdle;
    private DhcpInfo joined;
    private WifiConfiguration enabledNow;

    private DeviceHost(DeviceStandIn device) {
        this.device = device;
    }

    /** Starts a stand-in of the kind serving mediaDir (null: a fresh temporary folder). */
    public static DeviceHost start(Kind kind, File mediaDir) throws IOException {
        File dir = mediaDir != null ? mediaDir : Files.createTempDirectory("standin").toFile();
        DeviceStandIn.Kind k = kind == Kind.TCP_CAMERA ? DeviceStandIn.Kind.TCP
                : kind == Kind.HTTP_CAMERA ? DeviceStandIn.Kind.HTTP : DeviceStandIn.Kind.DOCK;
        DeviceHost host = new DeviceHost(DeviceStandIn.start(k, dir));
        // a phone's scan list is empty, not absent, before anything is found
        shadowOf(host.wifi).setScanResults(new ArrayList<ScanResult>());
        // a phone has been up for a while (discovery sends first when uptime is past its 1 s resend cycle)
        if (SystemClock.uptimeMillis() < 1100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100 - SystemClock.uptimeMillis()));
        }
        return host;
    }

    public DeviceStandIn device() {
        return device;
    }

    public File mediaDir() {
        return device.mediaDir();
    }

    public String ssid() {
        return device.ssid();
    }

    public String password() {
        return device.password();
    }

    public void stop() {
        device.stop();
    }

    /** The Wi-Fi scan lists the stand-in's network first (WPA2, 2.4 GHz), and the scan broadcast is sent. */
    public void showNetwork() {
        List<ScanResult> results = new ArrayList<>();
        results.add(ShadowScanResult.newInstance(ssid(), bssid(), "[WPA2-PSK-CCMP][ESS]", -40, 2437));
        results.add(ShadowScanResult.newInstance("Neighbour", "02:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -80, 2412));
        shadowOf(wifi).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        scanning = true;
    }

    /** The phone is on the device's Wi-Fi: connection and DHCP info point discovery at the stand-in. */
    public void join() {
        DhcpInfo dhcp = new DhcpInfo();
        // The phone's address as DHCP gave it, with a host mask: the app's subnet "broadcast" is then the device.
        dhcp.ipAddress = toInt(device.address);
        dhcp.netmask = 0xffffffff;
        dhcp.gateway = toInt(device.address);
        dhcp.serverAddress = toInt(device.address);
        joined = dhcp;
        stayJoined();
        connectivity(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        supplicant(SupplicantState.COMPLETED, false);
    }

    /**
     * Sets the joined network's connection and DHCP info again where Robolectric's reconnect()
     * (which the app calls after enableNetwork) put its own, with no netmask, in their place.
     */
    private void stayJoined() {
        if (joined == null || wifi.getDhcpInfo() == joined) {
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid());
        shadowOf(info).setBSSID(bssid());
        shadowOf(info).setMacAddress(PHONE_MAC);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(address(PHONE_IP));
        WifiConfiguration config = configured();
        shadowOf(info).setNetworkId(config != null ? config.networkId : 1);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(joined);
    }

    /** The phone leaves the device's Wi-Fi. */
    public void leave() {
        joined = null;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        connectivity(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        supplicant(SupplicantState.DISCONNECTED, false);
    }

    /**
     * From now on, when the app enables a configured network (WifiManager.enableNetwork), the phone
     * joins the device's network if the network and password are the device's, else reports an
     * authentication error on it. Played whenever idleMain() or waitFor() runs.
     */
    public void autoJoin() {
        autoJoin = true;
        lastEnabled = shadowOf(wifi).getLastEnabledNetwork();
        lastJoined = lastEnabled == null ? null : shadowOf(wifi).getWifiConfiguration(lastEnabled.first);
    }

    /**
     * Runs the main looper's due work (broadcasts, posted tasks), playing autoJoin first. The
     * phone's clock (SystemClock) moves on by the real time passed since the last call, so app
     * code that waits on it (discovery's 3 s window, timeouts) runs as on a phone.
     */
    public void idleMain() {
        if (autoJoin) {
            Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
            WifiConfiguration config = enabled == null ? null : shadowOf(wifi).getWifiConfiguration(enabled.first);
            // a network enabled anew, or the same id configured anew (removed and added again)
            WifiConfiguration now = enabledNow;
            enabledNow = null;
            if (enabled != null && (!enabled.equals(lastEnabled) || config != lastJoined)) {
                // played on the next call, after the reconnect() that follows the app's enableNetwork
                lastEnabled = enabled;
                lastJoined = config;
                enabledNow = config;
            } else if (now != null) {
                config = now;
                if (config != null && ("\"" + ssid() + "\"").equals(config.SSID)) {
                    if (passwordMatches(config)) {
                        join();
                    } else {
                        joined = null;
                        WifiInfo info = ShadowWifiInfo.newInstance();
                        shadowOf(info).setSSID(ssid());
                        shadowOf(info).setSupplicantState(SupplicantState.AUTHENTICATING);
                        shadowOf(wifi).setConnectionInfo(info);
                        supplicant(SupplicantState.DISCONNECTED, true);
                    }
                }
            }
        }
        stayJoined();
        long now = System.currentTimeMillis();
        if (scanning && now - lastScan >= 500) {
            // a phone answers every scan the app starts; its results stay as showNetwork() set them
            lastScan = now;
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        long passed = lastIdle == 0 ? 0 : Math.min(now - lastIdle, 200);
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
    }

    /** Runs job on a background thread (as the app runs device work) while idleMain() runs; its result. */
    public <T> T run(Callable<T> job, long ms) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Thread t = new Thread(task, "DeviceHost-job");
        t.start();
        if (!waitFor(task::isDone, ms)) {
            t.interrupt();
            throw new AssertionError("job did not end in " + ms + " ms");
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Idles the main looper until cond holds or ms pass; returns whether it holds. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idleMain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return cond.getAsBoolean();
            }
        }
        return true;
    }

    private boolean passwordMatches(WifiConfiguration config) {
        String key = config.preSharedKey;
        if (key == null || key.isEmpty() || key.equals("*")) return password().isEmpty();
        return key.equals("\"" + password() + "\"") || key.equalsIgnoreCase(rawPsk());
    }

    /** The 64-hex PSK of the device's network (the form the app may store). */
    private String rawPsk() {
        try {
            javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] k = f.generateSecret(new javax.crypto.spec.PBEKeySpec(password().toCharArray(),
                    ssid().getBytes(), 4096, 256)).getEncoded();
            StringBuilder b = new StringBuilder();
            for (byte x : k) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private WifiConfiguration configured() {
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration c : list) {
                if (("\"" + ssid() + "\"").equals(c.SSID)) return c;
            }
        }
        return null;
    }

    private void connectivity(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? ni : null);
        Intent net = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        net.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        context.sendBroadcast(net);
        Intent conn = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        conn.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
        context.sendBroadcast(conn);
    }

    private void supplicant(SupplicantState state, boolean authError) {
        Intent i = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        i.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        if (authError) i.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        context.sendBroadcast(i);
    }

    private String bssid() {
        String mac = device.address.replace("127.0.0.", "");
        return String.format("02:00:00:00:01:%02x", Integer.parseInt(mac));
    }

    private static InetAddress address(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DhcpInfo's form: first octet in the lowest byte. */
    private static int toInt(String ip) {
        byte[] b = address(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
