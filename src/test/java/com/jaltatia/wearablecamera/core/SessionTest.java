package com.jaltatia.wearablecamera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.UserInfo;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents.CmdEvent;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.device.DeviceLoader;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device sessions against the camera/dock stand-in (discovery and opening are
 * device.protocol.DeviceSessionTest's): one command of each module, the status monitor's events and
 * teardown. The core classes
 * are instrumented so that EventBus reaches their non-public subscribers on the JVM (ART allows it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.core"})
public class SessionTest {
    private DeviceHost host;
    private Session session;

    /** Collects what a screen would receive on the session bus. */
    public static class Screen {
        /**
         * A concurrent map because its handlers run on the posting, main and background threads.
         */
        final Map<Object, Object> seen = new ConcurrentHashMap<>();

        public void onEvent(CmdEvent e) {
            // Keyed by the sequence number that the issuing command returned, so a test can await
            // exactly its own reply.
            seen.put(e.sequence, e);
        }

        public void onEventMainThread(DeviceEvents.TaskChangedEvent e) {
            // The key joins the task type and status, for example "task:record:running". Events
            // without a new task are ignored.
            if (e.newTask != null) seen.put("task:" + e.newTask.type + ":" + e.newTask.status, e);
        }

        public void onEventMainThread(DeviceEvents.SessionSwitchEvent e) {
            // The monitor test reads this entry back as a BatteryInfo.
            seen.put("battery", e.newSession);
        }

        public void onEventBackgroundThread(DeviceEvents.StatisticEvent e) {
            seen.put("storage", e.photoCount);
        }

        Object await(Object key) {
            // Blocks for up to 20 s. If nothing arrived by then, the result is null.
            AppStart.waitFor(() -> seen.containsKey(key), 20000);
            return seen.get(key);
        }
    }

    private final Screen screen = new Screen();

    /** Joins the stand-in's Wi-Fi and loads the session of the device found there. */
    private Session open(DeviceHost.Kind kind, DevInfo.DevType type, File media) throws Exception {
        host = DeviceHost.start(kind, media);
        host.join();
        // A user context is set before loading a session.
        WearableCameraApplication.getInstance().setUserContext(new UserContext(new UserInfo("1", "user", 0)));
        DevInfo found = new DevInfo(type, host.device().address, null, null, host.ssid());
        DeviceLoader.LoadResult result = new DeviceLoader().load(found);
        assertEquals(0, result.event.errno);
        session = result.devContext;
        return session;
    }

    private static int nextId() {
        return WearableCameraApplication.getInstance().nextId();
    }

    @After
    public void tearDown() {
        // The session is destroyed before the host it talks to is stopped.
        if (session != null) session.destroy();
        if (host != null) host.stop();
    }

    @Test
    public void eachModuleAnswersItsCaller() throws Exception {
        File media = Files.createTempDirectory("media").toFile();
        // Two files in the media folder, so the listing is expected to hold exactly 2 entries.
        new File(media, "20240102-video-101500.MP4").createNewFile();
        new File(media, "20240102-image-101600.JPG").createNewFile();
        open(DeviceHost.Kind.HTTP_CAMERA, DevInfo.DevType.DEV_TYPE_CAMERA_HTTP, media);
        session.dispatchEvent(screen);

        // system module: a setting changed
        DevSetting sound = session.getSystemModule().getProfile().getOption("sound_recording");
        final String[] result = new String[1];
        sound.setOptionByValue("off", new SettingCallback() {
            @Override
            public void onResult(String key, int status, Object data) {
                // Records "key:status". The test waits for it and expects status 0 for
                // "sound_recording".
                result[0] = key + ":" + status;
            }
        });
        AppStart.waitFor(() -> result[0] != null, 20000);
        assertEquals("sound_recording:0", result[0]);
        assertEquals("off", host.device().setting("sound_recording"));

        // storage module: a media page listed
        int page = session.getStorageModule().fetchMediaRange("", "", false, 30, 5000, nextId());
        CmdEvent listed = (CmdEvent) screen.await(page);
        assertEquals(0, listed.status);
        assertEquals(2, ((List<MediaInfo>) listed.data).size());

        // system module: the preview started; camera module: a capture task opened
        CmdEvent preview = (CmdEvent) screen.await(session.getSystemModule().startMode(nextId()));
        assertEquals(121, preview.command);
        assertEquals(0, preview.status);
        CmdEvent capture = (CmdEvent) screen.await(session.getCameraModule().queryProperty("single", nextId()));
        assertEquals(0, capture.status);
        assertEquals("single", ((TaskInfo) capture.data).type);
    }

    @Test
    public void monitorEventsReachTheScreens() throws Exception {
        open(DeviceHost.Kind.TCP_CAMERA, DevInfo.DevType.DEV_TYPE_CAMERA_TCP, null);
        session.getDeviceMonitor().registerMainThread(screen);
        assertEquals(80, ((BatteryInfo) screen.await("battery")).getPercent());
        session.getDeviceMonitor().refreshDeviceInfo();
        assertNotNull(screen.await("storage"));
        session.getCameraModule().queryProperty("record", nextId());
        assertNotNull(screen.await("task:record:running"));
    }

    @Test
    public void closingStopsMonitorAndExecutor() throws Exception {
        open(DeviceHost.Kind.DOCK, DevInfo.DevType.DEV_TYPE_SMART_CHARGER, null);
        session.dispatchEvent(screen);
        assertTrue(monitorThreadAlive());
        session.destroy();
        // The executor is already shut down when destroy returns. The monitor thread may end
        // later, so the test waits up to 5 s for it.
        assertTrue(session.executor.isShutdown());
        assertTrue(AppStart.waitFor(() -> !monitorThreadAlive(), 5000));
        // A command issued after destroy must produce no event within 1 s.
        int seq = session.getStorageModule().fetchStatistics(nextId());
        AppStart.runFor(1000);
        assertFalse(screen.seen.containsKey(seq));
        // Cleared so that tearDown does not destroy the session a second time.
        session = null;
    }

    // Finds the monitor by its thread name, "Device monitor".
    private static boolean monitorThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Device monitor") && t.isAlive()) return true;
        }
        return false;
    }
}
