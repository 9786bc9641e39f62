/*
 * Drives POSSerialAPI with an ordinary temporary file as the device. The file's contents show what
 * was written, and reads return those same bytes from the start of the file.
 */
package POSAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class POSSerialAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWritesReadsAndCloses() throws Exception {
        File port = folder.newFile("ttyS1");
        POSSerialAPI api = new POSSerialAPI();
        assertEquals(POSSerialAPI.POS_SUCCESS, api.OpenDevice(port, 9600));

        byte[] data = {0x00, 0x1B, 0x40, 0x0A};
        // Start index 1 and count 3 write data[1..3], so the leading 0x00 stays out of the file.
        assertEquals(3, api.WriteBuffer(data, 1, 3, 1000));
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x0A}, Files.readAllBytes(port.toPath()));

        // What is on the line is read into the buffer at the start index.
        byte[] read = new byte[5];
        assertEquals(3, api.ReadBuffer(read, 2, 3, 1000));
        assertArrayEquals(new byte[] {0, 0, 0x1B, 0x40, 0x0A}, read);
        // All three bytes have been read and available() stays 0, so the read returns 0 after its
        // 200 ms timeout.
        assertEquals(0, api.ReadBuffer(read, 0, 3, 200));

        assertEquals(POSSerialAPI.POS_SUCCESS, api.CloseDevice());
        // CloseDevice nulls both streams, so a later write returns 0.
        assertEquals(0, api.WriteBuffer(data, 0, 1, 1000));
    }

    @Test
    public void refusesAMissingPort() {
        assertEquals(POSSerialAPI.ERR_PROCESSING, new POSSerialAPI().OpenDevice(new File(folder.getRoot(), "ttyS9"), 9600));
    }
}
