/*
 * Shows a list of known devices loaded from DeviceManager after a splash animation that plays once
 * per process, and lets the user connect to, delete or add a device, or open settings or the
 * offline album. Work runs through asynchronous requests: connect, refresh and remove calls return
 * request ids that are kept in fields and matched against OperationEvent replies, which EventBus
 * delivers while the fragment is resumed. A successful connect swaps the application's device
 * session and navigates home, while authentication errors go through the password and auth-fail
 * dialogs. Update-check results arrive as three separate events, and the update dialog is shown
 * only once all three have reported and the splash has ended. The layout is portrait only: in
 * landscape no view is created, portrait is requested, and the lifecycle callbacks that check the
 * orientation do nothing.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.device.DeviceEventBus;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.device.DeviceRepository;
import com.jaltatia.wearablecamera.device.DevRequest;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.album.AlbumActivity;
import com.jaltatia.wearablecamera.ui.onboard.DataBootstrapThread;
import com.jaltatia.wearablecamera.ui.onboard.OnboardNavigator;
import com.jaltatia.wearablecamera.ui.onboard.WizardActivity;
import com.jaltatia.wearablecamera.ui.onboard.view.DeviceNotFoundDialog;
import com.jaltatia.wearablecamera.ui.onboard.view.NearbyDevicePwdDialog;
import com.jaltatia.wearablecamera.ui.onboard.view.ScaledVideoView;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;
import com.jaltatia.wearablecamera.ui.view.UpdateDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryDeviceFragment extends Fragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, View.OnClickListener
{
    public static final String TAG = HistoryDeviceFragment.class.getSimpleName();

    /**
     * Static, so it outlives this fragment instance: once any instance has started the splash
     * animation, later onStart calls jump straight to its end state.
     */
    private static boolean splashPlayed = false;

    /**
     * Gates checkPendingUpdates so no update dialog appears before the splash ends; onPause also
     * sets it, so results arriving after a return are not held back.
     */
    private boolean splashCompleted;

    private LinearLayout addDeviceLayout, connectInfoLayout;

    private ImageView addDeviceButton, appSettingIcon, offlineAlbumIcon, bgImage, appNameIcon;

    private ProgressDialog progressDialog;

    private ProgressBar discoverProgress;

    private NearbyDevicePwdDialog pwdDialog;

    private AlertDialog deleteDialog;

    private AlertDialog updateDialog;

    private DeviceNotFoundDialog deviceNotFoundDialog;

    /**
     * Device the user last tapped or long-pressed; the password, not-found, auth-fail and delete
     * dialogs read it when their buttons are clicked, not when they are built.
     */
    private DevInfo selectedDevice;

    /**
     * The adapter holds this same list object, so the list is only ever changed in place.
     */
    private ArrayList<DevInfo> devices;

    private DeviceListAdapter deviceAdapter;

    private ListView deviceList;

    /**
     * Update info from the latest update-check result, handed to the update dialog when it is
     * first built.
     */
    private LatestDevInfo latestDevInfo;

    /**
     * Id from the latest refresh; a type 11 reply updates the list only when its id matches this
     * one.
     */
    private Long loadRequestId;

    /**
     * Id from the latest remove; only a matching type 12 reply triggers the toast and reload.
     */
    private Long deleteRequestId;

    /**
     * Id from the latest connect; set to null once its finished reply has been handled.
     */
    private Long setupRequestId;

    /**
     * Inflated portrait layout kept across onCreateView calls, so the same view tree and its state
     * are reused.
     */
    private View cachedView;

    /**
     * True once the user has submitted a password for the current attempt; it decides whether an
     * auth error asks for a password or reports a wrong one.
     */
    private boolean pwdSubmitted = false;

    private FrameLayout bgContainer;

    private RelativeLayout container;

    private ScaledVideoView videoView;

    private ViewStub videoStub;

    private AnimatorSet animatorSet;

    /**
     * Number of update-check results received so far; the app, camera and dock checks each add
     * one.
     */
    private int callbackCount = 0;

    /**
     * Keys of the checks that reported a new version, in arrival order.
     */
    private List<String> updateKeys = new ArrayList<String>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted 500 ms after the list is shown, and removed in onPause so it cannot run while paused.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onSetupEnd();
        }
    };

    /**
     * Starts as landscape and is set from the configuration in onCreateView; while it stays
     * landscape, the callbacks that check it skip their work because no view exists.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Filled from the user context when the data bootstrap event of type 0 arrives.
     */
    String userId;

    protected AlertDialog authFailDialog;

    /**
     * Only logs the timeout; it neither dismisses the dialog nor touches the pending connect
     * request.
     */
    private ProgressDialog.OnTimeoutListener timeoutListener = new ProgressDialog.OnTimeoutListener()
    {
        @Override
        public void onTimeout(ProgressDialog dialog)
        {
            logWarn("onTimeout");
        }
    };

    // Connected devices are sorted to the top
    private final Comparator<DevInfo> deviceComparator = new Comparator<DevInfo>()
    {
        // Equal connection states compare as 0, and Collections.sort is stable, so devices keep
        // their loaded order within each group.
        public int compareDevices(DevInfo b1, DevInfo b2)
        {
            if (b1.connected && !b2.connected)
                return -1;
            if (!b1.connected && b2.connected)
                return 1;
            return 0;
        }

        @Override
        public int compare(DevInfo lhs, DevInfo rhs)
        {
            return compareDevices(lhs, rhs);
        }
    };

    /**
     * Sets the static splash flag that decides in onStart whether the animation plays.
     */
    public static void setSplashPlayed(boolean value)
    {
        splashPlayed = value;
    }

    /**
     * True only when the app's device session exists, is connected and valid, and its WLAN MAC
     * equals this device's; a live session for a different device counts as not connected, so a
     * new connect is issued.
     */
    private boolean isDeviceConnected(DevInfo devInfo)
    {
        boolean isConnected = false;
        Session session = WearableCameraApplication.getInstance().getDevContext();
        if (session != null && session.isConnected() && session.isSessionValid())
        {
            String bssID = session.getConfig().getWlanMac();
            if (bssID.equals(devInfo.getWlanMac()))
            {
                isConnected = true;
            }
            else
            {
                logDebug("bssid not match. Switch to not connected device " + devInfo);
            }
        }
        return isConnected;
    }

    /**
     * Handles connect replies. Only a FINISHED reply whose id equals setupRequestId acts; other
     * ids are logged and unfinished replies are ignored. Each listed result code has one reaction,
     * and any other code only closes the progress dialog.
     */
    private void handleDeviceRequest(DevRequest request)
    {
        if (request.getRequestId() == setupRequestId)
        {
            if (request.getStatus() == DevRequest.Status.FINISHED)
            {
                // Handled once: the events still queued carry the same request, finished too.
                setupRequestId = null;
                progressDialog.dismiss();
                if (request.resultCode == DevRequest.ResultCode.SUCCESS)
                {
                    // On success the result is the new Session; DeviceManager is destroyed, the
                    // old context released, and only then is the new session stored.
                    Session session = (Session)request.getResult();
                    DeviceManager.getInstance().destroy();
                    WearableCameraApplication app = WearableCameraApplication.getInstance();

                    // setDevContext does not destroy the session it replaces.
                    app.releaseDevContext();
                    app.getUserContext().setDevContext(session);

                    // To Home
                    OnboardNavigator.navigateToHome(this);
                }
                else if (request.resultCode == DevRequest.ResultCode.ERROR_LOAD)
                {
                    ToastHelper.showResId(R.string.main_loading_data_fail);
                }
                else if (request.resultCode == DevRequest.ResultCode.ERROR_NO_DEVICE ||
                        request.resultCode == DevRequest.ResultCode.ERROR_NOT_WEARABLE_DEVICE)
                {
                    showDeviceNotFoundDialog();
                }
                else if (request.resultCode == DevRequest.ResultCode.ERROR_AUTH)
                {
                    // The first attempt goes out with a null password (see onItemClick), so an
                    // auth error then means the device needs one and the password dialog opens;
                    // after a submitted password the same error means the password was wrong.
                    if (pwdSubmitted) {
                        showAuthFailDialog();
                    }
                    else {
                        showPwdDialog(getActivity(), selectedDevice.ssid);
                    }
                }
                else if (request.resultCode == DevRequest.ResultCode.ERROR_SET_CLOCK)
                {
                    ToastHelper.showResId(R.string.main_loading_clock_fail);
                }
                else if (request.resultCode == DevRequest.ResultCode.ERROR_PLAYBACKING)
                {
                    ToastHelper.showResId(R.string.main_loading_playbacking);
                }
            }
        }
        else
        {
            logInfo("local onboard id " + setupRequestId + ",remote id "
                    + request.getRequestId());
        }
    }

    /**
     * Maps an update type to a message and action key; null or an unknown type keeps the generic
     * text and the key "default", which is how several pending updates are shown. The dialog is
     * built once, so its text and key come from the first call and later calls only show it again.
     */
    private void showUpdateDialog(String type)
    {
        int infoResId = R.string.has_update;
        String key = "default";
        if ("has_camera_update".equals(type))
        {
            infoResId = R.string.has_camera_firmware_update_info;
            key = "action_camera_update";
        }
        else if ("has_app_update".equals(type))
        {
            infoResId = R.string.has_app_update_info;
            key = "action_app_update";
        }
        else if ("has_dock_update".equals(type))
        {
            infoResId = R.string.has_dock_firmware_update_info;
            key = "action_dock_update";
        }

        if (updateDialog == null)
        {
            updateDialog = new UpdateDialog(getActivity(), infoResId, key, latestDevInfo);
        }

        if (!updateDialog.isShowing())
        {
            updateDialog.show();
        }
    }

    /**
     * Starts the wizard in its wifi_device mode with a slide-left transition; the caller chooses
     * the activity used for both the intent and the transition.
     */
    private void startWifiDeviceWizard(Activity activity, boolean isCamera)
    {
        Intent intent = new Intent(activity, WizardActivity.class);
        intent.putExtra("key_action", "wifi_device");
        // Set device type
        intent.putExtra("key_is_camera", isCamera);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_left_enter,
                R.anim.activity_slide_left_exit);
    }

    /**
     * Binds the portrait layout's views and makes this fragment their click and item listener; the
     * discover progress bar starts hidden until a discover event shows it.
     */
    private void initViews(View root)
    {
        logDebug("initView");
        videoStub = (ViewStub) root.findViewById(R.id.video_stub);
        bgContainer = (FrameLayout) root.findViewById(R.id.bg_container);
        container = (RelativeLayout) root.findViewById(R.id.container);
        discoverProgress = (ProgressBar) root.findViewById(R.id.discover_progress_bar);
        addDeviceLayout = (LinearLayout) root.findViewById(R.id.connect_add_device_layout);
        connectInfoLayout = (LinearLayout) root.findViewById(R.id.connect_info_layout);
        addDeviceButton = (ImageView) root.findViewById(R.id.connect_add_device);
        deviceList = (ListView) root.findViewById(R.id.connect_device_list);
        appSettingIcon = (ImageView) root.findViewById(R.id.app_setting);
        offlineAlbumIcon = (ImageView) root.findViewById(R.id.offline_album);
        bgImage = (ImageView) root.findViewById(R.id.bg_Iv);
        appNameIcon = (ImageView) root.findViewById(R.id.icon_app_name);

        appSettingIcon.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
        offlineAlbumIcon.setOnClickListener(this);
        deviceList.setOnItemClickListener(this);
        deviceList.setOnItemLongClickListener(this);
        clearDiscoverAnimation();
    }

    /**
     * The contents are replaced in place rather than by assigning a new list, because the
     * adapter's getCount reads its own reference to this list. Example: A off, B on, C off sorts
     * to B, A, C.
     */
    private void updateDeviceList(List<DevInfo> devs)
    {
        if (devices == null)
            devices = new ArrayList<DevInfo>();
        devices.clear();
        devices.addAll(devs);
        Collections.sort(devices, deviceComparator);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Like startWifiDeviceWizard but with key_action wizard_1; the device-not-found dialog uses
     * it.
     */
    private void openWizardOne(boolean isCamera)
    {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, WizardActivity.class);
        intent.putExtra("key_action", "wizard_1");
        // Set device type
        intent.putExtra("key_is_camera", isCamera);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_left_enter,
                R.anim.activity_slide_left_exit);
    }

    /**
     * Only changes visibility, so repeated start events while the bar is visible change nothing.
     */
    private void startDiscoverAnimation()
    {
        logDebug("startDiscoverAnimation");
        if (discoverProgress.getVisibility() != View.VISIBLE)
        {
            discoverProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any earlier password dialog is closed first, so only one is open. Submit marks the password
     * as submitted and connects to the selected device's SSID with the trimmed input; deviceName
     * is only passed to the dialog.
     */
    void showPwdDialog(Activity activity, String deviceName)
    {
        dismissPwdDialog();
        pwdDialog = new NearbyDevicePwdDialog(activity, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedDevice != null)
                {
                    pwdSubmitted = true;
                    String pwd = pwdDialog.getPasswordInput().getText().toString().trim();
                    connectDevice(selectedDevice.ssid, pwd);
                }
            }
        }, deviceName);
        pwdDialog.show();
    }

    /**
     * Stops and hides the splash video view if one exists, then drops the reference, so a second
     * call does nothing.
     */
    private void releaseVideo()
    {
        if (videoView != null)
        {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            videoView = null;
        }
    }

    private void clearDiscoverAnimation()
    {
        logDebug("clearDiscoverAnimation");
        if (discoverProgress.getVisibility() != View.GONE)
        {
            discoverProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Each refresh gets a new id, and only the reply carrying the latest id updates the list, so
     * replies to older refreshes are dropped.
     */
    private void loadHistoryDevices()
    {
        logDebug("loadHistoryDevices");
        loadRequestId = DeviceManager.getInstance().refresh();
    }

    /**
     * Splash-video end handler; it matches the animator end handler, and also stops playback and
     * sets the welcome last-frame background.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            logDebug("onCompletion");
            splashCompleted = true;
            videoView.stopPlayback();
            bgContainer.setBackgroundResource(R.drawable.bg_welcome_last_frame);
            if (!devices.isEmpty())
            {
                checkPendingUpdates();
                showHistoryList();
                mainHandler.postDelayed(refreshRunnable, 500);
            }
            else if (getActivity() != null)
            {
                startWifiDeviceWizard(getActivity(), true);
            }
        }
    };

    /**
     * Removal is asynchronous; the type 12 reply with this id brings the toast and the reload.
     */
    private void deleteDevice(DevInfo devInfo)
    {
        deleteRequestId = DeviceManager.getInstance().remove(devInfo);
    }

    /**
     * Built once and reused. The first button closes it and opens wizard step one, flagged as a
     * camera unless the selected device is a smart charger; the second button only closes it.
     */
    private void showDeviceNotFoundDialog()
    {
        if (deviceNotFoundDialog == null)
        {
            deviceNotFoundDialog = new DeviceNotFoundDialog(getActivity());
            deviceNotFoundDialog.setCancelable(true);
            deviceNotFoundDialog.setFirstButtonListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deviceNotFoundDialog.dismiss();

                    if (selectedDevice.isSmartCharger())
                    {
                        openWizardOne(false);
                    }
                    else
                    {
                        openWizardOne(true);
                    }

                }
            });
            deviceNotFoundDialog.setSecondButtonListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deviceNotFoundDialog.dismiss();
                }
            });
        }
        if (!deviceNotFoundDialog.isShowing())
        {
            deviceNotFoundDialog.show();
        }
    }

    /**
     * Built once; confirming deletes whichever device is selected when the button is pressed.
     */
    private void showDeleteDialog()
    {
        if (deleteDialog == null)
        {
            deleteDialog = new AlertDialog(getActivity(), 1)
                    .setMessage(R.string.main_connect_dialog_title_delete_device)
                    .setSubMessage(R.string.main_connect_dialog_msg_delete_device)
                    .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                    .setPositiveButtonListener(new DeleteDeviceListener());
            deleteDialog.setCancelable(true);
        }
        if (!deleteDialog.isShowing())
        {
            deleteDialog.show();
        }
    }

    /**
     * Called after each update-check result and again when the splash ends, so whichever happens
     * last shows the dialog. Example: app and dock report updates and the camera does not; on the
     * third result the size is 2, so the generic dialog is shown. With one key that key's own
     * dialog is shown, and with none nothing is.
     */
    private void checkPendingUpdates()
    {
        if (!splashCompleted)
        {
            logWarn("splash video is not completed");
            return;
        }
        logDebug("mCheckCount=" + callbackCount);
        // Wait until the app, camera and dock update checks have all reported
        if (callbackCount == 3)
        {
            int size = updateKeys.size();
            if (size == 0)
            {
                logDebug("NeedUpdateKeys size is 0");
                return;
            }
            if (size > 1)
            {
                showUpdateDialog(null);
            }
            else if (size == 1)
            {
                showUpdateDialog(updateKeys.get(0));
            }
        }
    }

    /**
     * Reveals the list area and animates it in over 500 ms: the info layout and list slide up from
     * an offset derived from 69, the add button from one derived from 99, and the settings icon
     * fades in from transparent.
     */
    private void showHistoryList()
    {
        container.setVisibility(View.VISIBLE);
        addDeviceLayout.setVisibility(View.VISIBLE);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ObjectAnimator infoAnimator = ObjectAnimator.ofFloat(connectInfoLayout, "translationY",
                AppUtils.dipToPx(dm, 69), 0);
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(deviceList, "translationY",
                AppUtils.dipToPx(dm, 69), 0);
        ObjectAnimator btnAnimator = ObjectAnimator.ofFloat(addDeviceLayout, "translationY",
                AppUtils.dipToPx(dm, 99), 0);
        ObjectAnimator settingAnimator = ObjectAnimator.ofFloat(appSettingIcon, "alpha", 0, 1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(infoAnimator, listAnimator, btnAnimator, settingAnimator);
        set.setDuration(500);
        set.start();
    }

    /**
     * Only dismisses; the dialog object is kept so later calls reuse it.
     */
    private void dismissUpdateDialog()
    {
        if (updateDialog != null && updateDialog.isShowing())
        {
            updateDialog.dismiss();
        }
    }

    /**
     * Counts one result, records has_app_update and switches the settings icon to its red-dot
     * image when a new version exists, then retries the dialog check; the camera and dock handlers
     * below do the same with their own keys.
     */
    private void onAppUpdateChecked(boolean hasNewVersion)
    {
        callbackCount++;
        if (hasNewVersion)
        {
            updateKeys.add("has_app_update");
            appSettingIcon.setImageResource(R.drawable.selector_connect_appsetting_reddot);
        }
        checkPendingUpdates();
    }

    private void onCameraUpdateChecked(boolean hasNewVersion)
    {
        callbackCount++;
        if (hasNewVersion)
        {
            updateKeys.add("has_camera_update");
            appSettingIcon.setImageResource(R.drawable.selector_connect_appsetting_reddot);
        }
        checkPendingUpdates();
    }

    private void onDockUpdateChecked(boolean hasNewVersion)
    {
        callbackCount++;
        if (hasNewVersion)
        {
            updateKeys.add("has_dock_update");
            appSettingIcon.setImageResource(R.drawable.selector_connect_appsetting_reddot);
        }
        checkPendingUpdates();
    }

    /**
     * Precondition: selectedDevice must be set, because the connected check reads it rather than
     * ssid. If that device already holds the live session, this goes home with no request.
     * Otherwise it issues a connect, records the id, closes the password dialog and replaces any
     * progress dialog, detaching the old one's timeout listener before dismissing it.
     */
    void connectDevice(String ssid, String password)
    {
        if (isDeviceConnected(selectedDevice))
        {
            logInfo("DevContext is connected");
            OnboardNavigator.navigateToHome(this);
        }
        else
        {

            setupRequestId = DeviceManager.getInstance().connect(ssid, password);
            dismissPwdDialog();
            if (progressDialog != null)
            {
                progressDialog.setTimeoutListener(null);
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(getActivity(), 60000);
            progressDialog.setTimeoutListener(timeoutListener);
            progressDialog.show();
        }
    }

    /**
     * Timeline: the background scales from 1.0 to 1.1 over 2500 ms. The second animator runs 2000
     * ms alongside and only sets when the next step starts: from 2000 ms to 2500 ms the background
     * fades to alpha 0.8 and the app name to 0. The set therefore ends at 2500 ms, which fires
     * animatorListener.
     */
    public void showSetupStart()
    {
        logDebug("showSetupStateStartV2");
        PropertyValuesHolder valuesHolder1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.1f);
        PropertyValuesHolder valuesHolder2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.1f);
        PropertyValuesHolder valuesHolder3 = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.8f);
        ObjectAnimator objectAnimator1 = ObjectAnimator
                .ofPropertyValuesHolder(bgImage, valuesHolder1, valuesHolder2).setDuration(2500);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(bgImage, "aaaa", 0f, 1f)
                .setDuration(2000);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofPropertyValuesHolder(bgImage,
                valuesHolder3).setDuration(500);
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(appNameIcon, "alpha", 1f, 0f)
                .setDuration(500);

        animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator1).with(objectAnimator2);
        animatorSet.play(objectAnimator3).with(objectAnimator4).after(objectAnimator2);
        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }

    /**
     * Run by refreshRunnable 500 ms after the list is shown.
     */
    public void onSetupEnd()
    {
        logDebug("showSetupStateEnd");
        container.setVisibility(View.VISIBLE);
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        // Also runs when releaseDialogs cancels the set, because Android calls onAnimationEnd
        // after onAnimationCancel; the activity null and finishing check guards the wizard launch
        // in that case. With no known devices the user goes straight to the wifi wizard for a
        // camera.
        @Override
        public void onAnimationEnd(Animator animation)
        {
            splashCompleted = true;
            appNameIcon.setVisibility(View.GONE);
            if (!devices.isEmpty())
            {
                checkPendingUpdates();
                showHistoryList();
                mainHandler.postDelayed(refreshRunnable, 500);
            }
            else
            {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing())
                {
                    startWifiDeviceWizard(getActivity(), true);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    /**
     * Closes the password, auth-fail and progress dialogs, then shows the auth-fail dialog, which
     * is built on first use. Its retry button reopens the password dialog for the selected device,
     * and cancel only closes it.
     */
    protected void showAuthFailDialog()
    {
        if (pwdDialog != null) {
            pwdDialog.dismiss();
        }
        if (authFailDialog != null) {
            authFailDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (authFailDialog == null) {
            authFailDialog = new AlertDialog(getActivity());
            authFailDialog.setCancelable(true);
            authFailDialog.setMessage(R.string.main_authentication_fail);
            authFailDialog.getNegativeButton().setText(R.string.cancel);
            authFailDialog.setNegativeButtonListener(new AlertDialog.OnButtonClickListener()
            {
                @Override
                public void onButtonClick(AlertDialog dialog, View button)
                {
                    dialog.dismiss();
                }
            });
            authFailDialog.setPositiveButtonText(R.string.input_pwd_again);
            authFailDialog.setPositiveButtonListener(new AlertDialog.OnButtonClickListener()
            {
                @Override
                public void onButtonClick(AlertDialog dialog, View button)
                {
                    showPwdDialog(getActivity(), selectedDevice.ssid);
                }
            });
        }
        if (!authFailDialog.isShowing()) {
            authFailDialog.show();
        }
    }

    /**
     * Teardown for onDestroy. The progress dialog is always dropped, but the delete dialog is
     * nulled only when it was showing, so a hidden one is kept. A running splash set is cancelled,
     * which fires its end handler.
     */
    private void releaseDialogs()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (deleteDialog != null && deleteDialog.isShowing())
        {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (animatorSet != null && animatorSet.isRunning())
        {
            animatorSet.cancel();
        }
        dismissPwdDialog();
        dismissUpdateDialog();
        releaseVideo();
    }

    void dismissPwdDialog()
    {
        if (pwdDialog != null && pwdDialog.isShowing())
        {
            pwdDialog.dismiss();
        }
    }

    private void logInfo(String msg)
    {
        Logger.info(TAG, msg);
    }

    private void logWarn(String msg)
    {
        Logger.warn(TAG, msg);
    }

    private void logDebug(String msg)
    {
        Logger.debug(TAG, msg);
    }

    /**
     * The list and adapter are created once per fragment instance. The adapter is attached only in
     * portrait, because only then did onCreateView return a view and initViews set deviceList.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        logDebug("onActivityCreated");
        if (devices == null)
        {
            devices = new ArrayList<DevInfo>();
        }
        if (deviceAdapter == null)
        {
            deviceAdapter = new DeviceListAdapter(getActivity(), devices);
        }
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            deviceList.setAdapter(deviceAdapter);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        logDebug("onAttach");
    }

    /**
     * The offline album opens with isOffline set and slides left; settings slides right; the add
     * button starts the wifi wizard for a camera.
     */
    @Override
    public void onClick(View v)
    {
        Activity activity = getActivity();
        switch (v.getId())
        {
            case R.id.offline_album:
                Intent intent = new Intent(activity, AlbumActivity.class);
                intent.putExtra("isOffline", true);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.activity_slide_left_enter,
                        R.anim.activity_slide_left_exit);
                break;
            case R.id.app_setting:
                startActivity(new Intent(activity, AppSettingActivity.class));
                activity.overridePendingTransition(R.anim.activity_slide_right_enter,
                        R.anim.activity_slide_right_exit);
                break;
            case R.id.connect_add_device:
                startWifiDeviceWizard(getActivity(), true);
                break;
        }
    }

    /**
     * Uses the shared FragmentAnimator transition and falls back to the platform default when it
     * returns null.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (animator == null)
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        return animator;
    }

    /**
     * In portrait the layout is inflated once and cached. In landscape it requests portrait and
     * returns no view, so onViewCreated and initViews do not run for this pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        logDebug("onCreateView");
        View contentView = null;
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            logDebug("Configuration.ORIENTATION_PORTRAIT");
            if (cachedView == null)
            {
                contentView = inflater.inflate(R.layout.fragment_history_device, container, false);
                cachedView = contentView;
            }
            else
            {
                // The cached view may still be attached from the previous pass and must be
                // detached first, because Android throws when a view that already has a parent is
                // added again.
                ViewGroup parent = (ViewGroup) cachedView.getParent();
                if (parent != null)
                {
                    parent.removeView(cachedView);
                }
                contentView = cachedView;
            }
        }
        else
        {
            logWarn("Configuration.ORIENTATION_LANDSCAPE");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return contentView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logDebug("onDestroy");
        // Skipped in landscape, since no view or dialogs were set up in that pass.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            releaseDialogs();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        logDebug("onDestroyView");
        // Hides the discover bar, so a reused cached view does not come back showing it.
        clearDiscoverAnimation();
    }

    /**
     * Type 0 shows the discover progress bar and type 1 hides it; other types are ignored.
     */
    public void onEventMainThread(DeviceManager.DiscoverEvent event)
    {
        if (event.type == 0)
        {
            startDiscoverAnimation();
        }
        else if (event.type == 1)
        {
            clearDiscoverAnimation();
        }
    }

    /**
     * Repository snapshots replace the list directly, with no request id check.
     */
    public void onEventMainThread(DeviceRepository.DeviceList event)
    {
        updateDeviceList(event.devices);
    }

    public void onEventMainThread(DeviceEventBus.OperationEvent event)
    {
        logDebug("onEventMainThread " + event);
        DevRequest request = event.request;
        switch (request.type)
        {
            // Type 1 replies go to the connect handler. Type 11 is matched against loadRequestId
            // and type 12 against deleteRequestId. A failed load leaves the list unchanged.
            case 1:
                handleDeviceRequest(request);
                break;
            case 11:
                if (loadRequestId == request.getRequestId())
                {
                    if (request.resultCode == DevRequest.ResultCode.SUCCESS)
                    {
                        updateDeviceList((List<DevInfo>) request.getResult());
                    }
                }
                break;
            case 12:
                // Only a successful reply to the latest remove shows a toast and reloads the list;
                // a failed delete gives no feedback.
                if (deleteRequestId == request.getRequestId() && request.resultCode == DevRequest.ResultCode.SUCCESS)
                {
                    ToastHelper.showResId(R.string.delete_sure);
                    loadHistoryDevices();
                }
                break;
        }
    }

    /**
     * Codes 1, 2 and 3 are the app, camera and dock check results. The payload is cast to
     * DownloadMessage, whose flag says whether a new version exists and whose listener becomes
     * latestDevInfo. That field is set before the code is checked, so even an invalid code
     * replaces it.
     */
    public void onEventMainThread(RequestDispatcher.ResultEvent event)
    {
        latestDevInfo = ((DownloadMessage) event.payload).listener;
        if (event.code == 1)
        {
            logDebug("TYPE_CHECK_APP_UPDATE_DONE");
            onAppUpdateChecked(((DownloadMessage) event.payload).flag);
            latestDevInfo = ((DownloadMessage) event.payload).listener;
        }
        else if (event.code == 2)
        {
            logDebug("TYPE_CHECK_CAMERA_UPDATE_DONE");
            onCameraUpdateChecked(((DownloadMessage) event.payload).flag);
            latestDevInfo = ((DownloadMessage) event.payload).listener;
        }
        else if (event.code == 3)
        {
            logDebug("TYPE_CHECK_DOCK_UPDATE_DONE");
            onDockUpdateChecked(((DownloadMessage) event.payload).flag);
            latestDevInfo = ((DownloadMessage) event.payload).listener;
        }
        else
        {
            logWarn("Invalid event " + event.toString());
        }
    }

    /**
     * Type 0 marks the end of data bootstrap: the user id is read and the device list is
     * requested. When the application's initialized flag is set, task 4 is started and the flag
     * cleared, so the task starts once each time the flag is set.
     */
    public void onEventMainThread(DataBootstrapThread.DataBootstrapEvent event)
    {
        logDebug("onEventMainThread " + event.toString());
        if (event.type == 0)
        {
            userId = WearableCameraApplication.getInstance().getUserContext().getUserInfo().getUserId();
            loadHistoryDevices();
            if (WearableCameraApplication.getInstance().isInitialized())
            {
                WearableCameraApplication.getInstance().getAppController().startTask(4);
                WearableCameraApplication.getInstance().setInitialized(false);
            }
        }
        else
        {
            logWarn("Invalid event " + event.toString());
        }
    }

    /**
     * Starts a fresh connect attempt: pwdSubmitted is reset and the first try sends a null
     * password, so an auth error leads to the password dialog rather than the failure dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        logDebug("onItemClick");
        pwdSubmitted = false;
        selectedDevice = devices.get(position);
        logDebug("devInfo:" + selectedDevice);
        connectDevice(selectedDevice.ssid, null);
    }

    /**
     * Both branches return true, so the long press is consumed and does not also fire onItemClick;
     * connected devices cannot be deleted.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {// 长按删除设备
        logDebug("onItemLongClick");
        selectedDevice = devices.get(position);
        if (selectedDevice.connected)
        {
            logDebug("Cann't delete connected device");
            return true;
        }
        else
        {
            showDeleteDialog();
            return true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        logDebug("onPause");
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            // Marking the splash done lets update results that arrive after a return show their
            // dialog at once. Unregistering pairs with registerSticky in onResume.
            splashCompleted = true;
            mainHandler.removeCallbacks(refreshRunnable);
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        logDebug("onResume");
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            // registerSticky at once delivers the most recent sticky event of each subscribed
            // type, so a bootstrap or device-list event posted while paused is still handled.
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return;
        }
        // Later starts jump to the splash's end state: background at scale 1.1 and alpha 0.8, app
        // name hidden, list container visible.
        if (splashPlayed)
        {
            releaseVideo();
            bgImage.setScaleX(1.1f);
            bgImage.setScaleY(1.1f);
            bgImage.setAlpha(0.8f);
            container.setVisibility(View.VISIBLE);
            appNameIcon.setVisibility(View.GONE);
        }
        else
        {
            // The flag is set before the animation starts, so a restart mid-animation does not
            // play it again.
            setSplashPlayed(true);
            bgContainer.setBackgroundColor(getResources().getColor(R.color.black));
            showSetupStart();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        logDebug("onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound only when onCreateView returned one, which happens only in portrait.
        if (view != null)
        {
            initViews(view);
        }
    }

    /**
     * Reads selectedDevice when the button is pressed, so it deletes the device from the latest
     * long press.
     */
    private class DeleteDeviceListener implements AlertDialog.OnButtonClickListener
    {

        @Override
        public void onButtonClick(AlertDialog dialog, View button)
        {
            logDebug("deleteDevice");
            deleteDevice(selectedDevice);
        }
    }

    /**
     * getCount and getItem use the list passed in, while getView reads the fragment's devices
     * field. They stay in step because both are the same object, which updateDeviceList changes in
     * place.
     */
    class DeviceListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        private List<DevInfo> devices;

        public DeviceListAdapter(Context c, List<DevInfo> devs)
        {
            inflater = LayoutInflater.from(c);
            devices = devs;
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return devices.get(pos);
        }

        /**
         * Row ids are simply positions.
         */
        @Override
        public long getItemId(int id)
        {
            return id;
        }

        /**
         * Views are looked up once per inflated row, and the holder travels in the view's tag.
         * Every field is set on each call, including clearing the connected text, because a
         * recycled row may still show another device's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_main_history_list, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.category);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_list_content);
                holder.connectText = (TextView) convertView.findViewById(R.id.isConnectTv);
                holder.connectIcon = (ImageView) convertView.findViewById(R.id.isConnectIv);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            DevInfo devInfo = HistoryDeviceFragment.this.devices.get(position);

            if (devInfo.isSmartCharger())
            {
                holder.icon.setImageResource(R.drawable.icon_history_device_list_item_dock);
            }
            else
            {
                holder.icon.setImageResource(R.drawable.icon_history_device_list_item_camera);
            }

            holder.nameText.setText(devInfo.ssid);

            if (devInfo.connected)
            {
                holder.connectIcon.setImageResource(R.drawable.icon_connect_hasconnect);
                holder.connectText.setText(R.string.main_connect_is_connect);
            }
            else
            {
                holder.connectIcon.setImageResource(R.drawable.icon_connect_disconnect);
                holder.connectText.setText("");
            }

            return convertView;
        }

        class ViewHolder
        {
            ImageView icon;

            TextView nameText;

            TextView connectText;

            ImageView connectIcon;
        }

        /**
         * Logs every refresh of the list before delegating to the platform.
         */
        @Override
        public void notifyDataSetChanged()
        {
            logDebug("notifyDataSetChanged");
            super.notifyDataSetChanged();
        }
    }
}
