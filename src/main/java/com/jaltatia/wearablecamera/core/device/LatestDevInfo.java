/*
 * Pairs the most recent camera and dock records; both DevInfo fields serialize with it.
 */
package com.jaltatia.wearablecamera.core.device;

import java.io.Serializable;

public class LatestDevInfo implements Serializable {
    public DevInfo camera;
    public DevInfo dock;

    @Override
    public String toString() {
        return "LatestDevInfo [camera=" + camera + ", dock=" + dock + "]";
    }
}
