// Stand-in for React Native's WritableMap (the host that loads this library can't run here).
package com.facebook.react.bridge;

/** A map handed to JavaScript. */
public interface WritableMap {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, String value);
}
