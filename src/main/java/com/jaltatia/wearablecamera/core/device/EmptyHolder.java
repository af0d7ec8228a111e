/*
 * Declares an empty public class that has no fields or methods of its own.
 */
package com.jaltatia.wearablecamera.core.device;

public class EmptyHolder {
}
