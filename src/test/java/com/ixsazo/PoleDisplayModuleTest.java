/*
 * Drives PoleDisplayModule under Robolectric against test USB displays. Each test checks the
 * promise answers and the bytes recorded at each display's OUT endpoint. setUp clears the static
 * RecordingUsbDeviceConnection record and builds a fresh module with two displays that share a
 * vendor id and differ in product id. Tests either attach displays and connect to all of them, or
 * connect to one display or native port chosen by id or path. answerPermission plays the system's
 * reply when a connect waits on the permission dialog, and call runs one module method against a
 * new TestPromise so its value or error code can be asserted.
 */
package com.ixsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Hex;
import testsupport.RecordingUsbDeviceConnection;
import testsupport.TestPromise;
import testsupport.TestUsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbDeviceConnection.class)
public class PoleDisplayModuleTest {
    /**
     * Product name followed by manufacturer in brackets, matching the productName and
     * manufacturerName the test devices report; two displays repeat it joined by ", ".
     */
    private static final String DISPLAY = "Pole Display (Test Maker)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReactApplicationContext context;
    private PoleDisplayModule module;
    private UsbDevice front;
    private UsbDevice back;

    @Before
    public void setUp() {
        // The recorder keeps its transfers in static state, so without this reset counts such as
        // controlTransfers.size() would include earlier tests.
        RecordingUsbDeviceConnection.reset();
        TestUsbDevices.targetAndroid15();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = new PoleDisplayModule(context);
        // Both displays use vendor 0x0416 and differ only in product id, 0x5011 and 0x5012, which
        // is what the by-id tests select on. Their distinct paths keep their OUT endpoints apart
        // in the record.
        front = TestUsbDevices.display("/dev/bus/usb/001/011", 0x0416, 0x5011);
        back = TestUsbDevices.display("/dev/bus/usb/001/012", 0x0416, 0x5012);
    }

    private interface Call {
        void run(TestPromise promise);
    }

    /**
     * The module may settle the promise at once or later, as a permission answer does, so the
     * promise is handed back for the caller to inspect.
     */
    private static TestPromise call(Call call) {
        TestPromise promise = new TestPromise();
        call.run(promise);
        return promise;
    }

