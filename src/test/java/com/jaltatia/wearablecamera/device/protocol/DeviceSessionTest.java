package com.jaltatia.wearablecamera.device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.UserInfo;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CollectionsTask;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.Checksum;
import com.jaltatia.wearablecamera.device.DeviceLoader;
import com.jaltatia.wearablecamera.testing.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's discovery finds each kind of device and DeviceLoader opens a session on it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class DeviceSessionTest {
    private DeviceHost host;
    private Session session;

    @After
    public void tearDown() {
        if (session != null) session.destroy();
        if (host != null) host.stop();
    }

    private DeviceProfiler open(DeviceHost.Kind kind, DevInfo.DevType type) throws Exception {
        host = DeviceHost.start(kind, null);
        host.join();
        WearableCameraApplication.getInstance().setUserContext(new UserContext(new UserInfo("1", "user", 0)));

        DevInfo found = host.run(() -> new Checksum().discover(), 10000);
        assertNotNull(found);
        assertEquals(type, found.type);
        assertEquals(host.device().address, found.ip);

        // Loading is allowed up to 30000 ms. errno 0 together with a valid session means the open
        // succeeded.
        DeviceLoader.LoadResult result = host.run(() -> new DeviceLoader().load(found), 30000);
        session = result.devContext;
        assertEquals(0, result.event.errno);
        assertTrue(session.isSessionValid());
        DeviceProfiler profile = session.getSystemModule().getProfile();
        assertEquals(host.device().firmwareVersion(), profile.getDeviceInfo().swVersion);
        assertEquals(host.ssid(), profile.getWifiSettings().ssid);
        assertEquals(host.password(), profile.getWifiSettings().passwd);
        return profile;
    }

    @Test
    public void opensSessionOnTcpCamera() throws Exception {
        DeviceProfiler profile = open(DeviceHost.Kind.TCP_CAMERA, DevInfo.DevType.DEV_TYPE_CAMERA_TCP);
        // A freshly opened camera reports "single" as its capture mode.
        assertEquals("single", profile.getOption("capture_mode").getValue());
        assertTrue(profile.getCollector().supportsCaptureMode("record"));
    }

    @Test
    public void opensSessionOnHttpCamera() throws Exception {
        DeviceProfiler profile = open(DeviceHost.Kind.HTTP_CAMERA, DevInfo.DevType.DEV_TYPE_CAMERA_HTTP);
        assertEquals("single", profile.getOption("capture_mode").getValue());
        assertTrue(profile.getCollector().supportsCaptureMode("elapsed"));
        assertTrue(profile.isReady());
    }

    @Test
    public void opensSessionOnDockWithItsCollections() throws Exception {
        open(DeviceHost.Kind.DOCK, DevInfo.DevType.DEV_TYPE_SMART_CHARGER);
        CollectionsTask collections = session.getStorageModule().getProfile();
        // The collections are not guaranteed to be present when open returns, so the test waits up
        // to 5 s for at least one.
        assertTrue(host.waitFor(() -> !collections.getCollections().isEmpty(), 5000));
        // The first collection must be "backup1".
        assertEquals("backup1", collections.getCollections().get(0).toString());
    }
}
