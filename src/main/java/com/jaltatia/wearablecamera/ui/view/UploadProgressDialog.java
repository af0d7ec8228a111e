/*
 * Non-cancelable dialog that shows upload progress text and a message, which callers update while
 * it is open.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jaltatia.cardv.R;

/**
 * Customize alert progress dialog
 */
public class UploadProgressDialog extends Dialog {
    TextView progressText;
    TextView messageText;

    public UploadProgressDialog(Context context) {
        super(context, R.style.dialog_alert);
        setContentView(R.layout.dialog_upload_progress);
        setCancelable(false);
        progressText = (TextView)findViewById(R.id.upload_progress);
        messageText = (TextView) findViewById(R.id.upload_msg);
    }

    /**
     * set upload progress
     */
    public void setProgress(int progress){
        // The number is shown as given with a percent sign added, so 45 shows as 45%.
        setProgressText(progress + "%");
    }

    /**
     * set progress
     * @param progressStr
     */
    public void setProgressText(String progressStr){
        // Shows the string as given, without the percent sign that setProgress adds.
        progressText.setText(progressStr);
    }

    public void setMessage(int resId){
        // Resolves the string resource through the dialog's context.
        setMessage(getContext().getString(resId));
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

}
