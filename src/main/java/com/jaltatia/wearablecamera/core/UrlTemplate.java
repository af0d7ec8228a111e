/*
 * Fills a URL template by swapping the `[IP]`, `[PORT]`, `[URI]` and `[NAME]` placeholders for the
 * supplied values.
 */
package com.jaltatia.wearablecamera.core;

import android.text.TextUtils;

public class UrlTemplate {
    private String template;

    public UrlTemplate(String tmpl) {
        template = tmpl;
    }

    private boolean hasTemplate() {
        return !TextUtils.isEmpty(template);
    }

    public String formatUrl(String ip, int port, String ref, String name) {
        if (!hasTemplate())
            return null;
        String result = template;
        if (ip != null)
            result = result.replace("[IP]", ip);
        if (port != 0)
            result = result.replace("[PORT]", String.valueOf(port));
        if (ref != null)
            result = result.replace("[URI]", ref);
        if (name != null)
            result = result.replace("[NAME]", name);
        return result;
    }
}
