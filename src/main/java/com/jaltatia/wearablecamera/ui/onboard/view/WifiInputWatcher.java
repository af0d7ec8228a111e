/*
 * Text watcher that keeps a Wi-Fi name or password field to an allowed character set. Before each
 * edit it saves the whole text. After the edit it scans every char: if any char is not allowed, it
 * puts the saved text back and shows an error hint; otherwise it hides the hint. Mode 0 also
 * accepts chars from the CJK and punctuation blocks listed in isCjkChar, while mode 1 accepts only
 * the fixed ASCII list.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

public class WifiInputWatcher implements TextWatcher {
    private static final String TAG = WifiInputWatcher.class.getSimpleName();

    /**
     * Set while this watcher writes the saved text back. That replace fires the watcher again, and
     * the nested calls must neither overwrite lastText nor rescan.
     */
    private boolean isReplacing = false;
    private int inputMode;
    /**
     * The whole text as it was before the current edit, and the value restored when the edit adds
     * a disallowed char.
     */
    private String lastText;
    private TextView hintView;

    /**
     * @param inputMode 0 for SSID input, 1 for password input
     */
    public WifiInputWatcher(int inputMode, TextView hintView) {
        this.inputMode = inputMode;
        this.hintView = hintView;
    }

    private boolean isCjkChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.debug(TAG, "beforeTextChanged s=" + s + "#start=" + start + "#count=" + count + "#after=" + after);
        if (isReplacing) {
            return;
        }

        lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.debug(TAG, "onTextChanged s=" + s + "#start=" + start + "#before=" + before + "#count=" + count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.debug(TAG, "afterTextChanged s=" + s + "#lastText=" + lastText);
        if (isReplacing) {
            return;
        }

        char c = 0;
        boolean wrongChar = false;
        // For example, in SSID mode with text "ab", typing 'é' gives a char that is neither in the
        // list nor in a listed block. The field reverts to "ab" and wifi_ssid_error is shown.
        for (int i = 0; i < s.length(); ++i) {
            c = s.charAt(i);

            if (inputMode == 0) {// ssid
                if (!AppUtils.containsChar("0123456789ABCDEFabcdefGHIJKLMNOPQRSTUVWXYZghijklmnopqrstuvwxyz`~!@#$%^&*()-=_+[]{};:\\|/?.<> ", c) && !isCjkChar(c)) {
                    wrongChar = true;
                    break;
                }
            } else if (inputMode == 1) {//pwd
                if (!AppUtils.containsChar("0123456789ABCDEFabcdefGHIJKLMNOPQRSTUVWXYZghijklmnopqrstuvwxyz`~!@#$%^&*()-=_+[]{};:\\|/?.<> ", c)) {
                    wrongChar = true;
                    break;
                }
            }

        }

        if (wrongChar) {
            isReplacing = true;
            // Restores the entire previous text, so a paste containing one disallowed char is
            // dropped as a whole.
            s.replace(0, s.length(), lastText, 0, lastText.length());
            isReplacing = false;
        }

        if (wrongChar) {
            hintView.setVisibility(View.VISIBLE);
            if (inputMode == 0) {
                hintView.setText(R.string.wifi_ssid_error);
            } else if (inputMode == 1) {
                hintView.setText(R.string.wifi_pwd_error);
            }

        } else {
            hintView.setVisibility(View.GONE);
        }
    }

}
