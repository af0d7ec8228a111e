/*
 * Fills the version rows for the app, camera and dock on the settings screen and runs update
 * checks through the application's DownloadFacade. onCreateView registers the fragment on the
 * EventBus and calls start, and results return as ResultEvents on the main thread. Code 4 carries
 * the latest camera and dock info plus three has-update flags that restyle the rows. Codes 1 to 3
 * report the check started by tapping a row, which either opens SettingUpgradeFragment or shows a
 * toast. onDestroy dismisses the dialogs and ends the EventBus registration.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.settings.upgrade.SettingUpgradeFragment;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import de.greenrobot.event.EventBus;

/**
 * 设置fragment，显示应用版本、摄像头版本、码座版本
 */
public class SettingAppFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SettingAppFragment.class.getSimpleName();
    private TextView appVersionText;
    private TextView cameraVersionText;
    private TextView dockVersionText;
    private ProgressDialog progressDialog;
    // 没有网络的提示对话框。
    private AlertDialog noNetworkDialog;
    // 摄像头的最新版本信息。
    private DevInfo cameraInfo;
    // 码座的最新版本信息。
    private DevInfo dockInfo;
    private DownloadFacade upgradeManager;

    /**
     * Falls back to the platform animator when FragmentAnimator returns null.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        return anim != null ? anim : super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * The host must be an AppSettingActivity for the title calls. The isRegistered check stops a
     * re-created view from registering twice, because unregister happens only in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_app, container, false);

        appVersionText = (TextView) view.findViewById(R.id.setting_app_app_version_tv);
        cameraVersionText = (TextView) view.findViewById(R.id.setting_app_camera_version_tv);
        dockVersionText = (TextView) view.findViewById(R.id.setting_app_dock_version_tv);
        ((AppSettingActivity) getActivity()).setTitleText(getString(R.string.title_activity_setting));
        ((AppSettingActivity) getActivity()).setDeleteVisible(false);
        upgradeManager = WearableCameraApplication.getInstance().getAppController();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // 开始检测更新
        checkUpdate();

        return view;
    }

    private void checkUpdate() {
        upgradeManager.start();
    }

    /**
     * Dismisses and clears both dialogs, then ends the EventBus registration made in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Codes 1, 2 and 3 are results of the checks that checkVersion starts for the app, camera and
     * dock rows. Each is passed on with that same update type.
     */
    public void onEventMainThread(final RequestDispatcher.ResultEvent evt) {
        switch (evt.code) {
            case 1: {
                final DownloadMessage m = (DownloadMessage) evt.payload;
                final DownloadTaskInfo taskInfo = m.task;
                int errCode = taskInfo.errorCode;
                // A successful app check whose offered version code is not above the installed one
                // becomes 104, no new version. Example: installed 12 and offered 12 give 104;
                // offered 13 keeps 0 and opens the upgrade page.
                if (errCode == 0 && AppUtils.getVersionCode
                        (WearableCameraApplication.getInstance()) >= taskInfo.versionCode) {
                    handleUpdateResult(104, 1);
                } else {
                    handleUpdateResult(errCode, 1);
                }
                break;
            }
            case 2: {
                final DownloadMessage m = (DownloadMessage) evt.payload;
                final DownloadTaskInfo taskInfo = m.task;
                handleUpdateResult(taskInfo.errorCode, 2);
                break;
            }
            case 3: {
                final DownloadMessage m = (DownloadMessage) evt.payload;
                final DownloadTaskInfo taskInfo = m.task;
                handleUpdateResult(taskInfo.errorCode, 3);
                break;
            }
            case 4: {
                // flags holds the has-update states for app, camera and dock, in that order.
                final DownloadMessage m = (DownloadMessage) evt.payload;
                // 设置摄像头、码座的最新信息。
                setLatestInfo(m.listener);
                // 更新UI显示。
                refreshVersionRows(m.flags[0], m.flags[1], m.flags[2]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置摄像头、码座的最新信息。
     */
    public void setLatestInfo(LatestDevInfo info) {
        cameraInfo = info.camera;
        dockInfo = info.dock;
    }

    /**
     * 刷新显示
     */
    private void refreshVersionRows(boolean app, boolean camera, boolean dock) {
        // Skipped when the view is gone, because every row update looks up views through
        // getView().
        if (getView() == null) {
            return;
        }
        updateAppRow(app);
        updateCameraRow(camera);
        updateDockRow(dock);
    }

    /**
     * The row is clickable only when the latest dock info has a software version. The label shows
     * the has-update text when dock is true, and otherwise that version: version 1.0.2 with dock
     * false shows 1.0.2.
     */
    private void updateDockRow(boolean dock) {
        String curVersion = "";
        boolean enabled = false;
        if (dockInfo != null && dockInfo.swVersion != null) {
            enabled = true;
            curVersion = dockInfo.swVersion;
        }
        View rootView = getView();
        View view = rootView.findViewById(R.id.setting_app_dock_version_linear);
        TextView tv = (TextView) rootView.findViewById(R.id.setting_app_dock_tv);
        setRowEnabled(view, enabled, tv);
        String strLastUpgrade = getString(R.string.setting_app_has_update);
        dockVersionText.setText(dock ? strLastUpgrade : "" + curVersion);
        styleVersionRow(dock, dockVersionText);
    }

    /**
     * Same rules as the dock row, using cameraInfo.
     */
    private void updateCameraRow(boolean camera) {
        String curVersion = "";
        boolean enabled = false;
        if (cameraInfo != null && cameraInfo.swVersion != null) {
            enabled = true;
            curVersion = cameraInfo.swVersion;
        }
        View rootView = getView();
        View view = rootView.findViewById(R.id.setting_app_camera_version_linear);
        TextView tv = (TextView) rootView.findViewById(R.id.setting_app_camera_tv);
        setRowEnabled(view, enabled, tv);
        String strLastUpgrade = getString(R.string.setting_app_has_update);
        cameraVersionText.setText(camera ? strLastUpgrade : "" + curVersion);
        styleVersionRow(camera, cameraVersionText);
    }

    /**
     * Enabled when the installed version name is available. Shows either that name or the
     * has-update text.
     */
    private void updateAppRow(boolean app) {
        String strLastUpgrade = getString(R.string.setting_app_has_update);
        String curVersion = AppUtils.getVersionName(getActivity());
        boolean enabled = curVersion != null;
        View rootView = getView();
        View view = rootView.findViewById(R.id.setting_app_app_version_linear);
        TextView tv = (TextView) rootView.findViewById(R.id.setting_app_app_tv);
        setRowEnabled(view, enabled, tv);
        appVersionText.setText(app ? strLastUpgrade : AppUtils.getVersionName(getActivity()));
        styleVersionRow(app, appVersionText);
    }

    /**
     * Adds a right arrow to the label. On an update, the original colors are saved in the tag
     * before the first switch to dark blue, so restoreVersionColor can undo it. Saving only into
     * an empty tag keeps a later call from storing the blue color.
     */
    private void styleVersionRow(boolean hasUpdate, TextView tv) {
        tv.setCompoundDrawablePadding(SettingChooseFragment.dpToPx(getActivity(), 6.0F));
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_all_toright, 0);
        if (hasUpdate) {
            if (tv.getTag() == null) {
                tv.setTag(tv.getTextColors());
            }
            tv.setTextColor(getResources().getColor(R.color.blue_dark));
        } else {
            restoreVersionColor(tv);
        }
    }

    /**
     * Does nothing until styleVersionRow has saved a ColorStateList in the tag.
     */
    private void restoreVersionColor(TextView tv) {
        if (tv.getTag() instanceof ColorStateList) {
            tv.setTextColor((ColorStateList) tv.getTag());
        }
    }

    /**
     * Disabled rows get gray title text. setClickable runs after setOnClickListener because
     * setting a listener makes a view clickable, so the other order would leave disabled rows
     * tappable.
     */
    private void setRowEnabled(View view, boolean enabled, TextView tv) {
        if (!enabled) {
            tv.setTextColor(getResources().getColor(R.color.gray));
        }
        view.setOnClickListener(this);
        view.setClickable(enabled);
    }

    @Override
    public void onClick(View v) {
        // Row ids map to update types 1 (app), 2 (camera) and 3 (dock), the same numbers used by
        // the result codes and openUpgradePage.
        int id = v.getId();
        switch (id) {
            case R.id.setting_app_app_version_linear:
                checkVersion(1);
                break;
            case R.id.setting_app_camera_version_linear:
                checkVersion(2);
                break;
            case R.id.setting_app_dock_version_linear:
                checkVersion(3);
                break;
            case R.id.appsetting_back_imgvu:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Without a network it shows the dialog and starts nothing. Otherwise it shows the progress
     * dialog, which handleUpdateResult hides when the result arrives.
     */
    private void checkVersion(int updateType) {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            showNoNetworkDialog();
        } else {
            showProgress();
            upgradeManager.startTask(updateType);
        }
    }

    /**
     * Passes the update type and, for camera (2) or dock (3), the matching latest DevInfo under
     * devinfo; the app type passes none. The transaction goes on the back stack, so back returns
     * to this page.
     */
    private void openUpgradePage(int type) {
        SettingUpgradeFragment upgradeFragment = new SettingUpgradeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("updateType", type);
        bundle.putString("type", "appsetting");
        switch (type) {
            case 2:
                // 携带摄像头最新的版本信息
                bundle.putSerializable("devinfo", cameraInfo);
                break;
            case 3:
                // 携带码座最新的版本信息
                bundle.putSerializable("devinfo", dockInfo);
                break;
            default:
                break;
        }
        upgradeFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.right_in, R.animator.left_out, R
                .animator.left_in, R.animator.right_out);
        transaction.replace(R.id.setting_content, upgradeFragment,
                SettingUpgradeFragment.TAG).addToBackStack(null).commit();
    }


    /**
     * Built once and reused. Showing is skipped while it is visible, so repeated taps cannot stack
     * dialogs.
     */
    private void showNoNetworkDialog() {
        if (noNetworkDialog == null) {
            noNetworkDialog = new AlertDialog(getActivity(), 0, 0).setMessage(R.string
                    .setting_err_no_network).setNegativeButtonText(R.string
                    .setting_dialog_btn_positive);
        }
        if (!noNetworkDialog.isShowing()) {
            noNetworkDialog.show();
        }
    }

    /**
     * Created lazily and shown only if it is not already visible.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 更新结束的处理。
     *
     * @param code       更新结果。
     * @param updateType 更新类型。
     */
    private void handleUpdateResult(int code, int updateType) {
        // Every outcome first hides the progress dialog that checkVersion showed.
        hideProgress();
        switch (code) {
            // 成功
            case 0:
                openUpgradePage(updateType);
                break;
            // 无新版本
            case 104: {
                // For no new version, the tapped row goes back to its current version text and
                // original color before the toast below. Missing camera or dock info clears the
                // text.
                switch (updateType) {
                    case 1:
                        appVersionText.setText(AppUtils.getVersionName(getActivity()));
                        restoreVersionColor(appVersionText);
                        break;
                    case 2:
                        if (cameraInfo != null) {
                            cameraVersionText.setText(cameraInfo.swVersion);
                        } else {
                            cameraVersionText.setText("");
                        }
                        restoreVersionColor(cameraVersionText);
                        break;
                    case 3:
                        if (dockInfo != null) {
                            dockVersionText.setText(dockInfo.swVersion);
                        } else {
                            dockVersionText.setText("");
                        }
                        restoreVersionColor(dockVersionText);
                        break;
                    default:
                        break;
                }
            }
            // 当前已经是最新版本
            ToastHelper.showResId(R.string.setting_err_latest_version);
            break;
            // 不支持更新
            case 103:
                ToastHelper.showResId(R.string.setting_err_not_support_update);
                break;
            // 服务器错误等原因，导致检测失败
            default:
                ToastHelper.showResId(R.string.setting_err_detect_fail);
                break;
        }
    }
}
