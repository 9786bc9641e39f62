package testsupport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of UsbDeviceConnection: bulk OUT transfers are recorded per endpoint, bulk IN
 * transfers answer what the test queued, and control transfers are recorded as sent.
 */
@Implements(UsbDeviceConnection.class)
public class RecordingUsbDeviceConnection {
    /**
     * Static, so every connection shares one record; reset() between tests, or transfers carry
     * over into the next.
     */
    private static final Map<UsbEndpoint, ByteArrayOutputStream> written = new HashMap<>();
    private static final Map<UsbEndpoint, Deque<byte[]>> toRead = new HashMap<>();
    public static final List<byte[]> controlTransfers = new ArrayList<>();
    /** Bytes a single OUT transfer may carry; less than a transfer's length makes a short write. */
    public static int maxTransfer = Integer.MAX_VALUE;
    /** How many of the next OUT transfers carry nothing. */
    public static int failingTransfers = 0;

    /** Forgets all transfers and failures; call before each test. */
    public static void reset() {
        written.clear();
        toRead.clear();
        controlTransfers.clear();
        maxTransfer = Integer.MAX_VALUE;
        failingTransfers = 0;
    }

    /** All bytes written to this endpoint so far. */
    public static byte[] writtenTo(UsbEndpoint endpoint) {
        ByteArrayOutputStream out = written.get(endpoint);
        return out == null ? new byte[0] : out.toByteArray();
    }

    /** Queues the answer of the next bulk IN transfer on this endpoint. */
    public static void queueRead(UsbEndpoint endpoint, byte[] data) {
        toRead.computeIfAbsent(endpoint, e -> new ArrayDeque<>()).add(data);
    }

    /**
     * Claiming and releasing always succeed here, whatever the interface.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Recorded as request type, request, the low byte of value, the low byte of index, then
        // the payload; a 7-byte payload gives 11 bytes.
        byte[] sent = new byte[4 + length];
        sent[0] = (byte) requestType;
        sent[1] = (byte) request;
        sent[2] = (byte) value;
        sent[3] = (byte) index;
        System.arraycopy(buffer, 0, sent, 4, length);
        controlTransfers.add(sent);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Each OUT transfer counts failingTransfers down, below zero once used up; a failing
            // one records and returns 0. With maxTransfer 64, a 100-byte write records and returns
            // 64.
            int count = failingTransfers-- > 0 ? 0 : Math.min(length, maxTransfer);
            written.computeIfAbsent(endpoint, e -> new ByteArrayOutputStream()).write(buffer, 0, count);
            return count;
        }
        Deque<byte[]> queue = toRead.get(endpoint);
        byte[] data = queue == null ? null : queue.poll();
        // Nothing queued reads as a 0-byte transfer, not an error.
        if (data == null) {
            return 0;
        }
        // A queued answer must be no longer than the caller's buffer; the length argument is not
        // used.
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }
}
