/*
 * Holds a UserInfo together with two sessions: a device session that is attached later through
 * setDevContext, and an offline session that the constructor builds from DevInfo.createOffline().
 * release drops the user info and destroys the device session, but the offline session stays in
 * place.
 */
package com.jaltatia.wearablecamera.app;

import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.media.OfflineEngine;
import com.jaltatia.wearablecamera.network.Logger;

public class UserContext {
	
	private static final String TAG = UserContext.class.getSimpleName();

	protected Session devContext;
	protected UserInfo userInfo;
	protected Session localContext;
	
	public UserContext(UserInfo info) {
		this.userInfo = info;
		// The offline session is created here, so getLocalContext returns a session as soon as the
		// object exists, unlike getDevContext before setDevContext runs.
		localContext = new OfflineEngine(DevInfo.createOffline());
	}
	
	public UserInfo getUserInfo() {
		return userInfo;
	}
	
	public void setDevContext(Session context) {
		Logger.info(TAG, "setDevContext");
		this.devContext = context;
	}
	
	public Session getDevContext() {
		return devContext;
	}
	
	public Session getLocalContext() {
		return localContext;
	}

	public void release() {
		Logger.info(TAG, "release");
		if (userInfo != null) {
			userInfo = null;
		}
		
		if (devContext != null) {
			// Release session resources.
			devContext.destroy();
			devContext = null;
		}
	}
}
