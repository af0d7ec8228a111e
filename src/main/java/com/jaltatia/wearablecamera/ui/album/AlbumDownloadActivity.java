/*
 * Downloads a list of media files, passed by path, through a hosted AlbumDownloadFragment. start
 * packs the quality, the full paths and optionally a parent "bunch" path into the intent;
 * onDelegateReady reads them back, has the fragment build its items and then adds the fragment. A
 * status value, set only through updateCancelAllButton, decides what the top button shows and does
 * and whether back asks for confirmation. Confirming either the cancel-all or the exit dialog
 * moves the status to 3; cancel-all cancels every task directly, while exit cancels them through
 * finish.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import java.util.ArrayList;

public class AlbumDownloadActivity extends DevConnSensitiveActivity {
    private ProgressDialog loadingDialog;
    private AlbumDownloadFragment downloadFragment;
    private ImageView backButton;
    private TextView cancelAllButton;
    private AlertDialog exitDialog;
    private AlertDialog cancelAllDialog;

    // state that decides what the top button shows and does
    private int downloadStatus = 0;

    /**
     * Dismisses the dialog if it is showing and drops it, so the next showCancelAllDialog builds a
     * new one.
     */
    private void dismissCancelAllDialog() {
        if (this.cancelAllDialog != null && this.cancelAllDialog.isShowing()) {
            this.cancelAllDialog.dismiss();
        }
        this.cancelAllDialog = null;
    }

    /**
     * The parent's full path goes in "bunch" and each item's full path goes in "list", in the
     * order given.
     */
    public static void start(Context context, MediaInfo bunchInfo,
                             ArrayList<MediaInfo> mediaInfos, int quality) {
        Intent intent = new Intent(context, AlbumDownloadActivity.class);
        intent.putExtra("quality", quality);
        intent.putExtra("bunch", MediaUtils.getFullPath(bunchInfo));
        ArrayList<String> names = new ArrayList<String>(mediaInfos.size());
        for (MediaInfo mediaInfo : mediaInfos) {
            names.add(MediaUtils.getFullPath(mediaInfo));
        }
        intent.putStringArrayListExtra("list", names);

        context.startActivity(intent);
        // The slide-in transition is applied only when the caller is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(
                    R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
        }
    }

    /**
     * No "bunch" extra is set, so onDelegateReady reads a null parent name.
     */
    public static void start(Context context, ArrayList<MediaInfo> mediaInfos, int quality) {
        Intent intent = new Intent(context, AlbumDownloadActivity.class);
        intent.putExtra("quality", quality);
        ArrayList<String> names = new ArrayList<String>(mediaInfos.size());
        for (MediaInfo mediaInfo : mediaInfos) {
            names.add(MediaUtils.getFullPath(mediaInfo));
        }
        intent.putStringArrayListExtra("list", names);

        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(
                    R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
        }
    }

    /**
     * The dialog is built on first use and reused until dismissExitDialog clears it.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog(this, 0)
                    .setMessage(R.string.album_cancel_all_download_and_exit)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                    .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                    .setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(AlertDialog dialog, View v) {
                            // The status is moved off 0 first, so onBackPressed goes through to
                            // super and finishes instead of opening this dialog again.
                            updateCancelAllButton(3);
                            onBackPressed();
                        }
                    });
        }
        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    private void showCancelAllDialog() {
        if (cancelAllDialog == null) {
            cancelAllDialog = new AlertDialog(this, 0)
                    .setMessage(R.string.album_cancel_all_download)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                    .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                    .setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(AlertDialog dialog, View v) {
                            updateCancelAllButton(3);
                            // Status 3 turns the button back into "download all" before the
                            // fragment cancels its tasks.
                            downloadFragment.cancelAllTasks();
                        }
                    });
        }
        if (!cancelAllDialog.isShowing()) {
            cancelAllDialog.show();
        }
    }

    private void dismissExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        exitDialog = null;
    }

    /**
     * Stores the status first and then updates the button; a value outside 0 to 4 is kept but
     * leaves the views unchanged.
     */
    public void updateCancelAllButton(int status) {
        String strDownloadAll = getResources().getString(R.string.download_all);
        String strCancelAll = getResources().getString(R.string.download_cancel_all);

        this.downloadStatus = status;
        switch (status) {
            case 0:
                this.cancelAllButton.setVisibility(View.VISIBLE);
                this.cancelAllButton.setText(strCancelAll);
                break;
            case 1:
                this.cancelAllButton.setVisibility(View.GONE);
                // Status 1 also hides the notice text, which is looked up each time this runs.
                TextView textView = (TextView) findViewById(R.id.text_notice_info);
                textView.setVisibility(View.GONE);
                break;
            case 2:
                this.cancelAllButton.setVisibility(View.GONE);
                break;
            case 3:
            case 4:
                this.cancelAllButton.setVisibility(View.VISIBLE);
                this.cancelAllButton.setText(strDownloadAll);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        super.onDelegateReady(savedInstanceState);

        setContentView(R.layout.activity_album_download);
        // The loading dialog cannot be cancelled by the user and is shown only through
        // ensureDialog.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);

        // The fragment is created once per activity instance and reused if this runs again.
        if (downloadFragment == null) {
            downloadFragment = new AlbumDownloadFragment();
        }

        backButton = (ImageView) findViewById(R.id.download_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cancelAllButton = (TextView) findViewById(R.id.top_cancel_download_all);
        cancelAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In status 0, confirming the dialog moves to 3 and calls cancelAllTasks(). In
                // status 3 or 4, the click moves to 0 and calls startAllTasks().
                switch (downloadStatus) {
                    case 0:
                        showCancelAllDialog();
                        break;
                    case 3:
                    case 4:
                        updateCancelAllButton(0);
                        downloadFragment.startAllTasks();
                        break;
                    default:
                        break;
                }
            }
        });

        // On a fresh start the fragment builds its items from the extras, with quality 1 when the
        // extra is missing. On restore, the fragment's item list is cleared instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String parentName = intent.getStringExtra("bunch");
            int quality = intent.getIntExtra("quality", 1);
            ArrayList<String> names = intent.getStringArrayListExtra("list");
            downloadFragment.buildDownloadItems(parentName, names, quality,
                    AppUtils.getMediaDirPath(this));
        } else {
            downloadFragment.getDownloadItems().clear();
        }

        // Replaces whatever sits in the container with this activity's fragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.download_fragment_container, downloadFragment);
        ft.commit();
    }

    /**
     * Every finish cancels all tasks, after super.finish, and plays the slide-right transition.
     */
    @Override
    public void finish() {
        super.finish();
        this.downloadFragment.cancelAllTasks();
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    @Override
    protected void onDelegateUnbound() {
        super.onDelegateUnbound();

        // Cancels only while downloads still run and the activity is finishing, marking the status
        // as cancelled first.
        if (downloadStatus == 0
                && isFinishing()) {
            this.updateCancelAllButton(3);
            this.downloadFragment.cancelAllTasks();
        }
    }

    @Override
    public void onBackPressed() {
        // While downloading (status 0), back asks for confirmation instead of leaving.
        if (this.downloadStatus == 0) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDelegateDestroyed() {
        super.onDelegateDestroyed();

        // Closes the loading dialog and both confirmation dialogs when the delegate is destroyed.
        hideLoading();
        dismissExitDialog();
        dismissCancelAllDialog();
    }

    /**
     * Shows the loading dialog if it is not showing already; before onDelegateReady creates it,
     * this does nothing.
     */
    public void ensureDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
