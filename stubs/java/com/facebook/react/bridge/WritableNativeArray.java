// Stand-in for React Native's WritableNativeArray (the host that loads this library can't run
// here): a plain list, printed as [item, ...].
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> {
    public void pushMap(WritableNativeMap map) {
        add(map);
    }
}
