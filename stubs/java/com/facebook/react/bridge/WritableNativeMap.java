// Stand-in for React Native's WritableNativeMap (the host that loads this library can't run here):
// a plain ordered map, printed as {key=value, ...}.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    public void putArray(String key, WritableNativeArray value) {
        put(key, value);
    }
}
