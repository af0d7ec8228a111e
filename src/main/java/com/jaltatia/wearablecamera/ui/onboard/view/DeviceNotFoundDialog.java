/*
 * Alert-style dialog with two buttons whose click handling is left entirely to the caller through
 * the two setters. The dialog attaches no listeners itself, so a button with none set does
 * nothing, not even dismiss.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jaltatia.cardv.R;

public class DeviceNotFoundDialog extends Dialog {
    private Button firstButton;
    private Button secondButton;
    public DeviceNotFoundDialog(Context context) {
        super(context, R.style.dialog_alert);
        setContentView(R.layout.dialog_device_not_found);

        firstButton = (Button) findViewById(R.id.dialog_first_btn);
        secondButton = (Button) findViewById(R.id.dialog_second_btn);
    }


    public void setFirstButtonListener(View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
    }

    public void setSecondButtonListener(View.OnClickListener listener) {
        secondButton.setOnClickListener(listener);
    }
}
