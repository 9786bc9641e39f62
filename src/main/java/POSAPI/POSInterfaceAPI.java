package POSAPI;

import selvilor.SearchPortInfo;

import java.io.File;

/**
 * Transport under POSCommand: each port type (USB, network, serial) overrides the calls it
 * supports. A call a transport does not support answers ERR_PROCESSING, or 0 bytes for reads,
 * writes and searches.
 */
public abstract class POSInterfaceAPI {

	/**
	 * Open and close return one of these two codes. Reads, writes and searches return a byte or
	 * item count instead, so 0 there means nothing was done.
	 */
	public static final int POS_SUCCESS = 1000;
	public static final int ERR_PROCESSING = 1001;

	/** Opens the first suitable device. */
	public int OpenDevice() {
		return ERR_PROCESSING;
	}

	/** Opens the device with this vendor ID and product ID. */
	public int OpenDevice(int id, int btIndex) {
		return ERR_PROCESSING;
	}

	/** Opens a connection to this host and port. */
	public int OpenDevice(String dstName, int dstPort) {
		return ERR_PROCESSING;
	}

	/** Opens this device file at this baud rate. */
	public int OpenDevice(File device, int baudRate) {
		return ERR_PROCESSING;
	}

	/** Writes nNumofBytes from StartIndex; returns the count written. */
	public int WriteBuffer(byte[] WriteBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		return 0;
	}

	/** Reads up to nNumofBytes into ReadBytes at StartIndex; returns the count read. */
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		return 0;
	}

	/** Reads as above from the port numbered nNumofPort. */
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut, int nNumofPort) {
		return 0;
	}

	/**
	 * Default for a transport with nothing of its own to close: it answers ERR_PROCESSING rather
	 * than POS_SUCCESS.
	 */
	public int CloseDevice() {
		return ERR_PROCESSING;
	}

	/** Fills item_ob with up to searchOBnum printers found on the network; returns how many. */
	public int WIFISearchPort(SearchPortInfo[] item_ob, int searchOBnum) {
		return 0;
	}
}
