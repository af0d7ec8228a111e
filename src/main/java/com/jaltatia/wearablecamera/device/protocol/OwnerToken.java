/*
 * Holds the owner token string of a camera session. Validity means the string is non-empty. Two
 * tokens are equal when both strings match or both are null.
 */
package com.jaltatia.wearablecamera.device.protocol;

import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.Session2;

public class OwnerToken extends Session2 {
    /**
     * Shared empty token; isValid is false and toString returns null.
     */
    public static final OwnerToken NONE = new OwnerToken(null);
    public String token;

    public OwnerToken(String token) {
        this.token = token;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(token);
    }

    @Override
    public boolean equals(Object object) {
        boolean ret = false;
        if (object instanceof OwnerToken) {
            // A null token equals only another null token, and never a token whose string is
            // empty.
            if (token != null)
                ret = token.equals(((OwnerToken) object).token);
            else if (((OwnerToken) object).token == null) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return token;
    }
}
