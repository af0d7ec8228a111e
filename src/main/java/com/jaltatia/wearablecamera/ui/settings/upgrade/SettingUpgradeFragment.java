/*
 * Shows one update entry (app, camera firmware or dock) and lets the user download, delete,
 * connect for and install it; it is the UpgradeView that the upgrade presenters drive.
 * onCreateView reads type, devinfo and updateType from the arguments, sets the toolbar title and
 * registers an EventBus subscriber. Each result event with code 5 carries a DownloadMessage whose
 * task refreshes the views and selects a presenter. The action button forwards taps to the current
 * presenter. The delete icon asks for confirmation, deletes the local file and the task record,
 * and returns to the download presenter. Presenters replace themselves through setUpgradeType.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * The settings fragment.
 */
public class SettingUpgradeFragment extends Fragment implements View.OnClickListener, UpgradeView {
    public static final String TAG = SettingUpgradeFragment.class.getSimpleName();
    private Context context;

    /**
     * 存放当前下载的状态信息
     */
    private DownloadTaskInfo taskInfo;

    private ProgressBar progressBar;

    /**
     * 用户点击的按钮
     */
    private TextView actionButton;

    /**
     * 删除按钮
     */
    private ImageView deleteImageView;

    /**
     * 显示该固件是否已经被下载
     */
    private TextView downloadedTextView;

    /**
     * Application controller used here to pause, look up and remove download tasks.
     */
    private DownloadFacade downloadFacade;

    /**
     * 对话框
     */
    private AlertDialog dialog;
    /**
     * Presenter for the current step. It is set from download messages, swapped by setUpgradeType
     * or after a delete, and stopped in onDestroy.
     */
    private UpgradePresenter presenter;


