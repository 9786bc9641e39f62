/*
 * Builds a React context resumed with a Robolectric activity and attaches a fake printer and pole
 * display. It looks up each module by getName() and invokes the module's @ReactMethod methods by
 * reflection. Tab-separated words are converted to int or String arguments, and a promise that
 * prints its result is passed last. A String resolved by any connect call is remembered so later
 * lines can use it as $id.
 */
package com.ixsazo;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testsupport.Hex;
import testsupport.RecordingUsbDeviceConnection;
import testsupport.TestPromise;
import testsupport.TestUsbDevices;

/**
 * Does the host's part, as React Native would: registers the package, then runs the calls in the
 * file named by -Dcalls (module, method and arguments separated by tabs, one call a line) and
 * prints how each promise was answered, what the modules sent to JavaScript, and the bytes each
 * attached USB device received. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbDeviceConnection.class)
public class HostExample {
    /**
     * $id is replaced by an empty string until a connect call has resolved.
     */
    private String lastConnectionId = "";

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Resuming the host gives the modules a current activity.
        context.onHostResume(Robolectric.buildActivity(Activity.class).create().get());
        UsbDevice printer = TestUsbDevices.printer(1008, 0x0202);
        UsbDevice display = TestUsbDevices.display("/dev/bus/usb/001/011", 0x0416, 0x5011);
        TestUsbDevices.attach(printer, true);
        TestUsbDevices.attach(display, true);

        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new ThermalPrinterPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // Blank lines are skipped. A split limit of -1 keeps trailing empty fields, so an empty
        // last argument still fills its parameter.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                call(modules, line.split("\t", -1));
            }
        }
        System.out.println("USB printer received:" + " " + Hex.of(RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(printer))));
        System.out.println("USB pole display received:" + " " + Hex.of(RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(display))));
    }

    private void call(Map<String, NativeModule> modules, String[] words) throws Exception {
        System.out.println("> " + String.join(" ", words));
        NativeModule module = modules.get(words[0]);
        Method method = null;
        // The last @ReactMethod with a matching name wins, since the loop does not stop at the
        // first match.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(words[1]) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("no method " + words[0] + "." + words[1]);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] arguments = new Object[types.length];
        // Every parameter except the last comes from words[2] onward, and the last parameter
        // always receives the promise.
        for (int i = 0; i < types.length - 1; i++) {
            String word = words[i + 2].replace("$id", lastConnectionId).replace("\\n", "\n");
            // Integer.decode also accepts hex, so "0x1B" becomes 27. Any parameter that is not int
            // receives the string as it is.
            arguments[i] = types[i] == int.class ? (Object) Integer.decode(word) : word;
        }
        // Only methods whose names start with "connect" update lastConnectionId, and only when
        // they resolve with a String.
        boolean connects = words[1].startsWith("connect");
        arguments[types.length - 1] = new TestPromise() {
            @Override
            public void resolve(Object value) {
                if (connects && value instanceof String) {
                    lastConnectionId = (String) value;
                }
                System.out.println("resolve " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("reject " + code + " " + message);
            }
        };
        // Log entries under JS_TAG are counted before the call, so only the entries the call adds
        // are printed.
        int logged = ShadowLog.getLogsForTag(ReactApplicationContext.JS_TAG).size();
        method.invoke(module, arguments);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(ReactApplicationContext.JS_TAG);
        for (ShadowLog.LogItem item : sent.subList(logged, sent.size())) {
            System.out.println("to JS: " + item.msg);
        }
    }
}
