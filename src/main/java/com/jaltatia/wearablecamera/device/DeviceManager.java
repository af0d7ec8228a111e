/*
 * Process-wide entry point for device operations. Each public operation builds a DevRequest with a
 * numeric type and its inputs, posts it to the shared DeviceEventBus and returns the request id,
 * which cancel() accepts. A Wi-Fi broadcast receiver starts a discovery when Wi-Fi becomes
 * connected and posts a stop request when it disconnects. Finished operations come back as
 * OperationEvents on the default greenrobot EventBus. For discover requests, onDiscover turns them
 * into DiscoverEvents and, on success, queues an insert of the found device.
 */
package com.jaltatia.wearablecamera.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.DevRequest.ResultCode;
import com.jaltatia.wearablecamera.device.DevRequest.Status;
import com.jaltatia.wearablecamera.network.Logger;

import de.greenrobot.event.EventBus;

/**
 * The <tt>DeviceManager</tt> class provide function of managed devices
 * 
 */
public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    static volatile DeviceManager instance;

    private DeviceLoader loader = new DeviceLoader();
    private DeviceRepository repository = new DeviceRepository();
    WifiConnector ssidUtils = new WifiConnector();
    Checksum discoverer = new Checksum();
    WifiStateMonitor wifiMonitor = new WifiStateMonitor();

    /**
     * Constructed with this manager; every request built here is posted to it.
     */
    private DeviceEventBus requestQueue = new DeviceEventBus(this);

    private DeviceManager() {
        init();
    }

    /**
     * The unsynchronized first check keeps later calls lock-free. The second check under the class
     * lock stops two threads that both saw null from building two managers, each of which would
     * register its own receiver.
     */
    public static final DeviceManager getInstance() {
        if (null == instance) {
            synchronized (DeviceManager.class) {
                if (null == instance) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Posted on the default EventBus while a discovery runs: type 0 when the tracked request
     * reports DISCOVERING, 1 when it reports FINISHED.
     */
    public static class DiscoverEvent {
        public int type = 0;

        public DiscoverEvent(int type) {
            super();
            this.type = type;
        }
    }

    private void onDiscover(DevRequest r) {
        Logger.debug(TAG, "onDiscover " + r);
        // Only the most recent discover() request is followed; events from older discoveries are
        // ignored.
        if (discoverId != r.getRequestId()) {
            return;
        }
        if(r.status == Status.DISCOVERING){
            EventBus.getDefault().post(new DiscoverEvent(0));
        }else if(r.status == Status.FINISHED){
            EventBus.getDefault().post(new DiscoverEvent(1));
            // On success the request result is the found DevInfo, which is queued for storing as a
            // type 5 insert request.
            if(r.resultCode == ResultCode.SUCCESS){
                //insert to database
                DevInfo info = (DevInfo) r.getResult();
                getInstance().insert(info);
            }
        }
    }

    /**
     * Called from the constructor, so the Wi-Fi receiver and the EventBus subscription exist as
     * soon as the singleton does.
     */
    private void init() {
        wifiMonitor.register();
        EventBus.getDefault().register(this);
    }

    /**
     * Id of the latest discover request. It is written by discover() and read when events arrive,
     * possibly on another thread, hence volatile.
     */
    private volatile Long discoverId;

    /**
     * Turns Wi-Fi network state broadcasts into discover or stop-discovery requests. lastState
     * holds the previous Wi-Fi state, so a repeated CONNECTED or DISCONNECTED broadcast does not
     * post the same request twice. It starts null, so the first CONNECTED after registering
     * already starts a discovery.
     */
    class WifiStateMonitor {
        private BroadcastReceiver receiver;
        WifiManager wifiManager;
        private NetworkInfo.State lastState = null;

        public WifiStateMonitor() {
        }

        private void handleNetworkStateChanged(Intent intent) {
            Logger.debug(TAG, "handleNetworkStateChanged");
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Other network types are ignored and leave lastState unchanged.
            if (ConnectivityManager.TYPE_WIFI != info.getType()) {
                Logger.info(TAG, "Not a wifi network state changed event");
                return;
            }

            State state = info.getState();
            Logger.debug(TAG, "current state " + state);

            switch (state) {
                case CONNECTED:
                    if (lastState != State.CONNECTED) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // WifiManager normally reports the SSID in quotes, so they are stripped
                        // before use. With no connection info, a fixed placeholder name is passed
                        // instead.
                        String ssid = wifiInfo != null ? WifiConnector.stripQuotes(wifiInfo
                                .getSSID()) : "<unknown ssid>";
                        getInstance().discover(ssid);
                    }
                    break;
                case DISCONNECTED:
                    if (lastState != State.DISCONNECTED) {
                        getInstance().stopDiscovery();
                    }
                    break;
                default:
                    Logger.debug(TAG, "not deal with state " + state);
                    break;
            }
            // Recorded for every Wi-Fi state, including unhandled ones, so the sequence CONNECTED,
            // CONNECTING, CONNECTED starts two discoveries.
            lastState = state;
        }

        public void register() {
            // A non-null receiver means registration already happened, so repeated calls do not
            // register twice.
            if (null == receiver) {
                // register wifi connection state changed monitor
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                            handleNetworkStateChanged(intent);
                        }
                    }
                };

                Context context = WearableCameraApplication.getInstance();
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(receiver, filter);

                wifiManager = (WifiManager) WearableCameraApplication.getInstance()
                        .getSystemService(Context.WIFI_SERVICE);
            }
        }

        /**
         * Clearing receiver and wifiManager lets a later register() register again.
         */
        public void unregister() {
            if (null != receiver) {
                WearableCameraApplication.getInstance().unregisterReceiver(receiver);
                receiver = null;
                wifiManager = null;
            }
        }

    }

    /**
     * The <tt>insert</tt> method means insert a device to system
     * 
     * @param devInfo new device information
     * @return Long
     */
    public Long insert(DevInfo devInfo) {
        Logger.debug(TAG, "insert " + devInfo);
        // Each public operation follows this pattern: create a new request, attach requestQueue,
        // set the type code and inputs, post it, and return the id for cancel().
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 5;
        request.devInfo = devInfo;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    /**
     * The <tt>discover</tt> method looks for a device on the given network
     * 
     * @param pre wifi ssid
     * @return Long
     */
    public Long discover(String pre) {
        Logger.debug(TAG, "discover " + pre);
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 3;
        request.ssid = pre;
        // Recorded before the request is queued, so onDiscover matches even its first events.
        discoverId = request.getRequestId();
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    /**
     * The <tt>connect</tt> method means connect a wearable camera network.
     * 
     * @param ssid wefi ssid
     * @param pwd wifi password
     * @return Long
     */
    public Long connect(String ssid, String pwd) {
        // The password is masked in the log; only the ssid is written.
        Logger.debug(TAG, "connect ssid=" + ssid + "#pwd=***");
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 1;
        request.ssid = ssid;
        request.password = pwd;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    /**
     * The <tt>cancel</tt> can cancel a specified request
     * 
     * @param requestId requestId
     */
    public void cancel(Long requestId) {
        // A null id is ignored instead of being posted as a cancel.
        if (requestId == null) {
            return;
        }
        requestQueue.postCancel(requestId);
    }

    /**
     * The <tt>startScan</tt> can start scan a new camera in system
     * 
     * @return Long
     */
    public Long startScan() {
        Logger.debug(TAG, "startScan");
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 0;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    /**
     * The <tt>remove</tt> method can remove a specified device
     * 
     * @param devInfo device information
     * @return Long
     */
    public Long remove(DevInfo devInfo) {
        DevRequest request = new DevRequest();
        request.type = 12;
        request.devInfo = devInfo;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    /**
     * The <tt>connect</tt> method means connect a wearable camera network
     * without a password.
     * 
     * @param ssid ssid wifi ssid name
     * @return Long
     */
    public Long connect(String ssid) {
        // Delegates with a null password, so the request carries only the ssid.
        return connect(ssid, null);
    }

    /**
     * The <tt>installWifi</tt> mean install a network to device
     * 
     * @param ssid wifi ssid name
     * @param password wifi password
     * @return Long
     */
    public Long installWifi(String ssid, String password) {
        Logger.debug(TAG, "installWifi ssid=" + ssid + "#pwd=***");
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 2;
        request.ssid = ssid;
        request.password = password;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

    WifiConnector getSsidUtils() {
        return ssidUtils;
    }

    /**
     * The <tt>removeDevice</tt> can remove a single device
     * 
     * @param devInfo device info
     */
    public void removeDevice(DevInfo devInfo) {
        DevRequest request = new DevRequest();
        request.type = 7;
        request.queue = requestQueue;
        request.devInfo = devInfo;
        requestQueue.postRequest(request);
    }

    /**
     * The <tt>uninstallWifi</tt> mean uninstall a ssid
     * 
     * @param ssid wifi ssid name
     */
    public void uninstallWifi(String ssid) {
        Logger.debug(TAG, "uninstallWifi ssid=" + ssid);
        DevRequest request = new DevRequest();
        request.setQueue(requestQueue);
        request.type = 13;
        request.ssid = ssid;
        requestQueue.postRequest(request);
    }

    Checksum getDiscoverer() {
        return discoverer;
    }

    protected DeviceRepository getRepository() {
        return repository;
    }

    public void destroy() {
        // EventBus is unregistered first, so no OperationEvent reaches onDiscover while the queue
        // and receiver are shut down.
        EventBus.getDefault().unregister(this);
        requestQueue.shutdown();
        wifiMonitor.unregister();

        loader = null;
        repository = null;
        discoverer = null;
        wifiMonitor = null;
        ssidUtils = null;
        // Clearing the singleton makes the next getInstance() build and register a new manager.
        // Because this instance's fields are nulled, it must not be used afterwards.
        instance = null;
    }

    protected DeviceLoader getLoader() {
        return loader;
    }

    /**
     * greenrobot EventBus calls this for each posted OperationEvent because init registered the
     * manager. Only type 3, the type discover() sets, is acted on; all other types are ignored.
     */
    public void onEvent(DeviceEventBus.OperationEvent event) {
        DevRequest request = event.request;
        switch (request.type) {
            case 3: {
                onDiscover(request);
                break;
            }
        }
    }

    /**
     * Posted when Wi-Fi disconnects. Nothing is returned, so this request cannot be cancelled by
     * id.
     */
    public void stopDiscovery() {
        DevRequest request = new DevRequest();
        request.type = 10;
        requestQueue.postRequest(request);
    }

    /**
     * The <tt>refresh</tt> can refresh all devices.
     */
    public Long refresh() {
        DevRequest request = new DevRequest();
        request.type = 11;
        requestQueue.postRequest(request);
        return request.getRequestId();
    }

}
