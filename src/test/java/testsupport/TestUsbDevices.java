package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/** USB devices for tests, attached through Robolectric's UsbManager. */
public final class TestUsbDevices {
    private TestUsbDevices() {
    }

    /** A printer: interface 0 with bulk OUT at index 0, interrupt IN at 1 and bulk IN at 2. */
    public static UsbDevice printer(int vendorId, int productId) {
        // Addresses with bit 7 set (0x83, 0x82) are IN endpoints and 0x01 is OUT; out() relies on
        // the OUT endpoint being at index 0.
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        // The name ends in the low three bits of productId: 0x0E02 gives /dev/bus/usb/001/002, and
        // product IDs equal in those bits give the same name.
        return device("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId, "Receipt Printer", intf);
    }

    /** A CDC-ACM pole display: communication interface 0, data interface 1 with bulk OUT at index 0. */
    public static UsbDevice display(String name, int vendorId, int productId) {
        // The COMM and CDC_DATA interface classes are what the CDC-ACM prober matches; the printer
        // has neither.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return device(name, vendorId, productId, "Pole Display", comm, data);
    }

    /** The endpoint a device's host writes to: index 0 of its last interface. */
    public static UsbEndpoint out(UsbDevice device) {
        // This holds only for devices built here, whose last interface puts bulk OUT first.
        return device.getInterface(device.getInterfaceCount() - 1).getEndpoint(0);
    }

    /**
     * Makes the app one built for Android 15, as apps are now: a receiver registered without an
     * export flag is then refused (the build turns on Robolectric's check for it).
     */
    public static void targetAndroid15() {
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 35;
    }

    /**
     * hasPermission sets what UsbManager answers when asked about permission for this device.
     */
    public static void attach(UsbDevice device, boolean hasPermission) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
    }

    private static UsbDevice device(String name, int vendorId, int productId, String product, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(interfaces);
        // The serial reader gives the same serial to every package.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Test Maker", product, "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }
}
