/*
 * Asks for the password of a nearby network whose name is shown at the top. The confirm button
 * stays disabled until the typed password is 8 to 63 characters long. Its click goes straight to
 * the listener passed in, which can read the text through getPasswordInput. The dialog itself
 * handles only the first button, which dismisses, and the eye icon, which toggles whether the
 * password is shown.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;

public class NearbyDevicePwdDialog extends Dialog implements View.OnClickListener {
    private Button firstButton;
    private Button confirmButton;
    private EditText passwordInput;
    private ImageView visibilityToggle;
    /**
     * Current show or hide state; each tap on the toggle flips it.
     */
    private boolean passwordVisible;
    private final View.OnClickListener confirmListener;
    private String ssid;
    private TextView ssidView;

    public NearbyDevicePwdDialog(Context context, View.OnClickListener confirmListener, String ssid) {
        super(context, R.style.dialog_alert);
        this.confirmListener = confirmListener;
        this.ssid = ssid;
        initViews();
    }


    private void initViews() {
        setContentView(R.layout.dialog_enter_nearbydevice_pwd);

        ssidView = (TextView) findViewById(R.id.ssid);
        ssidView.setText(ssid);

        passwordInput = (EditText) findViewById(R.id.pwd);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is in UTF-16 chars: 7 chars disables the button, 8 enables it, and 64
                // disables it again.
                int size = s.length();
                if (size >= 8 && size <= 63) {
                    // confirmButton is assigned further down in initViews, so this relies on no
                    // text change firing before that assignment.
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });

        visibilityToggle = (ImageView) findViewById(R.id.pwd_visibility);
        visibilityToggle.setOnClickListener(this);

        firstButton = (Button) findViewById(R.id.dialog_first_btn);
        confirmButton = (Button) findViewById(R.id.dialog_second_btn);
        // Stays disabled until the watcher first sees a length in range.
        confirmButton.setEnabled(false);
        // Confirm clicks bypass onClick below, so the dialog does not dismiss itself on confirm.
        confirmButton.setOnClickListener(confirmListener);
        firstButton.setOnClickListener(this);
        setCancelable(true);
    }

    public EditText getPasswordInput() {
        return passwordInput;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_first_btn:
                dismiss();
                break;
            case R.id.pwd_visibility:
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    visibilityToggle.setImageResource(R.drawable.icon_appsetting_pwd_visible);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    visibilityToggle.setImageResource(R.drawable.icon_appsetting_pwd_invisible);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                passwordInput.setSelection(passwordInput.getText().length());
                break;
        }
    }

}
