// Stand-in for usb-serial-for-android's CDC-ACM driver (that library is not served by the
// registries here): one port, written through the bulk OUT endpoint of the data interface and set
// up with the CDC SET_LINE_CODING request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The port must be opened before setParameters or write, since both use the connection and
 * endpoints that open stores; open claims both interfaces and keeps the last bulk OUT endpoint of
 * the data interface, and close clears them again.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    static boolean probe(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_COMM) != null
                && findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            controlInterface = findInterface(device, UsbConstants.USB_CLASS_COMM);
            dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writeEndpoint = endpoint;
                }
            }
            if (writeEndpoint == null) {
                throw new IOException("No bulk OUT endpoint");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: rate (4 bytes, little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
            byte charFormat = (byte) (stopBits == STOPBITS_1 ? 0 : stopBits == 2 ? 2 : 1);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), charFormat, (byte) parity, (byte) dataBits};
            int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    controlInterface.getId(), lineCoding, lineCoding.length, 5000);
            if (result < 0) {
                throw new IOException("SET_LINE_CODING failed: " + result);
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            // This stub sends src in one bulk transfer and throws on any short count, whereas the
            // library's write keeps sending chunks until all of src is written or the timeout
            // passes.
            int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
            if (written < src.length) {
                throw new IOException("Wrote " + written + " of " + src.length + " bytes");
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.releaseInterface(controlInterface);
            connection.releaseInterface(dataInterface);
            connection = null;
            writeEndpoint = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }
    }
}
