// Stand-in for React Native's Arguments (the host that loads this library can't run here).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
