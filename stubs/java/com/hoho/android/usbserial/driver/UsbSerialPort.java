// Stand-in for usb-serial-for-android's UsbSerialPort (that library is not served by the
// registries here): one serial line of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /** Claims the device's interfaces on an open connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Writes all of src within timeout milliseconds, or throws. */
    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;

    boolean isOpen();
}
