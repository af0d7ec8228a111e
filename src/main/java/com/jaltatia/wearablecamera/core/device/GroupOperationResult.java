/*
 * Summarises a batch operation: count gives the number of failures (0 when failList is null), and
 * isAll is true only when success equals "all".
 */
package com.jaltatia.wearablecamera.core.device;

import org.json.JSONArray;

public class GroupOperationResult {
	public String type;
	public boolean verbose;
	public String success;
	public JSONArray failList;

	public GroupOperationResult() {
	}

	public int count() {
		return failList == null ? 0 : failList.length();
	}

	public boolean isAll() {
		return "all".equals(success);
	}

	@Override
	public String toString() {
		return "GroupOperationResult [type=" + type + ", verbose=" + verbose + ", success=" + success + ", fail_list="
				+ failList + "]";
	}


}
