// Stand-in for React Native's DeviceEventManagerModule (the host that loads this library can't run
// here).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript module that receives device events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
