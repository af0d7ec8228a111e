/*
 * Edit field that screens clipboard pastes before letting them through. A paste menu action is
 * checked by handlePaste against the current text plus the clip. If the check fails, the paste is
 * swallowed and the listener is told why; otherwise the normal paste runs. The type field picks
 * the rule set: 0 for general text, 1 for a password, and any other value lets every plain-text
 * paste through.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

public class WifiEditText extends EditText {
    private static final String TAG = WifiEditText.class.getSimpleName();
    /**
     * Rule selector for handlePaste, set through setType.
     */
    private int type = 0;

    /**
     * Interface defines paste rejection listener, with paste rejected invoked when user paste illegal text
     * and paste too long invoked when the pasted text would be too long.
     */
    public interface PasteListener {
        void onPasteRejected();
        void onPasteTooLong();
    }

    private PasteListener pasteListener;

    public WifiEditText(Context context) {
        super(context);
    }

    public WifiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Returns true when the paste must be blocked, and false to let the default paste go ahead.
     */
    private boolean handlePaste() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        Logger.debug(TAG, "clipData " + clipData);
        ClipDescription description = clipData.getDescription();
        int mimeTypeCount = description.getMimeTypeCount();

        // Only clips with exactly one MIME type are considered; any other clip is blocked.
        if (mimeTypeCount != 1 ) {
            Logger.warning(TAG, "MimeTypeCount is " + mimeTypeCount + ".Only handle 1 mime type clip");
            notifyPasteRejected();
            return true;
        }

        String mimeType = description.getMimeType(0);
        if (!ClipDescription.MIMETYPE_TEXT_PLAIN.equals(mimeType)) {
            Logger.warning(TAG, "mime type is " + mimeType + ".Only handle text/plain");
            notifyPasteRejected();
            return true;
        }

        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text == null) {
            // A plain-text clip with no text is blocked without notifying the listener.
            return true;
        }

        // Validates as if the clip were appended to the end of the existing text, whatever the
        // cursor position or selection.
        CharSequence newText = getText().toString().concat(text.toString());

        int result = 0;
        if (type == 0) {
            result = AppUtils.validateText(newText.toString());
        } else if (type == 1) {
            result = AppUtils.validatePassword(newText.toString(), true);
        }
        // -5: text too long
        if (result == -5) {
            notifyPasteTooLong();
            return true;
        }
        // Any other nonzero code counts as a rejected paste.
        if (result != 0) {
            notifyPasteRejected();
            return true;
        }

        return false;
    }
    void notifyPasteRejected() {
        if (pasteListener != null) {
            pasteListener.onPasteRejected();
        }
    }

    void notifyPasteTooLong() {
        if (pasteListener != null) {
            pasteListener.onPasteTooLong();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        boolean consumed = false;

        switch (id) {
            case android.R.id.paste:
                consumed = handlePaste();
                break;
        }

        // Only paste can be consumed here. Every other menu action, and any paste that passed the
        // checks, goes to the normal handling.
        return consumed ? consumed : super.onTextContextMenuItem(id);
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    public void setType(int type) {
        this.type = type;
    }
}
