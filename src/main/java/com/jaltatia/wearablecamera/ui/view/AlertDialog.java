/*
 * Builds a non-cancelable alert with up to two buttons, choosing its layout and button count from
 * integer codes given at construction. Every constructor leads to initLayout, which inflates the
 * single or couple message layout and looks up the views. It then installs the default button
 * texts and, for button type 0, reduces the dialog to one button. Callers chain the setters, each
 * of which returns the dialog, to change texts and listeners before showing it. Every click path
 * ends in dismiss: the default listener only dismisses, and an installed listener dismisses after
 * its callback.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatia.cardv.R;

/**
 * Customize dialog which support single message and couple message types
 */
public class AlertDialog extends Dialog implements View.OnClickListener{

    private Button negativeButton;

    private Button positiveButton;

    private TextView messageView;

    private TextView subMessageView;

    public AlertDialog(Context context) {
        // Defaults to the single message layout (type 0) and button type 1, which keeps both
        // buttons.
        this(context, 0, 1);
    }

    /**
     *
     * @param type 1 for couple message layout, otherwise single message layout
     */
    public AlertDialog(Context context, int type) {
        this(context, type, 1);
    }

    public AlertDialog(Context context, int type, int buttonType) {
        super(context, R.style.dialog_alert);
        initLayout(type, buttonType);
    }

    private void initLayout(int type, int buttonType) {
        switch (type) {
            case 1:
                setContentView(R.layout.dialog_alert_couple_msg);
                break;
            default:
                setContentView(R.layout.dialog_alert_single_msg);
        }
        // The back key can't close the dialog, so one of the buttons must.
        setCancelable(false);
        messageView = (TextView)findViewById(R.id.dialog_msg_tv);
        subMessageView = (TextView)findViewById(R.id.dialog_sub_msg_tv);
        negativeButton = (Button)findViewById(R.id.dialog_first_btn);
        positiveButton = (Button)findViewById(R.id.dialog_second_btn);
        // Both buttons start with this dialog's own onClick, which only dismisses, until a
        // listener setter replaces it.
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // Default texts are set here, so later set*ButtonText calls override them.
        setNegativeButtonText(getContext().getString(R.string.setting_dialog_btn_negative));
        setPositiveButtonText(getContext().getString(R.string.setting_dialog_btn_positive));
        // Button type 0 hides the positive button and the divider line, and gives the negative
        // button the single-button background. Any other value leaves both buttons as laid out.
        switch (buttonType) {
            case 0:
                positiveButton.setVisibility(View.GONE);
                negativeButton.setBackgroundResource(R.drawable.dialog_single_btn_selector);
                findViewById(R.id.dialog_seperate_line).setVisibility(View.GONE);
                break;
        }
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public AlertDialog setMessage(int resId) {
        return setMessage(getContext().getString(resId));
    }

    /**
     * Replaces the default dismiss-only listener. The callback runs first and the dialog then
     * dismisses itself, so the callback can't keep it open.
     */
    public AlertDialog setNegativeButtonListener(final AlertDialog.OnButtonClickListener l) {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onButtonClick(AlertDialog.this, v);
                AlertDialog.this.dismiss();
            }
        });
        return this;
    }

    public AlertDialog setMessage(String msg) {
        messageView.setText(msg);
        return this;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public AlertDialog setSubMessage(int resId) {
        return setSubMessage(getContext().getString(resId));
    }

    /**
     * Same wiring as setNegativeButtonListener, applied to the positive button.
     */
    public AlertDialog setPositiveButtonListener(final AlertDialog.OnButtonClickListener l) {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onButtonClick(AlertDialog.this, v);
                AlertDialog.this.dismiss();
            }
        });
        return this;
    }

    public AlertDialog setSubMessage(String msg) {
        subMessageView.setText(msg);
        return this;
    }

    public AlertDialog setNegativeButtonText(int resId) {
        return setNegativeButtonText(getContext().getString(resId));
    }

    public AlertDialog setNegativeButtonText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public AlertDialog setPositiveButtonText(int resId) {
        return setPositiveButtonText(getContext().getString(resId));
    }

    public AlertDialog setPositiveButtonText(String text) {
        positiveButton.setText(text);
        return this;
    }

    /**
     * Shared default handler for both buttons until a listener setter replaces it.
     */
    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * Callback for the button listeners, given the dialog and the button that was clicked.
     */
    public interface OnButtonClickListener {

        void onButtonClick(AlertDialog dlg, View button);
    }
}
