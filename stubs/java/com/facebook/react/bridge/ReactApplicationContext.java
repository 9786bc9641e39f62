// Stand-in for React Native's ReactApplicationContext (the host that loads this library can't run
// here): the app's context, the activity the host resumed, and JavaScript modules whose calls are
// written to the log.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class ReactApplicationContext extends ContextWrapper {
    public static final String JS_TAG = "ReactNativeJS";

    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** Called by the host when an activity comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Each call on the returned module is logged under JS_TAG as "Module.method [args]". */
    public <T> T getJSModule(Class<T> jsInterface) {
        Object module = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    Log.i(JS_TAG, jsInterface.getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        return jsInterface.cast(module);
    }
}
