package POSAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serial transport for the printer: the device file is opened for reading and writing, after its
 * line is set to the baud rate with the system's stty where that works.
 */
public class POSSerialAPI extends POSInterfaceAPI {

	/**
	 * Milliseconds between checks while ReadBuffer waits for its first byte, so a read can run
	 * past TimeOut by about one interval.
	 */
	private static final int POLLINTERVAL = 10;

	private FileInputStream mInputStream = null;
	private FileOutputStream mOutputStream = null;

	public POSSerialAPI() {
	}

	@Override
	public int OpenDevice(File device, int baudRate) {
		// A missing, unreadable or unwritable file fails here with ERR_PROCESSING, before stty
		// runs or either stream is opened.
		if (device == null || !device.exists() || !device.canRead() || !device.canWrite()) {
			return ERR_PROCESSING;
		}
		try {
			// Plain Java has no termios; a file that is not a terminal keeps its settings.
			new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw", "-echo")
					.redirectErrorStream(true).start().waitFor();
		} catch (IOException e) {
			// No stty on this system.
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller. The open still goes ahead with whatever
			// line settings are in place.
			Thread.currentThread().interrupt();
		}
		try {
			mInputStream = new FileInputStream(device);
			mOutputStream = new FileOutputStream(device);
		} catch (IOException e) {
			// If the output stream fails after the input stream opened, this closes the input too,
			// so no half-open pair is left behind.
			CloseDevice();
			return ERR_PROCESSING;
		}
		return POS_SUCCESS;
	}

	@Override
	public int WriteBuffer(byte[] WriteBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		if (mOutputStream == null || WriteBytes == null || nNumofBytes <= 0 || StartIndex < 0
				|| (StartIndex + nNumofBytes) > WriteBytes.length) {
			return 0;
		}
		try {
			mOutputStream.write(WriteBytes, StartIndex, nNumofBytes);
			mOutputStream.flush();
		} catch (IOException e) {
			return 0;
		}
		// OutputStream.write either takes every byte or throws, so the full count is returned.
		return nNumofBytes;
	}

	@Override
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		if (mInputStream == null || ReadBytes == null || nNumofBytes <= 0 || StartIndex < 0) {
			return 0;
		}
		// Limits the read to the room left in the buffer. With length 5 and StartIndex 2, asking
		// for 3 or 4 reads at most 3.
		int count = Math.min(nNumofBytes, ReadBytes.length - StartIndex);
		long deadline = System.currentTimeMillis() + TimeOut;
		try {
			// Waits for the first byte until TimeOut, then takes what has arrived.
			while (mInputStream.available() <= 0) {
				if (System.currentTimeMillis() > deadline) {
					return 0;
				}
				Thread.sleep(POLLINTERVAL);
			}
			// Asking only for what is already available keeps read from blocking past the timeout.
			int nRead = mInputStream.read(ReadBytes, StartIndex, Math.min(count, mInputStream.available()));
			// A read of -1 at end of stream comes back as 0.
			return nRead > 0 ? nRead : 0;
		} catch (IOException e) {
			return 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	@Override
	public int CloseDevice() {
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException e) {
			return ERR_PROCESSING;
		} finally {
			// Both fields are cleared even when a close throws, so later reads and writes return 0
			// until the next OpenDevice.
			mInputStream = null;
			mOutputStream = null;
		}
		return POS_SUCCESS;
	}
}
