/*
 * Drives a USB printer through Android's UsbManager: a device is picked by vendor ID (or by vendor
 * and product ID), permission is requested through a broadcast PendingIntent, and a
 * UsbDeviceConnection is opened on it. Writes go as bulk transfers to endpoint 0 of interface 0,
 * cut into 4096-byte pieces, and reads come from endpoint 2 or from an endpoint the caller picks.
 * des_dev holds the device that permission was asked for and connection holds the open handle;
 * OpenDevice must set both before WriteBuffer or ReadBuffer transfer anything. When a connection
 * is open, CloseDevice closes it and unregisters the permission receiver.
 */
package POSAPI;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class POSUSBAPI extends POSInterfaceAPI {

	/**
	 * Status codes returned by OpenDevice and CloseDevice; WriteBuffer and ReadBuffer return byte
	 * counts instead.
	 */
	public static final int POS_SUCCESS = 1000;
	public static final int ERR_PROCESSING = 1001;
	private static final String LOG_TAG = "SNBC_POS";
	/**
	 * Largest payload given to one bulkTransfer call; longer writes are split into pieces of this
	 * size.
	 */
	public static final int WRITEBYTEMAX = 4096;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbDevice device = null;
	/**
	 * Device that permission was requested for and that openDevice runs on; set back to null when
	 * opening fails, so the next no-argument OpenDevice searches again.
	 */
	private UsbDevice des_dev = null;
	private UsbDeviceConnection connection = null;
	public UsbAccessory mAccessory;
	public UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;
	private boolean mPermissionRequestPending;

	ParcelFileDescriptor mFileDescriptor;
	FileInputStream mInputStream;
	FileOutputStream mOutputStream;
	private Context mActivity = null;
	/**
	 * True while no permission request is outstanding; the no-argument OpenDevice asks only when
	 * it is true, then clears it so later calls reuse des_dev without asking again.
	 */
	private boolean request_flag = true;

	/**
	 * Walks the attached devices and stops at the first with vendor ID 5455 or 1008; if none
	 * match, device is left null.
	 */
	public POSUSBAPI(Context activity) {
		mActivity = activity;
		mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			if (device.getVendorId() == 5455 || device.getVendorId() == 1008) {
				break;
			}
			device = null;
		}
	}

	@Override
	public int OpenDevice() {
		// The list is scanned again only when the constructor found nothing and no request is out,
		// for example when the printer was plugged in after construction.
		if (device == null && request_flag && des_dev == null) {

			mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				if (device.getVendorId() == 5455 || device.getVendorId() == 1008) {
					break;
				}
				device = null;
			}
			if (device == null) {

				return ERR_PROCESSING;

			}
		}
		// The receiver is registered on every call and before any permission request, so it is in
		// place when the answer is broadcast.
		registerPermissionReceiver();


		if (request_flag && device != null) {
			des_dev = device;
			mUsbManager.requestPermission(device, mPermissionIntent);
			request_flag = false;

		}

		if (des_dev == null) {
			request_flag = true;
			return ERR_PROCESSING;
		} else {

			// openDevice runs straight after the asynchronous requestPermission without waiting
			// for the answer; on null, des_dev and request_flag are reset so the next call
			// searches and asks again.
			connection = mUsbManager.openDevice(des_dev);
			if (connection == null) {
				request_flag = true;
				des_dev = null;
				return ERR_PROCESSING;
			} else {

				return POS_SUCCESS;
			}
		}
	}

	@Override
	public int OpenDevice(int id, int btIndex) {
		mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		boolean flag = false;
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			if (device.getVendorId() == id && device.getProductId() == btIndex) {
				flag = true;
				break;
			}
		}

		// device is not cleared on a mismatch and keeps the last device iterated, so flag is what
		// shows a match; an empty list leaves device as it was.
		if (device == null || flag == false) {

			return ERR_PROCESSING;

		}
		registerPermissionReceiver();


		if (flag == true && device != null) {
			des_dev = device;
			mUsbManager.requestPermission(device, mPermissionIntent);

		}

		if (des_dev == null) {

			return ERR_PROCESSING;
		} else {

			connection = mUsbManager.openDevice(des_dev);

			if (connection == null) {
				des_dev = null;

				return ERR_PROCESSING;
			} else {

				return POS_SUCCESS;
			}
		}
	}

	/**
	 * Makes the permission intent and registers its receiver. The system fills the device and the
	 * answer into the intent, so it is mutable and names this app; Android 14 wants the receiver
	 * unexported.
	 */
	private void registerPermissionReceiver() {
		mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mActivity.getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The overload that takes a flag is used only from API level 33 (TIRAMISU); older levels
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mUsbReceiver, filter);
		}
	}

	@Override
	public int WriteBuffer(byte[] WriteBytes, int StartIndex, int nNumofBytes, int TimeOut) {

		if (des_dev == null) {

			return 0;
		}
		if (connection == null) {

			return 0;
		}
		if (WriteBytes == null || nNumofBytes <= 0 || StartIndex < 0) {
			return 0;
		}
		// Interface 0 is claimed with force on every write, which detaches a kernel driver bound
		// to it, and its endpoint 0 is used for output.
		UsbInterface intf = des_dev.getInterface(0);
		UsbEndpoint ep_out = intf.getEndpoint(0);
		boolean forceClaim = true;
		connection.claimInterface(intf, forceClaim);
		// Deadline for starting each full page; it is checked only before a page, never during a
		// transfer, and the tail is sent without a check.
		long TickCount = System.currentTimeMillis() + TimeOut;
		int i = 0;
		byte[] sendmsg = new byte[nNumofBytes];
		Arrays.fill(sendmsg, (byte) 0x00);
		// A range past the end of WriteBytes returns 0, but only after the interface has already
		// been claimed.
		if ((StartIndex + nNumofBytes) > WriteBytes.length) {
			return 0;
		}
		System.arraycopy(WriteBytes, StartIndex, sendmsg, 0, nNumofBytes);

		if (nNumofBytes > WRITEBYTEMAX) { // write too many data once,we need
											// to slice
			byte[] subdata = new byte[WRITEBYTEMAX];
				Arrays.fill(subdata, (byte) 0x00);
			// Example: 10000 bytes gives pageCount 2 and tailLength 1808, so pieces of 4096, 4096
			// and 1808 bytes are sent in that order.
			int pageCount = nNumofBytes/WRITEBYTEMAX;
			int tailLength =nNumofBytes%WRITEBYTEMAX;
			for(i=0;i<pageCount;i++)
			{
				
				if (System.currentTimeMillis() > TickCount) {

					return i * WRITEBYTEMAX;
				}
				System.arraycopy(sendmsg, i * WRITEBYTEMAX, subdata, 0, WRITEBYTEMAX);
				int nNumTransfered = connection.bulkTransfer(ep_out, subdata, WRITEBYTEMAX, TimeOut);
				if (nNumTransfered != WRITEBYTEMAX) {

					// Returns the bytes of the complete pages sent before this one; a failure on
					// the second page returns 4096.
					return i * WRITEBYTEMAX;
				}
			}
			if(tailLength!=0)
			{
				byte[] lastdata = new byte[tailLength];
				for (i = 0; i < tailLength; i++) {
					lastdata[i] = sendmsg[pageCount*WRITEBYTEMAX + i];
				}

				int nNumTransfered = connection.bulkTransfer(ep_out, lastdata, tailLength, TimeOut);
				// A short tail returns the bytes of the full pages already sent.
				if (nNumTransfered != tailLength) {
					return pageCount * WRITEBYTEMAX;
				}
			}
			return nNumofBytes;
		} else {
			// Up to 4096 bytes go in a single transfer, and a short transfer reports 0 rather than
			// the partial count.
			int nNumTransfered = connection.bulkTransfer(ep_out, sendmsg, nNumofBytes, TimeOut);

			if (nNumTransfered != nNumofBytes) {

				return 0;
			} else {

				return nNumofBytes;
			}
		}
	}

	@Override
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut) {
		if (des_dev == null) {
			return 0;
		}
		if (connection == null) {
			return 0;
		}
		UsbInterface intf = des_dev.getInterface(0);
		// Endpoint 2 of interface 0 is read as the input endpoint.
		UsbEndpoint ep_in = intf.getEndpoint(2);
		boolean forceClaim = true;
		connection.claimInterface(intf, forceClaim);
		byte[] recvmsg = new byte[ReadBytes.length];
		// Three transfers fill the same buffer from index 0; only the count from the last one
		// decides what is copied and returned.
		int nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
		nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
		nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
		if (nNumTransfered > 0) {
			// Received bytes land in ReadBytes from StartIndex on; with StartIndex 4 and 10 bytes
			// received, indexes 4 to 13 are filled.
			for (int i = StartIndex; i < StartIndex + nNumTransfered; i++) {
				ReadBytes[i] = recvmsg[i - StartIndex];
			}
			return nNumTransfered;
		} else {
			return 0;
		}
	}

	@Override
	public int ReadBuffer(byte[] ReadBytes, int StartIndex, int nNumofBytes, int TimeOut, int nNumofPort) {
		if (des_dev == null) {
			return 0;
		}
		// the connection is only checked for endpoints 1 and 2
		if (nNumofPort > 0 && nNumofPort < 3) {
			if (connection == null) {
				return 0;
			}
		}
		UsbInterface intf = des_dev.getInterface(0);
		UsbEndpoint ep_in = intf.getEndpoint(nNumofPort);
		boolean forceClaim = true;
		connection.claimInterface(intf, forceClaim);
		byte[] recvmsg = new byte[ReadBytes.length];
		int nNumTransfered;
		if (nNumofPort == 1) {
			nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
		} else {
			nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
			nNumTransfered = connection.bulkTransfer(ep_in, recvmsg, nNumofBytes, TimeOut);
		}
		if (nNumTransfered > 0) {
			for (int i = StartIndex; i < StartIndex + nNumTransfered; i++) {
				ReadBytes[i] = recvmsg[i - StartIndex];
			}
			return nNumTransfered;
		} else {
			return 0;
		}
	}

	@Override
	public int CloseDevice() {
		// des_dev, device and request_flag are left unchanged, so a later no-argument OpenDevice
		// opens des_dev again without a new permission request.
		if (connection != null) {
			connection.close();
			connection = null;
			mActivity.unregisterReceiver(mUsbReceiver);
		}
		return POS_SUCCESS;

	}

	/**
	 * Receives the answer sent through mPermissionIntent; its filter is registered with
	 * ACTION_USB_PERMISSION only.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// The permission result is not checked; device is overwritten with the device
					// the broadcast carries.
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

					}
					mPermissionRequestPending = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				if (accessory != null && accessory.equals(mAccessory)) {
				}
			}
		}
	};

	/**
	 * Each byte is masked to 0–255 and written as two lowercase hex digits, each preceded by a
	 * space; {0x1B, 0x40} gives " 1b 40", and an empty array gives an empty string.
	 */
	public String byte2hex(byte[] b) {
		String msg = "";
		for (int n = 0; n < b.length; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			msg += " " + ((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return msg;
	}
}
