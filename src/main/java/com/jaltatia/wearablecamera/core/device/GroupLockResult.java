/*
 * Extends the group operation result with per-item lock outcomes, each pairing an original and a
 * new uri with an error code where 0 means success.
 */
package com.jaltatia.wearablecamera.core.device;

import java.util.HashMap;
import java.util.Map;

public class GroupLockResult extends GroupOperationResult {
	public static class LockResult {
    	public String oriUri;
    	public String newUri;
    	public int error;

		public LockResult(String oriUri, String newUri, int error) {
			this.oriUri = oriUri;
			this.newUri = newUri;
			this.error = error;
		}

		public boolean isSuccess() {
			return error == 0;
		}

		@Override
		public String toString() {
			return "LockResult [oriUri=" + oriUri + ", newUri=" + newUri + ", error=" + error + "]";
		}
    }

	/**
	 * Starts empty and is filled by callers, keyed by a string; toString prints it alongside the
	 * inherited fields.
	 */
	public Map<String, LockResult> lockResults = new HashMap<String, LockResult>();

	@Override
	public String toString() {
		return "GroupLockResult [lockResults=" + lockResults + ", type=" + type + ", verbose=" + verbose
				+ ", success=" + success + ", fail_list=" + failList + "]";
	}
}
