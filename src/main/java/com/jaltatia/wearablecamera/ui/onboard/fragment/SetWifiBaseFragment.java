/*
 * Drives the Wi-Fi name and password screen of onboarding. It builds and validates the two input
 * fields, passes submit and visibility clicks to a SetWifiPresenter, and shows the loading,
 * confirm and failure dialogs the presenter asks for through SetWifiFragmentView. The presenter is
 * created in onCreate, attached to the device in onStart, resumed and paused with the fragment,
 * and destroyed and nulled in onDestroy, so the callbacks that use it depend on that order. In
 * landscape the fragment also narrows the fields and scrolls the root layout while the soft
 * keyboard is up. The host activity is cast to DevConnSensitiveActivity in several places, so it
 * has to be one.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.onboard.view.ByteLengthFilter;
import com.jaltatia.wearablecamera.ui.onboard.view.WifiEditText;
import com.jaltatia.wearablecamera.ui.onboard.view.WifiInputWatcher;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import java.nio.charset.Charset;

public class SetWifiBaseFragment extends Fragment implements View.OnClickListener, SetWifiFragmentView {
    /**
     * Chooses the submit path: true shows the reset confirm dialog first, and false saves straight
     * away. Nothing in this class sets it, so here it stays false.
     */
    protected boolean needConfirm;

    private TextView ssidErrorView;
    private TextView pwdErrorView;

    private AlertDialog resetDialog;
    private AlertDialog connectFailDialog;
    private WifiEditText pwdEditText;
    private WifiEditText ssidEditText;

    private DisplayMetrics displayMetrics;
    private LinearLayout rootLayout;
    /**
     * Distance the root layout scrolls while the keyboard is up in landscape; initViews sets it to
     * 56dp converted to pixels.
     */
    private int scrollOffset;
    private boolean isLandscape;
    /**
     * Kept so onDestroyView can remove the listener; it is only set in landscape, so null means no
     * listener was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * At most one loading dialog exists at a time: showLoading creates it only when this is null,
     * and dismissLoading clears it.
     */
    private ProgressDialog loadingDialog;
    protected SetWifiPresenter presenter;

    /**
     * When the loading dialog times out, the presenter shows the connect-failed dialog; presenter
     * is null after onDestroy, and the check skips that case.
     */
    private ProgressDialog.OnTimeoutListener loadingCancelListener = new ProgressDialog.OnTimeoutListener() {
        @Override
        public void onTimeout(ProgressDialog dialog) {
            if (presenter != null) {
                presenter.refreshView();
            }
        }
    };

    /**
     * Only in landscape. On every layout pass it measures how much of the root view lies below the
     * visible frame and treats more than 100 pixels as the keyboard being up.
     */
    private void setupKeyboardScroll(final View root) {
        if (isLandscape) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    root.getWindowVisibleDisplayFrame(r);
                    int screenHeight = root.getRootView().getHeight();
                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // Example: a root view height of 1080 and a visible bottom of 600 give 480
                    // hidden pixels, so with the password field focused the layout scrolls up by
                    // scrollOffset; a hidden height of 100 or less resets the scroll to 0.
                    if (keypadHeight > 100) {
                        if (pwdEditText.hasFocus()) {
                            root.scrollTo(0, scrollOffset);
                        }
                    } else {
                        root.scrollTo(0, 0);
                    }
                }
            };
            root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The field is cleared only when the dialog was showing; a dialog that is not showing stays
     * referenced.
     */
    private void dismissConnectFailDialog() {
        if (connectFailDialog != null && connectFailDialog.isShowing()) {
            connectFailDialog.dismiss();
            connectFailDialog = null;
        }
    }

    private void dismissResetDialog() {
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
            resetDialog = null;
        }
    }

    /**
     * In landscape, sets both field rows to the screen height minus 30dp and shifts the error
     * labels so they start where a row of that width starts when centered across the screen width.
     */
    private void adjustLayoutWidth() {
        if (isLandscape) {
            WindowManager windowManager = getActivity().getWindowManager();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            RelativeLayout ssidLayout = (RelativeLayout) getView().findViewById(R.id.setting_wifi_ssid_layout);
            RelativeLayout pwdLayout = (RelativeLayout) getView().findViewById(R.id.setting_wifi_psw_layout);
            int padding = AppUtils.dipToPx(displayMetrics, 30);
            LinearLayout.LayoutParams ssidLayoutParams = (LinearLayout.LayoutParams) ssidLayout.getLayoutParams();
            ssidLayoutParams.width = screenHeight - padding;
            ssidLayout.setLayoutParams(ssidLayoutParams);
            LinearLayout.LayoutParams pwdLayoutParams = (LinearLayout.LayoutParams) pwdLayout.getLayoutParams();
            pwdLayoutParams.width = screenHeight - padding;
            pwdLayout.setLayoutParams(pwdLayoutParams);
            LinearLayout.LayoutParams ssidTvParams = (LinearLayout.LayoutParams) ssidErrorView.getLayoutParams();
            // Half of the width left beside the row. With width 1920, height 1080 and padding 90,
            // rows are 990 wide and the margin is (1920 - 1080 + 90) / 2 = 465, and 465 + 990 +
            // 465 = 1920.
            ssidTvParams.leftMargin = (screenWidth - screenHeight + padding) / 2;
            ssidErrorView.setLayoutParams(ssidTvParams);
            LinearLayout.LayoutParams pwdTvParams = (LinearLayout.LayoutParams) pwdErrorView.getLayoutParams();
            pwdTvParams.leftMargin = (screenWidth - screenHeight + padding) / 2;
            pwdErrorView.setLayoutParams(pwdTvParams);
        }
    }


    /**
     * Reached through the presenter once the device connects on the new network; a null activity
     * skips the launch. MainActivity receives the extra type=normal.
     */
    @Override
    public void navigateToMain() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("type", "normal");
            intent.putExtras(bundle);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
        }
    }

    /**
     * Receives the tip string id that WifiOnboardHelper.checkInitTip sends through the presenter;
     * this class does nothing with it.
     */
    @Override
    public void handleErrorCode(int status) {

    }

    /**
     * Clears the task, starts OnboardActivity as its new root and finishes the current activity,
     * so onboarding begins again.
     */
    protected void restartOnboarding(Activity activity) {
        Intent intent = Intent.makeRestartActivityTask(
                new ComponentName(activity.getApplicationContext(), OnboardActivity.class));
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    /**
     * Called from onViewCreated. It reads the orientation and screen metrics first, because
     * setupKeyboardScroll and adjustLayoutWidth depend on isLandscape, displayMetrics and
     * scrollOffset. It then wires both fields and runs one visibility toggle so the password
     * starts masked.
     */
    protected void initViews(View root) {
        isLandscape = getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        rootLayout = (LinearLayout) root.findViewById(R.id.setting_wifi_root_layout);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        scrollOffset = AppUtils.dipToPx(displayMetrics, 56);
        setupKeyboardScroll(rootLayout);

        ssidEditText = (WifiEditText) root.findViewById(R.id.setting_wifi_ssid_et);
        ssidErrorView = (TextView) root.findViewById(R.id.setting_ssid_error_tv);
        ssidEditText.setSelectAllOnFocus(true);
        ssidEditText.addTextChangedListener(new WifiInputWatcher(0, ssidErrorView));
        ssidEditText.setType(0);
        // Limits the SSID to 32 bytes once encoded as UTF-8, so a character that takes three bytes
        // counts three toward the limit.
        ssidEditText.setFilters(new InputFilter[]{new ByteLengthFilter(32, Charset.forName("UTF-8"))});
        ssidEditText.setPasteListener(new WifiEditText.PasteListener() {
            @Override
            public void onPasteRejected() {
                ssidErrorView.setText(R.string.paste_ssid_error);
                ssidErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPasteTooLong() {
                ssidErrorView.setText(R.string.paste_ssid_length_error);
                ssidErrorView.setVisibility(View.VISIBLE);
            }
        });
        // Any focus change, gained or lost, hides the SSID error.
        ssidEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ssidErrorView.setVisibility(View.GONE);
            }
        });

        pwdEditText = (WifiEditText) root.findViewById(R.id.setting_wifi_pwd_et);
        pwdErrorView = (TextView) root.findViewById(R.id.setting_psw_error_tv);
        // Boolean tag read by togglePasswordVisibility; starting at false makes the toggle at the
        // end of initViews mask the password.
        pwdEditText.setTag(false);
        pwdEditText.setType(1);
        // The password allows up to 63 UTF-8 bytes, where the SSID allows 32.
        pwdEditText.setFilters(new InputFilter[]{new ByteLengthFilter(63, Charset.forName("UTF-8"))});
        pwdEditText.setPasteListener(new WifiEditText.PasteListener() {
                                         @Override
                                         public void onPasteRejected() {
                                             pwdErrorView.setText(R.string.paste_pwd_error);
                                             pwdErrorView.setVisibility(View.VISIBLE);
                                         }

                                         @Override
                                         public void onPasteTooLong() {
                                             pwdErrorView.setText(R.string.paste_pwd_length_error);
                                             pwdErrorView.setVisibility(View.VISIBLE);
                                         }
                                     }

        );
        pwdEditText.addTextChangedListener(new WifiInputWatcher(1, pwdErrorView));
        pwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdErrorView.setVisibility(View.GONE);
                    if (isLandscape) {
                        rootLayout.scrollTo(0, scrollOffset);
                    }
                } else {
                    // When the field loses focus, a status of -3 or -5 shows the minimum-length
                    // message and any other status hides the label.
                    int status = AppUtils.validatePassword(pwdEditText.getText().toString(), false);
                    if (status == -3 || status == -5) {
                        pwdErrorView.setText(R.string.pwd_min_length_error);
                        pwdErrorView.setVisibility(View.VISIBLE);
                    } else {
                        pwdErrorView.setVisibility(View.GONE);
                    }
                    if (isLandscape) {
                        rootLayout.scrollTo(0, 0);
                    }
                }
            }
        });
        // The eye icon carries the password field as its tag, which onClick and the presenter use
        // to find the field to toggle.
        ImageView view = (ImageView) root.findViewById(R.id.setting_wifi_newPwd_visibility_img);
        view.setOnClickListener(this);
        view.setTag(pwdEditText);
        togglePasswordVisibility(view, pwdEditText);
        adjustLayoutWidth();
    }

    /**
     * The tag holds the state from before this call and is flipped each time. From initViews, tag
     * false becomes true, the icon switches to the invisible image and the text is masked; the
     * next click reads true, sets false and shows the text as a visible password.
     */
    @Override
    public void togglePasswordVisibility(ImageView view, EditText editText) {
        boolean visibility = (Boolean) editText.getTag();
        editText.setTag(!visibility);
        view.setImageResource(visibility ?
                R.drawable.icon_appsetting_pwd_visible : R.drawable.icon_appsetting_pwd_invisible);
        editText.setInputType(visibility ?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts the caret back at the end of the text after the input type changes.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void fillSsid(String ssid) {
        // Fills the SSID only into an empty field, so text the user has already typed is kept.
        if (TextUtils.isEmpty(ssidEditText.getText())) {
            ssidEditText.setText(ssid);
            ssidEditText.setSelection(ssidEditText.getText().length());
        }
    }

    public void hidePwdError() {
        pwdErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showPwdError(int err) {
        pwdErrorView.setVisibility(View.VISIBLE);
        pwdErrorView.setText(err);
    }

    public void hideSsidError() {
        ssidErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showSsidError(int err) {
        ssidErrorView.setVisibility(View.VISIBLE);
        ssidErrorView.setText(err);
    }

    @Override
    public void showLoading() {
        // Creates and shows a dialog only when none exists, so repeated calls keep the current
        // one; its timeout listener leads to the connect-failed dialog.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity(), getString(R.string.setting));
            loadingDialog.setTimeout(120000L);
            loadingDialog.setTimeoutListener(loadingCancelListener);
            loadingDialog.show();
        }
    }

    @Override
    public void showConnecting() {
        hidePwdError();
        hideSsidError();
        // The first setup saves without the confirm dialog, so no loading dialog is up yet there.
        showLoading();
        // The host must be a DevConnSensitiveActivity. Alerts stay off until onDestroy turns them
        // back on.
        DevConnSensitiveActivity activity = (DevConnSensitiveActivity) getActivity();
        activity.setAlertsAllowed(false);
        String msg = activity.getDevContext().getString(activity, R.string.connecting);
        loadingDialog.setMessage(msg);
    }

    @Override
    public void showConnectFailed() {
        // Not cancelable, so the reconnect button, which restarts onboarding, is the way out. Each
        // call builds a new dialog and stores it in the field.
        connectFailDialog = new AlertDialog(getActivity(), 0, 0);
        connectFailDialog.setCancelable(false);
        connectFailDialog.setMessage(R.string.connect_fail);
        connectFailDialog.setNegativeButtonText(R.string.reconnect);
        connectFailDialog.setNegativeButtonListener(new AlertDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(AlertDialog dialog, View v) {
                dialog.dismiss();
                restartOnboarding(getActivity());
            }
        });
        connectFailDialog.show();
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onConnectError() {
        // The loading dialog is closed before the failure dialog appears.
        dismissLoading();
        showConnectFailed();
    }

    @Override
    public void showResetConfirm() {
        // Built once and reused. Cancel only closes it; the confirm button closes it and calls
        // presenter.detachView, which shows loading and saves the pending Wi-Fi settings to the
        // device.
        if (resetDialog == null) {
            DevConnSensitiveActivity activity = (DevConnSensitiveActivity) getActivity();
            String content = activity.getDevContext().getString(activity, R.string.set_wifi_will_lost_connect);
            resetDialog = new AlertDialog(activity, 0, 1);
            resetDialog.setCancelable(true);
            resetDialog.setMessage(content);
            resetDialog.setNegativeButtonText(R.string.cancel);
            resetDialog.setPositiveButtonText(R.string.set_wifi_dialog_sure);
            resetDialog.setNegativeButtonListener(new AlertDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(AlertDialog dialog, View v) {
                    dialog.dismiss();
                }
            });
            resetDialog.setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(AlertDialog dialog, View v) {
                    dialog.dismiss();
                    presenter.detachView();
                }
            });
        }
        // Does not show the dialog again when it is already up.
        if (!resetDialog.isShowing()) {
            resetDialog.show();
        }
    }

    @Override
    public void clearInputFocus() {
        ssidEditText.clearFocus();
        pwdEditText.clearFocus();
    }

    @Override
    public void showSetupFailed() {
        ToastHelper.showResId(R.string.setting_dialog_title_failed);
    }

    @Override
    public void onClick(View v) {
        // Both the next button and the finish text submit the current field text, which
        // presenter.submitWifi then validates.
        switch (v.getId()) {
            case R.id.main_next:
            case R.id.nvg_fin_tv:
                presenter.submitWifi(needConfirm, ssidEditText.getText().toString(), pwdEditText.getText().toString());
                break;

            case R.id.setting_wifi_newPwd_visibility_img:
                // The image's tag is the password field, set in initViews.
                presenter.togglePasswordVisibility((ImageView) v, (EditText) v.getTag());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view so every later lifecycle step can use it.
        presenter = new SetWifiPresenter(this);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Uses the shared fragment animation when FragmentAnimator returns one, and the default
        // otherwise.
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (animator != null) {
            return animator;
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is destroyed and nulled first, which is why the timeout listener checks
        // for null.
        presenter.destroy();
        presenter = null;
        super.onDestroy();
        ((DevConnSensitiveActivity) getActivity()).setAlertsAllowed(true);
        // Closes any dialog that is still showing.
        dismissLoading();
        dismissConnectFailDialog();
        dismissResetDialog();
    }

    @Override
    public void onDestroyView() {
        // Null in portrait, where no listener was added.
        if (layoutListener != null) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Needs the view's window token, so it runs before super.onDestroyView.
        AppUtils.hideKeyboard(getActivity(), getView().getWindowToken());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Through the presenter, the helper is unregistered from the default EventBus while the
        // fragment is paused.
        presenter.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the helper on EventBus as sticky and repeats the setup tip each time the
        // fragment resumes.
        presenter.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches the helper to the device's system module, which loads the current Wi-Fi
        // settings and fills the SSID field; the fields already exist because onViewCreated runs
        // earlier.
        presenter.attach(((DevConnSensitiveActivity) getActivity()).getDevContext().getSystemModule());
    }

    @Override
    public void onStop() {
        // Passes the helper to the device's postBackground, as onDestroy also does through detach.
        presenter.stop();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields and listeners are set up here, before onStart fills the SSID.
        initViews(view);
    }
}
