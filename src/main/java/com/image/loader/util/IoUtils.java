/*
 * Stream helpers for the image loader: quiet closing, draining a stream to its end, and copying
 * with progress checks. When a validator is given, the copy also feeds an MD5 digest that the
 * validator checks at the end. copyWithVerify calls checkProgress before reading and after every
 * chunk, and returns false as soon as it reports a cancel.
 */
package com.image.loader.util;

import android.util.Log;

import com.image.loader.core.model.ImageValidator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IoUtils {
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) { /* do nothing */
			}
		}
	}

	/**
	 * Reads and discards everything left, then closes; a read error ends the draining early, but
	 * the stream is still closed.
	 */
	public static void readAndClose(InputStream input) {
		try {
			byte[] buffer = new byte[32 * 1024];
			int bytesRead;
			while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
				// do nothing
			}
		} catch (IOException e) { /* do nothing */
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * While this is true, checkProgress neither calls the listener nor logs, and it always reports
	 * no cancel.
	 */
	private static boolean skipProgressLog = true;

	private static boolean checkProgress(ProgressListener listener, int current, int total) {

		boolean isCancel = false;
		if (!skipProgressLog) {
			// A listener returning false cancels only below 75% of the total: 700 of 1000 cancels,
			// but 800 of 1000 does not and is logged instead.
			if (listener != null && !listener.onProgress(current, total) && current * 100 / total < 75) {
				isCancel = true;
			} else {
				Log.e("TEST", "Downloading: " + current + "/ " + total);
			}
		}
		return isCancel;
	}

	public static boolean copyWithVerify(String url, InputStream source, OutputStream targetStream, ProgressListener progressListener, int bufferSize, ImageValidator validator)
			throws IOException {
		// available() is only an estimate. When it gives 0 or less, 10 MiB is assumed, and the
		// total is raised as more data arrives.
		int total = source.available();
		if (total <= 0) {
			total = 10 * 1024 * 1024;
		}

		MessageDigest messageDi = null;
		boolean useVarify = false;
		if (validator != null) {
			try {
				messageDi = MessageDigest.getInstance("MD5");
				useVarify = true;
			} catch (NoSuchAlgorithmException e) {
				Log.e("ImageLoader", "Failed to validate image", e);
				return false;
			}
		}

		int current = 0;
		byte[] buffer = new byte[bufferSize];
		int count = 0;
		if (!checkProgress(progressListener, current, total)) {
			while ((count = source.read(buffer, 0, bufferSize)) != -1) {
				targetStream.write(buffer, 0, count);
				if (useVarify)
					messageDi.update(buffer, 0, count);
				current += count;

				if (current >= total) {
					// The estimate was too small; the total grows with the data read.
					total = current + Math.max(source.available(), 0);
				}
				if (checkProgress(progressListener, current, total))
					return false;
			}
			targetStream.flush();
			// With no validator, a complete copy counts as success; otherwise the validator
			// decides from the digest.
			return useVarify ? validator.validate(url, messageDi) : true;
		}

		return false;
	}

	public static interface ProgressListener {
		boolean onProgress(int current, int total);
	}
}
