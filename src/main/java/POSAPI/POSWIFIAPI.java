/*
 * Talks to a network printer: UDP requests find printers on the local network, and a SocketSDK
 * connection to a given host and port carries writes and reads. WIFISearchPort runs searchPort
 * twice, once with each request type, and merges the two result sets by MAC address. OpenDevice
 * keeps the host and port so that WriteBuffer can reconnect when SocketSDK reports the link lost;
 * writes are cut into 4096-byte pieces. ReadBuffer hands each read to a ReadInput thread and polls
 * it every 500 ms until it finishes or the timeout passes, and ThreadFlg marks that such a thread
 * is running.
 */
package POSAPI;

import android.os.SystemClock;

import selvilor.SearchPortInfo;
import selvilor.SocketSDK;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class POSWIFIAPI extends POSInterfaceAPI {
	public SocketSDK mSocketSDK;
	private static final String LOG_TAG = "SNBC_WIFI_POS_SDK_API";
	private static final String E = "E";
	private static final String D = "D";

	/**
	 * Upper bound on the buffer handed to one socket read.
	 */
	public static final int READBYTEMAX = 1024;
	public static final int WRITEBYTEMAX = 4096;
	public static final int POS_SUCCESS = 1000;
	public static final int ERR_PROCESSING = 1001;
	public static final int POS_FAIL = 1002;
	public static final int WRITETIMEOUT = 10000;
	/** System property naming the address the printer search is sent to; the broadcast address by default. */
	public static final String SEARCH_ADDRESS_PROPERTY = "POSAPI.searchAddress";

	/**
	 * Host and port from the last OpenDevice, reused by WriteBuffer to reconnect.
	 */
	String dstName;
	int dstPort;
	/**
	 * Set while a ReadInput thread is inside mSocketSDK.read; ReadBuffer starts no new thread
	 * while it is true.
	 */
	private boolean ThreadFlg = false;

	@Override
	public synchronized int WIFISearchPort(SearchPortInfo[] item_ob, int searchOBnum) {
		// item_ob must already hold searchOBnum constructed entries, since searchPort calls
		// setters on them; the second pass fills a fresh array so its replies can be compared
		// before merging.
		SearchPortInfo[] item_ob1 = new SearchPortInfo[searchOBnum];
		for (int i = 0; i < searchOBnum; i++) {
			item_ob1[i] = new SearchPortInfo();
		}

		int search_num = searchPort(item_ob, searchOBnum, 1);
		int search_num1 = searchPort(item_ob1, searchOBnum, 2);
		// Once the first pass fills the array, the second pass's results are dropped, although
		// that pass has still run.
		if (search_num >= searchOBnum) {
			return search_num;
		} else {
			// Each second-pass entry whose MAC is not among the first-pass results is appended
			// after them; with room for 5, a first pass finding A and B and a second finding B and
			// C gives A, B, C and returns 3.
			for (int j = 0; j < search_num1; j++) {
				boolean same = false;
				for (int k = 0; k < search_num; k++) {
					if (item_ob[k].GetMACAddress().equals(item_ob1[j].GetMACAddress())) {
						same = true;
						break;
					}
				}
				if (same == false) {
					item_ob[search_num] = item_ob1[j];
					if (++search_num >= searchOBnum) {
						break;
					}
				}
			}
		}
		return search_num;
	}

	/*
	 * Broadcasts a discovery request of the given type (1 or 2) and fills
	 * item_ob from the replies; returns the number of replies stored.
	 */
	public synchronized int searchPort(SearchPortInfo[] item_ob, int searchOBnum, int type) {
		DatagramSocket server = null;
		try {
			server = new DatagramSocket();
		} catch (SocketException e) {

			e.printStackTrace();
			return 0;
		}
		String str;
		switch (type) {
		case 0x01:
			str = "BG";
			break;
		case 0x02:
			str = "B[]G";
			break;
		default:
			return 0;
		}

		byte[] buf = str.getBytes();

		InetAddress inetAddress = null;
		try {
			// The target comes from the system property and defaults to the limited broadcast
			// address; if it cannot be resolved, inetAddress stays null.
			inetAddress = InetAddress.getByName(System.getProperty(SEARCH_ADDRESS_PROPERTY, "255.255.255.255"));
		} catch (UnknownHostException e) {

			e.printStackTrace();
		}
		DatagramPacket dp = new DatagramPacket(buf, buf.length, inetAddress, 3000);
		try {
			server.send(dp);
		} catch (IOException e) {

			e.printStackTrace();
			server.close();
			return 0;
		}

		buf = new byte[1024];

		// One buffer and packet are reused for every reply; receive resets the length, so each
		// reply is read as buf[0..getLength()).
		dp = new DatagramPacket(buf, 1024);
		int search_num = 0;
		try {
			// Each receive waits at most 3000 ms; the SocketTimeoutException that ends listening
			// is an IOException, caught below, so the count so far is returned.
			server.setSoTimeout(3000);
		} catch (SocketException e1) {

			e1.printStackTrace();
			return 0;
		}

		try {
			while (search_num < searchOBnum && search_num < item_ob.length) {
				server.receive(dp);
				if (dp.getLength() == 0) {
					break;
				} else {
					String reply = new String(buf, 0, dp.getLength());
					char[] chars = reply.toCharArray();
					if (reply.length() < 1) {
						break;
					}
					item_ob[search_num].SetAllinfo(reply);
					int position = reply.indexOf("IP:");
					for (int end = position; position >= 0 && end < chars.length; end++) {
						if (chars[end] == ';') {
							item_ob[search_num].SetIPAddress(reply.substring(position + 3, end));
							break;
						}
					}
					position = reply.indexOf("DEVICENAME:");
					for (int end = position; position >= 0 && end < chars.length; end++) {
						if (chars[end] == ';') {
							item_ob[search_num].SetPrtName(reply.substring(position + 11, end));
							break;
						}
					}
					position = reply.indexOf("MAC:");
					for (int end = position; position >= 0 && end < chars.length; end++) {
						if (chars[end] == ';') {
							item_ob[search_num].SetMACAddress(reply.substring(position + 4, end));
							break;
						}
					}
					// A new MAC advances the count and keeps listening; a duplicate is not counted
					// and its slot takes the next reply. The entry that fills the array is counted
					// unchecked and ends the search, so a duplicate MAC can appear as the last entry.
					if ((search_num + 1) < searchOBnum) {
						boolean same = false;
						for (int i = 0; i < search_num; i++) {
							if (item_ob[i].GetMACAddress().equals(item_ob[search_num].GetMACAddress())) {
								same = true;
								break;
							}
						}
						if (same == false) {
							search_num++;
						}
						continue;
					}
					search_num++;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		server.close();
		return search_num;
	}

	@Override
	public int OpenDevice(String dstName, int dstPort) {

		// Host and port are stored before connecting, so a reconnect in WriteBuffer targets them
		// even if this attempt fails.
		this.dstName = dstName;
		this.dstPort = dstPort;
		mSocketSDK = new SocketSDK(dstName, dstPort);
		if (mSocketSDK.isConnected() == false) {

			return ERR_PROCESSING;
		}

		return POS_SUCCESS;
	}

	@Override
	public int CloseDevice() {
		// OpenDevice must have run first, since mSocketSDK is dereferenced here.
		if (mSocketSDK.socket != null) {
			if (!mSocketSDK.clearSocket()) {

				return ERR_PROCESSING;
			}
		}

		return POS_SUCCESS;
	}

	@Override
	public int WriteBuffer(byte[] WriteBytes, int StartIndex, int nNumofBytes, int TimeOut) {

		if (WriteBytes == null || nNumofBytes <= 0 || StartIndex < 0) {
			return 0;
		}
		// When SocketSDK reports the link lost, the socket is closed and reopened to the stored
		// host and port before sending; if the reopen fails, nothing is written.
		if (mSocketSDK.getConnectedToPos() == false) {
			CloseDevice();
			if (OpenDevice(dstName, dstPort) != POS_SUCCESS) {

				return 0;
			}
		}

		long TickCount = System.currentTimeMillis() + TimeOut;
		int i = 0;
		byte[] sendmsg = new byte[nNumofBytes];
		Arrays.fill(sendmsg, (byte) 0x00);
		if ((StartIndex + nNumofBytes) > WriteBytes.length) {
			return 0;
		}
		System.arraycopy(WriteBytes, StartIndex, sendmsg, 0, nNumofBytes);
		boolean TransferSuccess;
		if (nNumofBytes > WRITEBYTEMAX) { // write too many data once,we need
											// to slice
			byte[] subdata = new byte[WRITEBYTEMAX];
			Arrays.fill(subdata, (byte) 0x00);
			// Same slicing as the USB path: 10000 bytes are written as 4096, 4096 and 1808, and a
			// failure on a piece returns the bytes of the full pieces written before it.
			for (i = 0; i < nNumofBytes / WRITEBYTEMAX; i++) {
				if (System.currentTimeMillis() > TickCount) {

					return i * WRITEBYTEMAX;
				}
				System.arraycopy(sendmsg, i * WRITEBYTEMAX, subdata, 0, WRITEBYTEMAX);
				TransferSuccess = mSocketSDK.write(subdata);
				if (TransferSuccess == false) {

					return i * WRITEBYTEMAX;
				}
			}
			if (nNumofBytes % WRITEBYTEMAX != 0) {
				byte[] lastdata = new byte[nNumofBytes % WRITEBYTEMAX];
				for (i = 0; i < lastdata.length; i++) {
					lastdata[i] = sendmsg[(nNumofBytes / WRITEBYTEMAX) * WRITEBYTEMAX + i];
				}
				TransferSuccess = mSocketSDK.write(lastdata);
				if (TransferSuccess == false) {
					return (nNumofBytes / WRITEBYTEMAX) * WRITEBYTEMAX;
				}
			}
			return nNumofBytes;
		} else {
			TransferSuccess = mSocketSDK.write(sendmsg);

			if (TransferSuccess == false) {
				return 0;
			} else {

				return nNumofBytes;
			}

		}
	}

	/**
	 * One-shot reader: run marks ThreadFlg, performs a single mSocketSDK.read into buffer, records
	 * the count in len, then sets isread so the polling caller can take buffer and len.
	 */
	private class ReadInput extends Thread {
		private boolean isread = false;
		private byte[] buffer = new byte[READBYTEMAX];
		private int len = 0;

		@Override
		public void run() {
			super.run();
			ThreadFlg = true;
			len = mSocketSDK.read(buffer);
			isread = true;
			ThreadFlg = false;
		}

		public boolean isread() {
			return isread;
		}

		public int getlen() {
			return len;
		}

		public byte[] getbuffer() {
			return buffer;
		}

	}
	@Override
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		ReadInput readInput = new ReadInput();
		if (mSocketSDK == null) {
			return 0;
		}
		if (nNumofBytes < 1) {
			return 0;
		}

		byte[] recvmsg = new byte[READBYTEMAX];
		int nNumTransfered = 0;
		// The thread reads no more than was asked for; what else arrived stays for the next read.
		readInput.buffer = new byte[Math.min(nNumofBytes, READBYTEMAX)];
		if (!ThreadFlg)
		{
			try {
				// The read itself gives up at the timeout, so no blocked thread keeps the socket.
				mSocketSDK.socket.setSoTimeout(TimeOut);
			} catch (Exception e) {
				e.printStackTrace();
			}
			readInput.start();
		// Polling every 500 ms can overrun TimeOut by up to half a second; with TimeOut 1200 the
		// checks come at about 500, 1000 and 1500 ms, and the wait ends at the third.
		long timeout = System.currentTimeMillis() + TimeOut;
		
		while (!readInput.isread()) {
			SystemClock.sleep(500);
			if (timeout < System.currentTimeMillis()) {
				break;
			}
		}
		// ThreadFlg is cleared here so the next call can start a new thread, even if this one has
		// not yet returned from read.
		if (!readInput.isread()) {
			readInput.interrupt();
			ThreadFlg = false;
			return 0;
		} else {
			nNumTransfered = readInput.getlen();
			// recvmsg now refers to the thread's buffer, whose length is the smaller of
			// nNumofBytes and 1024.
			recvmsg = readInput.getbuffer();
		}
		}else {
			// A read is already in progress: nothing is received here.
			nNumTransfered = 0;
		}
		if (nNumTransfered > 0) {
			// At most nNumofBytes bytes are copied, starting at StartIndex.
			for (int i = StartIndex; i < StartIndex + nNumTransfered; i++) {
				ReadBytes[i] = recvmsg[i - StartIndex];
			}
			return nNumTransfered;
		} else {
			return 0;
		}

	}
}