    /**
     * All bytes written so far to this display's OUT endpoint, as hex, so commands from several
     * calls show in the order they were sent.
     */
    private static String received(UsbDevice display) {
        return Hex.of(RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(display)));
    }

    /**
     * What the system does once the user has answered the permission dialog: it fills the device
     * and the answer into the intent the module handed over, and sends it.
     */
    private void answerPermission(UsbDevice device, boolean granted) throws Exception {
        // Only a granted answer records the device as permitted in the shadow UsbManager, as the
        // system would before replying.
        if (granted) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // Robolectric keeps every PendingIntent made in this static list. The last one is the one
        // made for the newest request, so a second request on the same device is answered through
        // its own intent.
        List<PendingIntent> handedOver = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        handedOver.get(handedOver.size() - 1).send(context, 0, answer);
        // The answer reaches the module through the main looper; idling it runs that delivery
        // before the test reads the promise.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectBoth() {
        TestUsbDevices.attach(front, true);
        TestUsbDevices.attach(back, true);
        // Permission is already granted, so no dialog is needed. No native serial port is found
        // under the test runtime, and the message reports that after the USB part.
        assertEquals("USB: Connected to 2 USB device(s): " + DISPLAY + ", " + DISPLAY
                        + "; Native: Failed - No accessible native serial ports found",
                call(module::connectToDisplay).value());
    }

    @Test
    public void connectsEveryDisplayAt9600Baud() {
        connectBoth();
        // SET_LINE_CODING on interface 0: 9600 baud, 1 stop bit, no parity, 8 data bits.
        assertEquals("21 20 00 00 80 25 00 00 00 00 08", Hex.of(RecordingUsbDeviceConnection.controlTransfers.get(0)));
        // Two displays give two control transfers, so each connect sends the line coding once.
        assertEquals(2, RecordingUsbDeviceConnection.controlTransfers.size());
    }

    @Test
    public void connectsEveryDisplayOnceThePermissionIsGranted() throws Exception {
        TestUsbDevices.attach(front, false);
        TestPromise granted = call(module::connectToDisplay);
        // Zero answers shows the promise is still waiting on the permission dialog.
        assertEquals(0, granted.answers);
        answerPermission(front, true);
        assertEquals("USB: Connected to 1 USB device(s): " + DISPLAY + "; Native: Failed - No accessible native serial ports found",
                granted.value());

        TestUsbDevices.attach(back, false);
        TestPromise denied = call(module::connectToDisplay);
        answerPermission(back, false);
        // A denied answer rejects the waiting promise with this code instead of leaving it open.
        assertEquals("PERMISSION_DENIED", denied.code);
    }

    @Test
    public void sendsTextClearsAndSetsTheCursorOnEveryDisplay() {
        connectBoth();
        assertEquals("Sent to 2/2 device(s): USB-Pole Display, USB-Pole Display", call(p -> module.sendText("Hello", p)).value());
        assertEquals("Cleared 2/2 display(s)", call(module::clearDisplay).value());
        assertEquals("Set cursor position for 2/2 device(s)", call(p -> module.setCursorPosition(1, 5, p)).value());
        // Per display, sendText adds a carriage return, clearDisplay writes the single byte 0C,
        // and setCursorPosition writes row and column as ASCII joined by ';'.
        String expected = Hex.of("Hello\r".getBytes()) + " 0C " + Hex.of("1;5".getBytes());
        assertEquals(expected, received(front));
        assertEquals(expected, received(back));
    }

    @Test
    public void reportsStateDevicesAndPorts() {
        assertEquals("No devices connected", call(module::isConnected).value());
        connectBoth();
        assertEquals("2 device(s) connected: 2 USB device(s)", call(module::isConnected).value());

        List<?> devices = (List<?>) call(module::getConnectedDevices).value();
        // vendorId 1046 and productId 20497 are 0x0416 and 0x5011 in decimal.
        assertTrue(devices.toString(), devices.toString().contains("{deviceName=/dev/bus/usb/001/011, "
                + "manufacturerName=Test Maker, productName=Pole Display, vendorId=1046, productId=20497}"));
        assertEquals(2, devices.size());

        Map<?, ?> scan = (Map<?, ?>) call(module::scanForSerialPorts).value();
        List<?> usb = (List<?>) scan.get("usbDevices");
        // Both displays were attached with permission, so the second entry reports it.
        assertEquals(true, ((Map<?, ?>) usb.get(1)).get("hasPermission"));
        assertEquals(2, usb.size());
    }

    @Test
    public void disconnectsEveryDisplay() {
        connectBoth();
        assertEquals("Disconnected successfully", call(module::disconnect).value());
        assertEquals("No devices connected", call(module::isConnected).value());
        // After disconnect every display command rejects with NOT_CONNECTED instead of writing.
        assertEquals("NOT_CONNECTED", call(p -> module.sendText("Hello", p)).code);
        assertEquals("NOT_CONNECTED", call(module::clearDisplay).code);
        assertEquals("NOT_CONNECTED", call(p -> module.setCursorPosition(1, 1, p)).code);
    }

    @Test
    public void connectsOneUsbDisplayByIdAskingPermissionWhenNeeded() throws Exception {
        TestUsbDevices.attach(front, true);
        TestUsbDevices.attach(back, false);
        assertEquals("Connected to specific USB device: " + DISPLAY,
                call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5011, p)).value());
        // No attached device has product 0x5999, so the promise is rejected at once without asking
        // for permission.
        assertEquals("DEVICE_NOT_FOUND", call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5999, p)).code);

        TestPromise denied = call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5012, p));
        assertEquals(0, denied.answers);
        answerPermission(back, false);
        assertEquals("PERMISSION_DENIED", denied.code);

        // An earlier denial does not block the device: a new request asks again, and a granted
        // answer connects it.
        TestPromise granted = call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5012, p));
        answerPermission(back, true);
        assertEquals("Connected to specific USB device: " + DISPLAY, granted.value());
        assertEquals(1, granted.answers);
    }

    @Test
    public void connectsOneNativeSerialPortByPath() throws Exception {
        // The module writes to the given path as to a file, so what it sends can be read back from
        // the temporary folder.
        File port = folder.newFile("ttyS3");
        assertEquals("Connected to specific native serial port: " + port.getPath(),
                call(p -> module.connectToSpecificNativeSerialPort(port.getPath(), p)).value());
        assertEquals("Text sent successfully to specific device: " + port.getPath(),
                call(p -> module.sendTextToSpecificDevice("Hi", p)).value());
        // On a native port, sending text writes 0C before the text and its carriage return; on
        // USB, sendTextToSpecificDevice writes only the text.
        assertEquals("0C " + Hex.of("Hi\r".getBytes()), Hex.of(Files.readAllBytes(port.toPath())));

        // The status afterwards shows that the failed attempt also left no specific device
        // connected, though a port was connected before.
        assertEquals("PORT_NOT_FOUND", call(p -> module.connectToSpecificNativeSerialPort(port.getPath() + "9", p)).code);
        assertEquals("No specific device connected", call(module::getSpecificDeviceStatus).value());
    }

    @Test
    public void sendsTextClearsAndSetsTheCursorOnTheOneDisplay() {
        TestUsbDevices.attach(front, true);
        call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5011, p)).value();
        assertEquals("Text sent successfully to specific device: Pole Display",
                call(p -> module.sendTextToSpecificDevice("Hi", p)).value());
        assertEquals("Display cleared successfully for specific device: Pole Display", call(module::clearSpecificDevice).value());
        assertEquals("Cursor position set successfully for specific device: Pole Display",
                call(p -> module.setSpecificDeviceCursorPosition(2, 3, p)).value());
        // The bytes follow the calls in order: the text with its carriage return, then 0C, then
        // "2;3".
        assertEquals(Hex.of("Hi\r".getBytes()) + " 0C " + Hex.of("2;3".getBytes()), received(front));
    }

    @Test
    public void reportsAndDisconnectsTheOneDisplay() {
        TestUsbDevices.attach(front, true);
        call(p -> module.connectToSpecificUSBDevice(0x0416, 0x5011, p)).value();
        assertEquals("Connected to specific USB device: " + DISPLAY, call(module::getSpecificDeviceStatus).value());
        assertEquals("Specific device disconnected successfully", call(module::disconnectSpecificDevice).value());
        assertEquals("No specific device connected", call(module::getSpecificDeviceStatus).value());
        assertEquals("NOT_CONNECTED", call(p -> module.sendTextToSpecificDevice("Hi", p)).code);
        assertEquals("NOT_CONNECTED", call(module::clearSpecificDevice).code);
        assertEquals("NOT_CONNECTED", call(p -> module.setSpecificDeviceCursorPosition(1, 1, p)).code);
    }
}
