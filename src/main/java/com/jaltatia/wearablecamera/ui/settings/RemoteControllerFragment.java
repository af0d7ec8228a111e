/*
 * Shows Bluetooth LE remote controllers in a list split into groups, each group led by a header
 * row. One group holds devices found by a scan in the bound TpBluetoothService, the other holds
 * devices the camera reports as bound. Scan results reach the fragment through a
 * BluetoothEventHandler that is registered on the EventBus only while the fragment is resumed.
 * Camera command replies reach the fragment's own onEventMainThread, which checks them against the
 * sequence number taken in onActivityCreated. Every change to the shared devices list re-sorts it,
 * restores the header rows and ends in queueNotification, which allows at most one adapter refresh
 * per 300 ms.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.app.service.TpBluetoothService;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RemoteControllerFragment extends Fragment {
    static final String TAG = RemoteControllerFragment.class.getSimpleName();
    private CameraController cameraConnection;
    /**
     * Backing list of the adapter, holding both device rows and header rows (groupHeader set). The
     * adapter keeps this same list instance, so each change must be followed by a notification.
     */
    private List<BleDevice> devices;
    // Devices reported as bound by the camera.
    private List<BleDevice> bindDevices;
    private ListView deviceListView;
    private DeviceListAdapter adapter;
    /**
     * Header labels are loaded from resources in onActivityCreated. They are static so the static
     * DeviceListAdapter can match header rows by name.
     */
    private static String addedDeviceHeader;
    private static String availableDeviceHeader;
    private TpBluetoothService bluetoothService;
    /**
     * Tag sent with every camera command; command events whose sequence differs are ignored.
     */
    private int sequenceNum;
    private BluetoothEventHandler eventHandler;
    private Handler handler = new Handler();
    /**
     * Time of the last adapter refresh. Together with notifyIntervalMs it limits refreshes to one
     * per 300 ms window.
     */
    private long lastNotifyTime = 0;
    private long notifyIntervalMs = 300;


    /**
     * Inserts a scanned device unless its MAC is already listed. Headers are removed first so the
     * sort cannot move them among devices, and updateListTags puts them back in place afterwards.
     * The refresh is posted to the handler rather than run inline.
     */
    public void addDevice(BleDevice device) {
        if (!hasMac(device)) {
            removeTags();
            devices.add(device);
            Collections.sort(devices);
            updateListTags();
            Logger.debug(TAG, devices.toString());
            postNotify();
        } else {
            Logger.debug(TAG, "Already has mac:" + device.mac);
        }
    }

    /**
     * Runs queueNotification on a later pass of the main-thread handler, not during the caller.
     */
    private void postNotify() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queueNotification();
            }
        });
    }

    /**
     * Drops every row with the bound flag set so the camera's current bound list can replace them.
     * The iterator's remove keeps the loop valid while deleting.
     */
    private void removeBondedDevices() {
        Logger.debug(TAG, "removeBondDevices");
        Iterator<BleDevice> iterator = devices.iterator();
        while (iterator.hasNext()) {
            BleDevice device = iterator.next();
            if (device.bound) {
                Logger.debug(TAG, "remove:" + device.toString());
                iterator.remove();
                queueNotification();
            }
        }
    }

    /**
     * Header rows are skipped because they are not devices. The match calls device.mac.equals, so
     * the argument's mac must be non-null.
     */
    private boolean hasMac(BleDevice device) {
        for (BleDevice d : devices) {
            if(d.groupHeader)
                continue;
            if (device.mac.equals(d.mac))
                return true;
        }
        return false;
    }

    /**
     * Only logs a warning; the fragment carries on either way.
     */
    private void checkBleSupport() {
        PackageManager packageManager = getActivity().getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.warning(TAG, "BLE is not supported.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_remote_controller,
                container, false);
        deviceListView = (ListView) view.findViewById(R.id.rc_available_device_lv);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceListView.setOnItemClickListener(itemClickListener);
        deviceListView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Inserts header rows into a list that is already sorted. An added header goes before the
     * first bound device and an available header before the first unbound device, and i is bumped
     * past each insert so the same device is not visited twice. Example: [bound A, unbound B]
     * becomes [added, A, available, B]. An empty list, or one with only bound devices, still gets
     * an available header at the end.
     */
    private void updateListTags() {
        Logger.debug(TAG, "updateListViewTag :" + devices.toString());
        if (devices.isEmpty()) {
            Logger.debug(TAG, "device is empty");
            devices.add(new BleDevice(availableDeviceHeader));
        } else {
            boolean hasAdded = false;
            boolean hasAvailable = false;
            for (int i = 0; i < devices.size(); ++i) {
                BleDevice device = devices.get(i);
                Logger.debug(TAG, "i=" + i + "#" + device);
                if (device.groupHeader) {
                    if (addedDeviceHeader.equals(device.name)) {
                        hasAdded = true;
                    } else if (availableDeviceHeader.equals(device.name)) {
                        hasAvailable = true;
                    }
                } else {
                    if (device.bound && !hasAdded) {
                        devices.add(i, new BleDevice(addedDeviceHeader));
                        hasAdded = true;
                        ++i;
                    } else if (!device.bound) {
                        if (!hasAvailable) {
                            devices.add(i, new BleDevice(availableDeviceHeader));
                            hasAvailable = true;
                            ++i;
                        }
                    }
                }
            }
            if (!hasAvailable) {
                devices.add(new BleDevice(availableDeviceHeader));
            }
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Takes a new sequence number and gets the camera controller from the host activity, which
     * must be a CameraSettingActivity or the cast fails. It passes the fragment to postNow, which
     * onPause undoes with postBackground. The header strings are read here, before the adapter or
     * any handler uses them, and the list starts with only the available header.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sequenceNum = WearableCameraApplication.getInstance().nextId();
        CameraSettingActivity activity = (CameraSettingActivity) getActivity();
        cameraConnection = activity.getDevContext().getSystemModule();
        cameraConnection.getDevice().postNow(this);
        cameraConnection.fetchPreview(sequenceNum);
        checkBleSupport();
        devices = new ArrayList<>();
        addedDeviceHeader = getString(R.string.setting_added_device);
        availableDeviceHeader = getString(R.string.setting_available_device);
        devices.add(new BleDevice(availableDeviceHeader));
        Activity context = getActivity();
        adapter = new DeviceListAdapter(context, devices);
        deviceListView.setAdapter(adapter);

    }

    /**
     * Binds TpBluetoothService with BIND_AUTO_CREATE. Scanning begins only in the connection
     * callback, and onDetach releases the binding.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.debug(TAG, "onAttach");
        Intent broker = new Intent(activity, TpBluetoothService.class);
        activity.bindService(broker, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug(TAG, "onServiceConnected");

            // The binder is cast to TpBluetoothService.LocalBinder to reach the service object
            // directly. A 10000 ms scan then starts right away.
            TpBluetoothService.LocalBinder binder = (TpBluetoothService.LocalBinder) service;
            bluetoothService = binder.getService();
            bluetoothService.startScan(10000L);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases the binding made in onAttach; when getActivity returns null, the unbind is skipped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(TAG, "onDetach");
        Activity activity = getActivity();
        if (activity == null) {
            Logger.debug(TAG, "onDetach activity is null");
            return;
        }
        activity.unbindService(serviceConnection);
    }

    /**
     * A new handler object is registered on each resume and unregistered in onPause, so Bluetooth
     * events change the list only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        eventHandler = new BluetoothEventHandler();
        EventBus.getDefault().register(eventHandler);

    }

    /**
     * Draws the shared list with two row types: headers (type 0), which have a progress bar and
     * are disabled, and devices (type 1).
     */
    static class DeviceListAdapter extends BaseAdapter {

        class ItemHolder {
            ImageView icon;
            TextView name;
            TextView status;
        }

        class GroupHeaderHolder {
            TextView header;
            ProgressBar scanningProgress;
        }

        private List<BleDevice> items;
        private LayoutInflater inflater;

        public DeviceListAdapter(Context context, List<BleDevice> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returned types must lie in 0..getViewTypeCount()-1, here 0 or 1, for ListView view
         * recycling to work.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).groupHeader ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !items.get(position).groupHeader;
        }

        /**
         * ListView passes back only views of the same type, so the tag cast always matches the
         * holder created for that type. The progress bar shows under the available header and is
         * hidden under the added header.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder = null;
            GroupHeaderHolder groupHolder = null;

            View view = convertView;
            int type = getItemViewType(position);
            BleDevice device = (BleDevice) getItem(position);
            if (type == 0) {

                if (view == null) {
                    groupHolder = new GroupHeaderHolder();
                    view = inflater.inflate(R.layout.item_listview_group_header,
                            parent, false);
                    groupHolder.header = (TextView) view.findViewById(R.id.header);
                    groupHolder.scanningProgress = (ProgressBar) view.findViewById
                            (R.id.scanning_pb);
                    view.setTag(groupHolder);
                } else {
                    groupHolder = (GroupHeaderHolder) view.getTag();
                }
                groupHolder.header.setText(device.name);
                if (availableDeviceHeader.equals(device.name))
                    groupHolder.scanningProgress.setVisibility(View.VISIBLE);
                else if (addedDeviceHeader.equals(device.name)) {
                    groupHolder.scanningProgress.setVisibility(View.GONE);
                }
            } else {
                if (view == null) {
                    itemHolder = new ItemHolder();
                    view = inflater.inflate(R.layout.item_listview_remote_controller,
                            parent, false);
                    itemHolder.icon = (ImageView) view.findViewById(R.id.category);
                    itemHolder.name = (TextView) view.findViewById(R.id.name);
                    itemHolder.status = (TextView) view.findViewById(R.id.status);
                    view.setTag(itemHolder);
                } else {
                    itemHolder = (ItemHolder) view.getTag();
                }

                itemHolder.icon.setImageResource(R.drawable.icon_appsetting_camera);
                // Joins name, MAC and bound flag with '#'. For example, name Remote, mac 00:11 and
                // bound true give 'Remote#00:11#true'.
                itemHolder.name.setText(device.name + "#" + device.mac + "#" +
                        device.bound);
            }
            return view;
        }
    }

    /**
     * Refreshes at once if at least 300 ms have passed since the last refresh. Otherwise it
     * replaces any pending notifyRunnable with one delayed by the full interval, so a burst of
     * changes becomes one refresh. Example: last refresh at t=1000 and a call at t=1100 gives
     * elapsed 100, so the refresh runs near t=1400; another call at t=1200 moves it to about
     * t=1500.
     */
    public void queueNotification() {
        Logger.debug(TAG, "queueChangedNotification");
        long notifyTimeElapsed = System.currentTimeMillis() - lastNotifyTime;
        if (notifyTimeElapsed < notifyIntervalMs) {
            Logger.verbose(TAG, "create a pending notification");
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, notifyIntervalMs);
        } else {
            Logger.verbose(TAG, "queueChangedNotification: Immediately notifying.");
            notifyAdapterChanged();
        }
    }

    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyAdapterChanged();
        }
    };

    /**
     * Cancels any pending delayed refresh, since this one covers it, and starts a new throttle
     * window.
     */
    public void notifyAdapterChanged() {
        Logger.verbose(TAG, "queueChangedNotification: notifyDataSetChanged");
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(notifyRunnable);
        lastNotifyTime = System.currentTimeMillis();
    }

    /**
     * Undoes the postNow and EventBus registrations. It also drops every queued handler callback,
     * including pending refreshes and posted notifications.
     */
    @Override
    public void onPause() {
        super.onPause();
        cameraConnection.getDevice().postBackground(this);
        EventBus.getDefault().unregister(eventHandler);
        handler.removeCallbacksAndMessages(null);
    }


    public void handleDeviceFound(BleDevice device) {
        Logger.debug(TAG, "handleDeviceFound");
        addDevice(device);
    }

    /**
     * Removes all header rows; callers restore them with updateListTags after sorting.
     */
    protected void removeTags() {
        Logger.debug(TAG, "removeTags");
        Iterator<BleDevice> iterator = devices.iterator();
        while (iterator.hasNext()) {
            BleDevice device = iterator.next();
            if (device.groupHeader) {
                Logger.debug(TAG, "remove tag:" + device.toString());
                iterator.remove();
                queueNotification();
            }
        }
    }

    /**
     * Rebuilds the whole list when a scan ends. It puts the camera-bound devices first, then adds
     * each scanned device whose MAC is not yet present, which also drops repeats within the scan.
     * It then sorts, restores the headers and starts another 10000 ms scan, so scanning repeats
     * while the fragment is resumed. It reads from a copy of the service's device list and does
     * nothing unless resumed.
     */
    public void handleScanStopped() {
        Logger.debug(TAG, "handleScanStopedEvent");
        if (!isResumed()) {
            Logger.debug(TAG, "fragment is not resumed");
            return;
        }
        List<BleDevice> copy = new ArrayList<>(bluetoothService.getDevices());
        devices.clear();
        if (bindDevices != null) {
            devices.addAll(bindDevices);
        }
        for(BleDevice device : copy) {
            if (hasMac(device)) {
                Logger.debug(TAG, "Already in bind device:" + device);
                continue;
            }
            devices.add(device);
        }
        Collections.sort(devices);
        updateListTags();
        queueNotification();
        bluetoothService.stopScan();
        bluetoothService.startScan(10000L);
    }

    /**
     * Separate subscriber, so Bluetooth events can be registered per resume apart from camera
     * command events. EventBus runs onEventMainThread on the main thread, which keeps list changes
     * on the UI thread.
     */
    public class BluetoothEventHandler {
        public void onEventMainThread(TpBluetoothService.BluetoothEvent event) {
            Logger.debug(TAG, "onEventMainThread:" + event);
            switch (event.type) {
                // device found
                case 0:
                    handleDeviceFound((BleDevice) event.data);
                    break;

                // scan stopped
                case 1:
                    handleScanStopped();
                    break;
            }
        }
    }

    /**
     * The position indexes devices directly, because the adapter shows that same list. An unbound
     * device is sent to addFile with a fixed prefix before its name and the sequence number, so
     * the reply (command 115) passes the filter.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BleDevice device = devices.get(position);
            Logger.debug(TAG, "onItemClick:" + device.toString());
            if (cameraConnection == null) {
                Logger.debug(TAG, "camera is null. Lost connect ?");
                return;
            }
            if (device.bound) {
                Logger.debug(TAG, "Already Bond. Ignore bound request.");
            } else {
                cameraConnection.addFile(device.mac,
                        "TP-LINK-RC-" + device.name, device.type,
                        sequenceNum);
            }
        }
    };

    /**
     * Only a bound device row sends deleteFile. Returning true consumes the long press.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                       long id) {
            Logger.debug(TAG, "onItemLongClick");
            BleDevice device = devices.get(position);
            if (!device.groupHeader && device.bound && cameraConnection != null) {
                cameraConnection.deleteFile(device.mac, sequenceNum);
            }
            return true;
        }
    };

    /**
     * On status 0 it keeps the camera's bound list, which handleScanStopped reuses in later
     * rebuilds, and merges that list into the rows. Any other status leaves the list unchanged.
     */
    private void handleGetBindDeviceEvent(DeviceEvents.CmdEvent event) {
        if (event.status == 0) {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_GET_BIND_DEVICE succ");
            bindDevices = (List<BleDevice>) event.data;
            updateBluetoothDevices(bindDevices);
        } else {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_GET_BIND_DEVICE fail");
        }
    }

    /**
     * Replaces bound rows with the camera's report. It removes all rows marked bound, then for
     * each reported device drops the first row with the same MAC, such as that device's scan
     * result. Then it appends the reported devices, sorts and restores the headers. Example:
     * [available, B(m2)] with report [C(m2, bound)] becomes [added, C, available]. A null report
     * only appends an available header and sorts.
     */
    private void updateBluetoothDevices(List<BleDevice> bondBluetoothDevices) {
        Logger.debug(TAG, "updateTpBluetoothDevices");
        removeBondedDevices();
        if (bondBluetoothDevices == null) {
            Logger.debug(TAG, "bondBluetoothDevices == null");
            devices.add(new BleDevice(availableDeviceHeader));
            Collections.sort(devices);
            queueNotification();
        } else {
            for (int i = 0; i < bondBluetoothDevices.size(); ++i) {
                BleDevice bondDevice = bondBluetoothDevices.get(i);
                int removeIdx = -1;
                for (int j = 0, n = devices.size(); j < n; ++j) {
                    BleDevice dev = devices.get(j);
                    if (bondDevice.mac.equals(dev.mac)) {
                        removeIdx = j;
                        break;
                    }
                }
                if (removeIdx != -1) {
                    devices.remove(removeIdx);
                    queueNotification();
                }
            }

            devices.addAll(bondBluetoothDevices);
            Collections.sort(devices);
            updateListTags();
            Logger.debug(TAG, devices.toString());
            queueNotification();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        Logger.debug(TAG, "onEventMainThread " + event.toString());
        // Replies carrying any other sequence number are dropped before dispatch.
        if (event.sequence != sequenceNum) {
            Logger.debug(TAG, "Wrong seq num.");
            return;
        }
        switch (event.command) {
            // get bind device
            case 117:
                handleGetBindDeviceEvent(event);
                break;
            // bind device
            case 115:
                handleBindEvent(event);
                break;
            // unbind device
            case 116:
                handleUnbindEvent(event);
                break;
            default:
                Logger.warning(TAG, "Ignore event type " + event.command + " . A new " +
                        "event type?");
        }
    }

    /**
     * On success it shows a toast and calls fetchPreview with the same sequence number, as
     * onActivityCreated does; a failure is only logged.
     */
    private void handleUnbindEvent(DeviceEvents.CmdEvent event) {
        if (event.status == 0) {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_UNBIND_DEVICE succ");
            ToastHelper.showResId(R.string.setting_bluetooth_unbind_succ);
            cameraConnection.fetchPreview(sequenceNum);
        } else {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_UNBIND_DEVICE fail");
        }
    }

    /**
     * Same pattern as handleUnbindEvent, with the bind success text.
     */
    private void handleBindEvent(DeviceEvents.CmdEvent event) {
        if (event.status == 0) {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_BIND_DEVICE succ");
            ToastHelper.showResId(R.string.setting_bluetooth_bind_succ);
            cameraConnection.fetchPreview(sequenceNum);
        } else {
            Logger.debug(TAG, "CameraSubscription.EVENT_CMD_BIND_DEVICE fail");
        }
    }

}
