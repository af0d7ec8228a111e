/*
 * A Session2 whose text form is empty and which always reports itself valid.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.Session2;

public class EmptyLocalStore extends Session2 {
    @Override
    public String toString() {
        return "" ;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
