/*
 * Limits an edit field by the encoded byte size of its text in a given charset, not by character
 * count. Android calls filter on each edit; it works out how many bytes the edit may add, then
 * accepts the input, cuts it to fit or drops it, and notifies the listener when it cuts or drops.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.nio.charset.Charset;

public class ByteLengthFilter extends InputFilter.LengthFilter {

    private int maxBytes;
    private Charset charset;
    private LengthExceededListener listener;

    public interface LengthExceededListener {
        void onLengthExceeded();
    }

    public ByteLengthFilter(int max, Charset charset) {
        super(max);
        this.maxBytes = max;
        this.charset = charset;
    }

    public int countBytes(String str, Charset charset) {
        return TextUtils.isEmpty(str) ? 0 : str.getBytes(charset).length;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Bytes still free: the limit minus the bytes of the text that remains after the span
        // dstart..dend is replaced.
        int keep = maxBytes - (countBytes(dest.toString(), charset) - countBytes(dest.subSequence(dstart, dend).toString(), charset));

        if (keep <= 0) {
            if (this.listener != null) {
                listener.onLengthExceeded();
            }

            // An empty string rejects the whole insertion.
            return "";
        } else if (keep < countBytes(source.subSequence(start, end).toString(), charset)) {

            //need to remove some bytes
            //has length limit, use loop is ok
            int byteCount = 0;
            int i;
            int n = 1;
            // Steps by code point, so a surrogate pair is counted and kept as one unit. For
            // example, with UTF-8, keep 2 and source "aé": 'a' brings the count to 1 and 'é'
            // brings it to 3, which is more than 2, so the loop stops at i=1 and "a" is returned.
            for (i = start; i < end; i += n) {
                n = Character.isHighSurrogate(source.charAt(i)) && i + 1 < end
                        && Character.isLowSurrogate(source.charAt(i + 1)) ? 2 : 1;
                byteCount += countBytes(source.subSequence(i, i + n).toString(), charset);
                if (byteCount > keep) {
                    break;
                }
            }

            if (this.listener != null) {
                listener.onLengthExceeded();
            }

            return source.subSequence(start, i); // return truncated source
        }

        // Null tells Android to accept the source unchanged.
        return null;
    }
}
