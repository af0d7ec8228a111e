/*
 * Supplies the camera-specific parts of a Session through factory overrides. These are an RTSP
 * stream module, a download controller, a media downloader, a connection manager, an MD5-based
 * fetcher and a JSON protocol. The session starts from the invalid ConnectionState.EMPTY.
 */
package com.jaltatia.wearablecamera.camera;

import android.content.Context;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.download.MediaFetcher;
import com.jaltatia.wearablecamera.camera.remote.transfer.Md5Fetcher;

public class CameraDevice extends Session {
  
  private String typeName;
  
  public CameraDevice(DevInfo info) {
    super(info);
  }
  
  @Override
  protected ModuleController createCameraModule() {
    return new RtspStream(this);
  }
  
  @Override
  protected Session2 createInitialSession() {
    return ConnectionState.EMPTY;
  }
  
  @Override
  protected String getDefaultName(Context context) {
    // Resolves the display name from the first context passed in and caches it, so later contexts
    // do not change it.
    if (typeName == null) {
      typeName = context.getString(R.string.common_type_camera);
    }
    return typeName;
  }
  
  @Override
  protected CameraController createSystemModule() {
    return new DownloadController(this);
  }
  
  @Override
  protected MediaRequestManager createStorageModule() {
    return new MediaDownloader(this);
  }
  
  @Override
  protected ConnectionManager createConnectionManager() {
    return new CameraConnectionManager(this);
  }
  
  @Override
  protected MediaFetcher createDownloader() {
    return new Md5Fetcher(this);
  }
  
  @Override
  protected DeviceProtocol createTransport() {
    return new JsonDeviceProtocol();
  }
}