    /**
     * Chooses the title, the delete message and the presenter: 1 uses the app strings, 2 the
     * firmware strings and 3 the dock strings.
     */
    private int updateType;
    private DevInfo devInfo;
    /**
     * Either "appsetting" or "camerasetting". It decides which activity class receives the title
     * and which toolbar icon serves as the delete button.
     */
    private String type;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_update, container, false);
        context = getActivity();
        downloadFacade = WearableCameraApplication.getInstance().getAppController();
        Bundle bundle = getArguments();
        // Arguments without updateType leave type, devInfo and updateType at their defaults, and
        // no title is set.
        if (bundle != null && bundle.containsKey("updateType")) {
            type = bundle.getString("type");
            devInfo = (DevInfo) bundle.getSerializable("devinfo");
            updateType = bundle.getInt("updateType");
            setToolbarTitle();
        }
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(eventSubscriber);
        return root;
    }


    /**
     * 处理消息
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(RequestDispatcher.ResultEvent event) {
            switch (event.code) {
                // Views are bound before a presenter is chosen, because handleDownloadMessage and
                // the presenters it starts use deleteImageView, actionButton and progressBar.
                case 5:
                    DownloadMessage resultMessage = (DownloadMessage) event.payload;
                    SettingUpgradeFragment.this.taskInfo = resultMessage.task;
                    updateViews();
                    handleDownloadMessage(resultMessage);
                    break;
            }
        }
    };

    /**
     * 1. 首先判断是否下载完成，在downloadMessage的flag中
     * 2. type ->  appsetting or camerasetting
     */
    private void handleDownloadMessage(DownloadMessage resultMessage) {

        // A true flag means the file is already downloaded. Example: an appsetting entry with
        // updateType 2 gets the device connect presenter, while a camerasetting entry of any type
        // goes straight to install.
        if (resultMessage.flag) {
            if ("appsetting".equals(type)) {
                //针对appsetting不同类型进行分发
                switch (updateType) {
                    case 1:
                        presenter = new FirmwareInstallPresenter(context, this, taskInfo);
                        break;

                    case 2:
                        presenter = new DeviceConnectPresenter(context, this, taskInfo);
                        break;

                    case 3:
                        presenter = new DeviceConnectPresenter(context, this, taskInfo);
                        break;

                    // Any other updateType keeps whatever presenter was set before.
                    default:
                        break;

                }
            } else {
                presenter = new FirmwareInstallPresenter(context, this, taskInfo);
            }

        } else {
            // Not yet downloaded: the download presenter takes over and the delete icon is hidden,
            // as there is no file to delete.
            presenter = new FirmwareDownloadPresenter(context, this, taskInfo);
            deleteImageView.setVisibility(View.GONE);
        }
        // Runs for every code 5 message, so the chosen presenter is started each time one arrives.
        presenter.start();
    }

    /**
     * 暂停当前类型的下载任务
     */
    private void pauseDownloadTask() {
        // Pauses the task keyed by updateType; onActivityCreated calls this before its superclass
        // call.
        downloadFacade.pauseTask(updateType);
    }


    private void setToolbarTitle() {
        switch (updateType) {
            // App updates always use AppSettingActivity; types 2 and 3 cast to the activity class
            // that type names.
            case 1:
                ((AppSettingActivity) getActivity()).setTitleText(getString(R.string.setting_update_title_app));
                break;
            case 2:


                if ("appsetting".equals(type)) {

                    ((AppSettingActivity) getActivity()).setTitleText(getString(R.string.setting_update_title_firmware));
                } else {
                    ((CameraSettingActivity) getActivity()).setTitleText(getString(R.string.setting_update_title_firmware));
                }

                break;
            case 3:
                if ("appsetting".equals(type)) {
                    ((AppSettingActivity) getActivity()).setTitleText(getString(R.string.setting_update_title_dock));
                } else {
                    ((CameraSettingActivity) getActivity()).setTitleText(getString(R.string.setting_update_title_dock));
                }
                break;
            default:
                Logger.error(TAG, "Unsupported update type " + updateType);
                break;
        }
    }


    /**
     * 初始化界面
     */
    private void updateViews() {
        ((TextView) getView().findViewById(R.id.setting_update_date_tv)).setText(taskInfo.date);
        ((TextView) getView().findViewById(R.id.setting_update_version_tv)).setText(taskInfo.version);
        ((TextView) getView().findViewById(R.id.setting_update_description_tv)).setText(taskInfo.releaseNote);
        downloadedTextView = (TextView) getView().findViewById(R.id.setting_update_downloded_tv);
        // The delete icon lives in the host activity's toolbar, not in this fragment's layout. The
        // camera settings screen reuses a generic option icon and gives it the delete image.
        if ("appsetting".equals(type)) {
            deleteImageView = (ImageView) getActivity().findViewById(R.id.appsetting_delete_imgvu);
        } else if ("camerasetting".equals(type)) {
            deleteImageView = (ImageView) getActivity().findViewById(R.id.nvg_opt_img);
            deleteImageView.setImageResource(R.drawable.btn_album_delete_black);
        }
        deleteImageView.setOnClickListener(this);
        actionButton = (TextView) getView().findViewById(R.id.setting_update_button);
        actionButton.setOnClickListener(this);
        progressBar = (ProgressBar) getView().findViewById(R.id.setting_update_progressBar);
    }


    @Override
    public boolean isCameraConnected() {
        Session session = WearableCameraApplication.getInstance().getDevContext();
        // Counts as connected only when an application device session exists and reports itself
        // connected.
        return session != null && session.isConnected();
    }


    @Override
    public void setToolbarVisible(boolean visible) {

        Activity activity = getActivity();
        // Hosts that are not a DevConnSensitiveActivity ignore this call; otherwise both the
        // alerts and the delegate flag follow the visible value.
        if (activity instanceof DevConnSensitiveActivity) {
            ((DevConnSensitiveActivity) activity).setAlertsAllowed(visible);
            ((DevConnSensitiveActivity) activity).setDelegateFlag(visible);
        }

    }


    private class DeleteConfirmListener implements AlertDialog.OnButtonClickListener {

        @Override
        public void onButtonClick(AlertDialog alertDialog, View view) {
            //重新获取该Task
            taskInfo = downloadFacade.getTaskByHwId(taskInfo.hwId);
            // localPath is a URI string whose path part names the file; a file that is already
            // missing is skipped.
            Uri fileUri = Uri.parse(taskInfo.localPath);
            File file = new File(fileUri.getPath());
            if (file.exists()) {
                file.delete();
            }
            ToastHelper.showResId(R.string.setting_app_has_delete);
            //删除记录（重新下载）
            taskInfo.localPath = null;
            taskInfo.downloadId = -1;
            downloadFacade.removeTask(taskInfo);
            setButtonText(getString(R.string.setting_update_download) + "（" + taskInfo.version + "）");
            setButtonEnabled(true);
            downloadedTextView.setVisibility(View.GONE);
            deleteImageView.setVisibility(View.GONE);
            // The new download presenter reuses the current presenter's params, keeping the same
            // context, view and task.
            presenter = presenter.switchPresenter(new FirmwareDownloadPresenter(presenter.getParams()));

        }

    }


    /**
     * 根据类型拼出消息（升级App或者升级相机固件)
     */
    private void showDeleteConfirm() {
        // The default message stays in place for any update type other than 1 to 3.
        int stringId = R.string.setting_app_dialog_title_delete_new_firmware;
        switch (updateType) {
            case 1:
                stringId = R.string.setting_app_dialog_msg_delete_new_App;
                break;
            case 2:
                stringId = R.string.setting_app_dialog_msg_delete_new_firmware;
                break;
            case 3:
                stringId = R.string.setting_app_dialog_msg_delete_new_dock;
                break;
        }
        showDialog(stringId);


    }


    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void setUpgradeType(int upgradeType) {

        // Presenters call this to move on: 1 goes to device connect, 2 to install (built from the
        // fragment's own context and task) and 3 to restart onboarding. Other values change
        // nothing.
        switch (upgradeType) {
            case 1:
                presenter = presenter.switchPresenter(new DeviceConnectPresenter(presenter.getParams()));
                break;
            case 2:
                presenter = presenter.switchPresenter(new FirmwareInstallPresenter(context, this, taskInfo));
                break;
            case 3:
                presenter = presenter.switchPresenter(new RestartOnboardPresenter(presenter.getParams()));
                break;
            default:
                break;


        }

    }

    @Override
    public void setButtonText(String text) {
        // Guards against calls made before updateViews binds the button or after onDestroy clears
        // it.
        if (actionButton != null) {
            actionButton.setText(text);
        }
    }


    @Override
    public void setButtonEnabled(boolean enabled) {
        if (actionButton != null) {
            actionButton.setEnabled(enabled);
        }
    }

    /**
     * 显示删除Dialog
     */
    protected void showDialog(int message) {
        // The dialog is built on the first call, so later calls reuse the message it was built
        // with. Its positive button runs the delete.
        if (dialog == null) {
            dialog = new AlertDialog(getActivity(), 0)
                    .setMessage(message)
                    .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                    .setPositiveButtonListener(new DeleteConfirmListener());
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }


    /**
     * 针对不同页面的删除图片处理
     */
    @Override
    public void onClick(View view) {
        // Both toolbar delete icons open the same confirmation, and the action button is handled
        // by whichever presenter is current.
        switch (view.getId()) {
            case R.id.appsetting_delete_imgvu:
                showDeleteConfirm();
                break;
            case R.id.nvg_opt_img:
                showDeleteConfirm();
                break;
            case R.id.setting_update_button:
                presenter.onClick(view);
                break;
            default:
                break;
        }
    }

    @Override
    public DevInfo getDeviceInfo() {
        return devInfo;
    }

    @Override
    public void showDownloadDone() {
        //显示已下载
        deleteImageView.setVisibility(View.VISIBLE);
        downloadedTextView.setVisibility(View.VISIBLE);

        // Progress is fixed at 100 of 100 to show a finished download.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        pauseDownloadTask();
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // The delete icon belongs to the host activity, so it stays there after this fragment and
        // is hidden here.
        if (deleteImageView != null){
            deleteImageView.setVisibility(View.GONE);
        }
        if (presenter != null) {
            presenter.stop();
        }
        taskInfo = null;
        progressBar = null;
        actionButton = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops download events from reaching views that no longer exist.
        EventBus.getDefault().unregister(eventSubscriber);
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Falls back to the default animator when FragmentAnimator returns none.
        Animator anim = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (anim == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        } else {
            return anim;
        }
    }
}
