// Stand-in for React Native's NativeModule (the host that loads this library can't run here).
package com.facebook.react.bridge;

/** A module that the host exposes to JavaScript under its name. */
public interface NativeModule {
    String getName();
}
