/*
 * Holds a mutable list of strings, visible only within this package.
 */
package com.jaltatia.wearablecamera.core;

import java.util.ArrayList;

public class StringListHolder {
    ArrayList<String> items = new ArrayList<>();
}
