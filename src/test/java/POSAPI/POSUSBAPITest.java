/*
 * Tests POSUSBAPI under Robolectric with fake devices from TestUsbDevices and the
 * RecordingUsbDeviceConnection shadow. The shadow records what each endpoint receives, queues
 * bytes to be read and can cap each transfer. The tests cover opening the first printer of the
 * expected vendor, opening by vendor and product ID, paged writes, status reads, and failures when
 * no device is found or a transfer falls short.
 */
package POSAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.RecordingUsbDeviceConnection;
import testsupport.TestUsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbDeviceConnection.class)
public class POSUSBAPITest {
    /**
     * Each test starts from an empty recording with no transfer cap left over.
     */
    @Before
    public void resetUsb() {
        RecordingUsbDeviceConnection.reset();
        TestUsbDevices.targetAndroid15();
    }


    @Test
    public void opensTheFirstPrinterWritesInPagesReadsAndCloses() {
        UsbDevice printer = TestUsbDevices.printer(1008, 0x0202);
        TestUsbDevices.attach(printer, true);
        POSUSBAPI api = new POSUSBAPI(RuntimeEnvironment.getApplication());
        assertEquals(POSUSBAPI.POS_SUCCESS, api.OpenDevice());

        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // A transfer takes at most one page, so only a paged write gets through whole.
        RecordingUsbDeviceConnection.maxTransfer = POSUSBAPI.WRITEBYTEMAX;
        // 10000 bytes must reach endpoint 0 of interface 0 whole and in order.
        assertEquals(10000, api.WriteBuffer(data, 0, data.length, 5000));
        assertArrayEquals(data, RecordingUsbDeviceConnection.writtenTo(printer.getInterface(0).getEndpoint(0)));

        // Reads go to endpoint 2; the third transfer's answer is the one kept.
        for (byte status : new byte[] {0x01, 0x02, 0x12}) {
            RecordingUsbDeviceConnection.queueRead(printer.getInterface(0).getEndpoint(2), new byte[] {status});
        }
        byte[] status = new byte[4];
        // Only one byte is asked for, and it must be the answer from the third queued transfer,
        // 0x12.
        assertEquals(1, api.ReadBuffer(status, 0, 1, 1000));
        assertEquals(0x12, status[0]);

        assertEquals(POSUSBAPI.POS_SUCCESS, api.CloseDevice());
    }

    @Test
    public void opensByVendorAndProductId() {
        TestUsbDevices.attach(TestUsbDevices.printer(1008, 0x0201), true);
        UsbDevice wanted = TestUsbDevices.printer(0x1234, 0x0202);
        TestUsbDevices.attach(wanted, true);
        POSUSBAPI api = new POSUSBAPI(RuntimeEnvironment.getApplication());
        // The vendor matches but the product does not, so nothing opens. The printer with vendor
        // 1008 is not taken as a fallback.
        assertEquals(POSUSBAPI.ERR_PROCESSING, api.OpenDevice(0x1234, 0x0203));
        assertEquals(POSUSBAPI.POS_SUCCESS, api.OpenDevice(0x1234, 0x0202));

        // Once the printer is opened by ID, writes go to that device's endpoint 0 and not to the
        // other attached printer.
        assertEquals(2, api.WriteBuffer(new byte[] {0x1B, 0x40}, 0, 2, 1000));
        assertArrayEquals(new byte[] {0x1B, 0x40}, RecordingUsbDeviceConnection.writtenTo(wanted.getInterface(0).getEndpoint(0)));
    }

    @Test
    public void failsWithoutADeviceOrOnAShortWrite() {
        // A device of another vendor is not taken for the printer.
        TestUsbDevices.attach(TestUsbDevices.printer(0x1234, 0x0202), true);
        POSUSBAPI none = new POSUSBAPI(RuntimeEnvironment.getApplication());
        assertEquals(POSUSBAPI.ERR_PROCESSING, none.OpenDevice());
        // Nothing is open after the failed OpenDevice, so a write returns 0.
        assertEquals(0, none.WriteBuffer(new byte[] {0x0A}, 0, 1, 1000));

        TestUsbDevices.attach(TestUsbDevices.printer(1008, 0x0202), true);
        POSUSBAPI api = new POSUSBAPI(RuntimeEnvironment.getApplication());
        assertEquals(POSUSBAPI.POS_SUCCESS, api.OpenDevice());
        byte[] data = new byte[20];
        // Start 10 plus 20 bytes runs past the 20-byte array, so the range check returns 0.
        assertEquals(0, api.WriteBuffer(data, 10, 20, 1000));
        RecordingUsbDeviceConnection.maxTransfer = 10;
        // A 10-byte cap cuts the 20-byte write short, and the short write is reported as 0, not as
        // 10.
        assertEquals(0, api.WriteBuffer(data, 0, 20, 1000));
        // A paged write that falls short reports the pages that went out whole.
        RecordingUsbDeviceConnection.maxTransfer = 4095;
        assertEquals(0, api.WriteBuffer(Arrays.copyOf(data, 5000), 0, 5000, 1000));
    }
}
