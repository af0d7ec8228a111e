/*
 * Carries a user's id, name and update time, all set once in the constructor. Only the id has a
 * getter, and toString prints all three as UserInfo [userId=..., userName=..., updatedTime=...].
 */
package com.jaltatia.wearablecamera.app;

public class UserInfo {
	String userId;
	String userName;
	long updatedTime;

	public UserInfo(String userId, String userName, long updatedTime) {
		this.userId = userId;
		this.userName = userName;
		this.updatedTime = updatedTime;
	}
	
	public String getUserId() {
		return userId;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
 				.append("UserInfo [")
 				.append("userId=")
 				.append(userId)
 				.append(", ")
 				.append("userName=")
 				.append(userName)
 				.append(", ")
 				.append("updatedTime=")
 				.append(updatedTime)
 				.append("]")
 				.toString();
	}
}
