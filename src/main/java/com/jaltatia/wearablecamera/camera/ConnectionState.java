/*
 * Wraps an int code as session state, where code 0, as in EMPTY, means invalid. Equality, hashing
 * and text all come from the code alone.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.Session2;

public class ConnectionState extends Session2 {
  
  public static final ConnectionState EMPTY = new ConnectionState(0);
  public int code;
  
  
  public ConnectionState(int code) {
    this.code = code;
  }
  
  @Override
  public boolean isValid() {
    return code != 0;
  }
  
  @Override
  public boolean equals(Object object) {
    // Two states are equal whenever their codes match, so any new ConnectionState(0) equals EMPTY.
    return object instanceof ConnectionState && code == ((ConnectionState) object).code;
  }
  
  @Override
  public int hashCode() {
    return code;
  }
  
  @Override
  public String toString() {
    return String.valueOf(code);
  }
}
