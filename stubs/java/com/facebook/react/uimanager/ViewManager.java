// Stand-in for React Native's ViewManager (the host that loads this library can't run here).
package com.facebook.react.uimanager;

/** Makes and updates one kind of native view. */
public abstract class ViewManager<T, C> {
}
