/*
 * Defines four URL patterns, built once when the class loads. String.format with positional
 * arguments places bracketed placeholder tokens for host, port and path or name into each pattern.
 * No real address is filled in here.
 */
package com.jaltatia.wearablecamera.device.protocol;

import java.util.Locale;

public class UrlTemplates {

    public static final String CAMERA_URL = String.format(Locale.US,
            "http://%1$s:%2$s/camera",
            "[IP]",
            "[PORT]");

    public static final String PLAYBACK_URL = String.format(Locale.US,
            "http://%1$s:%2$s/playback/%3$s",
            "[IP]",
            "[PORT]",
            "[URI]");

    public static final String DOWNLOAD_URL = String.format(Locale.US,
            "http://%1$s:%2$s/download/%3$s",
            "[IP]",
            "[PORT]",
            "[URI]");

    public static final String UPLOAD_URL = String.format(Locale.US,
            "http://%1$s:%2$s/upload/%3$s",
            "[IP]",
            "[PORT]",
            "[NAME]");
}
