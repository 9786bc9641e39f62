/*
 * Drives pole displays from React Native over two transports: USB serial devices found by the
 * usb-serial-for-android prober, and device files opened as plain byte streams. It keeps two
 * independent sets of connections: a pool that connectToDisplay fills and that sendText,
 * clearDisplay and setCursorPosition write to, and one selected device that the connectToSpecific
 * methods fill and the Specific methods use. USB permission is asked for asynchronously, so the
 * caller's promise is parked in pendingConnectionPromise and later settled by usbReceiver, which
 * resumes either the pool flow or the selected-device flow. Each bridge method answers only
 * through its Promise, and disconnect and disconnectSpecificDevice close what the matching connect
 * methods opened.
 */
package com.ixsazo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets

/**
 * Holds all connection state in instance fields. Every bridge call and the permission receiver
 * read and change them, so the pool lists and the selected-device fields live as long as the
 * module instance.
 */
class PoleDisplayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Pool of open USB ports. It is index-aligned with connections and connectedDevices because
     * connectToAllUSBDevicesInternal appends to all three together, and sendText, clearDisplay and
     * setCursorPosition rely on that when they look up connectedDevices[index] for a port.
     */
    private val serialPorts = mutableListOf<UsbSerialPort>()
    /**
     * Device connections that back the ports in serialPorts, kept so that disconnectAll can close
     * them after the ports.
     */
    private val connections = mutableListOf<UsbDeviceConnection>()
    /**
     * Devices of the pool ports, read only for names in result strings; the entry at index i
     * belongs to serialPorts[i].
     */
    private val connectedDevices = mutableListOf<UsbDevice>()
    /**
     * Open read/write stream pairs of native ports in the pool. It is index-aligned with
     * activeNativeSerialPaths because connectToNativeSerialPorts adds one entry to each list in
     * the same step.
     */
    private val nativeSerialStreams = mutableListOf<Pair<FileInputStream, FileOutputStream>>()
    /**
     * Path of each native stream pair, used as the "Native-<path>" label in result strings.
     */
    private val activeNativeSerialPaths = mutableListOf<String>()
    /**
     * Promise of a call that is waiting for the user to answer a USB permission dialog. It is
     * non-null only between a permission request and the broadcast that settles it, or until
     * disconnect clears it, and connectToDisplay reads it to decide whether to stop early.
     */
    private var pendingConnectionPromise: Promise? = null
    
    // Single device selection for individual control
    private var selectedUsbDevice: UsbDevice? = null
    /**
     * Set together with selectedUsbDevice and selectedUsbConnection only after a successful
     * connectToSpecificUSBDeviceInternal. All three are nulled by disconnectSpecificDevice.
     */
    private var selectedUsbPort: UsbSerialPort? = null
    /**
     * Closed by disconnectSpecificDevice after the port, in the same order disconnectAll uses for
     * the pool.
     */
    private var selectedUsbConnection: UsbDeviceConnection? = null
    /**
     * Set together with selectedNativeSerialStreams only after the test write in
     * connectToSpecificNativeSerialPort succeeds.
     */
    private var selectedNativeSerialPath: String? = null
    /**
     * A non-null value is what the Specific methods take as a live native connection; the streams
     * are not probed again.
     */
    private var selectedNativeSerialStreams: Pair<FileInputStream, FileOutputStream>? = null
    
    // Track which specific device we're waiting for permission for
    private var isWaitingForSpecificDevicePermission = false
    /**
     * IDs saved by connectToSpecificUSBDevice so that usbReceiver can repeat the lookup once
     * permission arrives, because the broadcast carries the device but this flow matches drivers
     * by IDs.
     */
    private var specificDeviceVendorId = 0
    /**
     * Meaningful only while isWaitingForSpecificDevicePermission is true.
     */
    private var specificDeviceProductId = 0

    /**
     * CLEAR_COMMANDS is walked in list order, and the first write that does not throw ends the
     * attempt, so later entries are sent only after an earlier write failed. SERIAL_PORT_PATHS is
     * walked in list order by connectToNativeSerialPorts and scanForSerialPorts.
     */
    companion object {
        /**
         * Log tag for every message in this module.
         */
        private const val TAG = "PoleDisplayModule"
        /**
         * First entry of the baud-rate lists used by both USB connect paths, so it is the rate a
         * port keeps when the driver accepts it.
         */
        private const val BAUD_RATE = 9600
        private const val DATA_BITS = UsbSerialPort.DATABITS_8
        private const val STOP_BITS = UsbSerialPort.STOPBITS_1
        private const val PARITY = UsbSerialPort.PARITY_NONE
        /**
         * Timeout in milliseconds passed to UsbSerialPort.write. Native stream writes take no
         * timeout and block until the stream accepts the bytes.
         */
        private const val WRITE_WAIT_MILLIS = 2000
        private const val READ_WAIT_MILLIS = 2000
        /**
         * Action string shared by the PendingIntent in requestPermissionForDevice and the
         * IntentFilter in registerUsbReceiver. The two must match for the answer to reach
         * usbReceiver.
         */
        private const val ACTION_USB_PERMISSION = "com.ixsazo.USB_PERMISSION"

        // Clear commands to try, on USB and native ports alike
        private val CLEAR_COMMANDS = listOf(
            byteArrayOf(0x0C),                    // Form Feed (FF)
            byteArrayOf(),    
            byteArrayOf(0x1A),
        )
        
        // Serial port paths to try
        private val SERIAL_PORT_PATHS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
    }

    /**
     * Receives the system's answer to requestPermissionForDevice. On a grant it resumes the
     * selected-device flow if isWaitingForSpecificDevicePermission is set, and otherwise the pool
     * flow of connectToDisplay. In both cases it settles and clears pendingConnectionPromise.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only ACTION_USB_PERMISSION is handled, matching the single action in the filter from
            // registerUsbReceiver.
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    synchronized(this) {
                        // Reads the device with the typed getParcelableExtra overload on API 33
                        // and later, and with the older untyped call below that.
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                        }

                        // A missing EXTRA_PERMISSION_GRANTED reads as false, so such a broadcast
                        // takes the denial branch and rejects the pending promise.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            device?.let {
                                Log.d(TAG, "USB permission granted for device: ${it.deviceName}")
                                
                                // Check if we were waiting for specific device permission
                                if (isWaitingForSpecificDevicePermission) {
                                    // Hex only for logging; for example, a vendor ID of 4660
                                    // prints as "1234" with no prefix or padding.
                                    val vidHex = specificDeviceVendorId.toString(16)
                                    val pidHex = specificDeviceProductId.toString(16)
                                    Log.d(TAG, "Permission granted for specific device - VID: $vidHex, PID: $pidHex")
                                    
                                    // Reset the flag
                                    isWaitingForSpecificDevicePermission = false
                                    
                                    // The flag is cleared before connecting, so any later grant
                                    // broadcast takes the pool flow below instead of repeating
                                    // this one.
                                    try {
                                        // connectToSpecificUSBDeviceInternal catches its own
                                        // exceptions and resolves or rejects the promise it is
                                        // given on every path, so this branch only has to drop the
                                        // stored reference afterwards.
                                        connectToSpecificUSBDeviceInternal(specificDeviceVendorId, specificDeviceProductId, pendingConnectionPromise!!)
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Error connecting to specific device after permission: ${e.message}")
                                        pendingConnectionPromise?.reject("CONNECTION_ERROR", "Failed to connect after permission granted: ${e.message}")
                                    }
                                    // Cleared so that the next permission request starts without a
                                    // settled promise still attached.
                                    pendingConnectionPromise = null
                                    // Returns from onReceive, which skips the pool flow below for
                                    // this broadcast.
                                    return
                                }
                                
                                // Auto-connect flow when no specific device is pending:
                                // retry USB connections after permission is granted
                                val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
                                // Probes again instead of reusing the list from
                                // connectToUSBSerialDevices, so the set of devices is whatever is
                                // attached when the grant arrives.
                                val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

                                // Set by either transport, so one working USB device or one
                                // working native port is enough to resolve.
                                var connectionSuccessful = false
                                val connectionResults = mutableListOf<String>()

                                // Try USB serial connections
                                try {
                                    // Connects every driver whose device now has permission.
                                    // Devices that are still unpermitted are skipped, and an
                                    // exception means none connected, which the catch records as
                                    // "USB: Failed - <message>".
                                    val usbResult = connectToAllUSBDevicesInternal(drivers)
                                    if (usbResult.isNotEmpty()) {
                                        connectionResults.add("USB: $usbResult")
                                        connectionSuccessful = true
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "USB connection failed after permission granted: ${e.message}")
                                    connectionResults.add("USB: Failed - ${e.message}")
                                }

                                // Try native serial connections
                                try {
                                    // Runs whatever the USB result was, mirroring the order in
                                    // connectToDisplay.
                                    val nativeResult = connectToNativeSerialPorts()
                                    if (nativeResult.isNotEmpty()) {
                                        connectionResults.add("Native: $nativeResult")
                                        connectionSuccessful = true
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "Native serial connection failed: ${e.message}")
                                    connectionResults.add("Native: Failed - ${e.message}")
                                }

                                // For example, one USB success and no native port yields "USB:
                                // Connected to 1 USB device(s): Name (Maker); Native: Failed - No
                                // accessible native serial ports found", and that call still
                                // resolves.
                                val finalResult = connectionResults.joinToString("; ")
                                if (connectionSuccessful) {
                                    // Uses a safe call, so a broadcast with no pending promise
                                    // only opens the connections and answers nobody.
                                    pendingConnectionPromise?.resolve(finalResult)
                                } else {
                                    pendingConnectionPromise?.reject("CONNECTION_FAILED", "Could not connect to any devices after USB permission granted: $finalResult")
                                }
                                // Cleared after settling, so connectToDisplay no longer sees a
                                // pending request.
                                pendingConnectionPromise = null
                            }
                        } else {
                            // Reached when the user declines or the grant extra is absent; the
                            // device may be null here, which the safe call in the log tolerates.
                            Log.d(TAG, "USB permission denied for device: ${device?.deviceName}")
                            
                            // Reset specific device permission flag if it was set
                            if (isWaitingForSpecificDevicePermission) {
                                // Cleared so that the next grant for any device does not run the
                                // selected-device flow with stale IDs.
                                isWaitingForSpecificDevicePermission = false
                            }
                            
                            // Ends whichever flow was waiting, pool or selected-device, with the
                            // same PERMISSION_DENIED code.
                            pendingConnectionPromise?.reject("PERMISSION_DENIED", "User denied USB permission")
                            pendingConnectionPromise = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Name under which the React Native bridge exposes this module to JavaScript; JavaScript code
     * must use the same string.
     */
    override fun getName(): String {
        return "PoleDisplayModule"
    }

    /**
     * Builds the pool from scratch, USB first and native ports second. It resolves with a summary
     * if either transport connected something. If a USB permission dialog had to be shown, it
     * returns without settling the promise and leaves that to usbReceiver.
     */
    @ReactMethod
    fun connectToDisplay(promise: Promise) {
        // Registers the receiver before anything can request permission, then disconnectAll
        // empties the pool and also drops the selected device through disconnectSpecificDevice, so
        // each call starts with no open connections.
        try {
            Log.d(TAG, "Starting connection attempt to pole display...")
            
            // Register USB permission receiver
            registerUsbReceiver()
            
            // Disconnect from any existing connections first
            disconnectAll()

            // Each entry is prefixed "USB:" or "Native:" and the entries are joined with "; " for
            // the resolve or reject text.
            val connectionResults = mutableListOf<String>()
            var anyConnectionSuccessful = false

            // First try USB serial connections
            try {
                // connectToUSBSerialDevices has three outcomes: null means a permission dialog is
                // pending, an empty result means no USB serial drivers were found, and any other
                // text is the success summary. A failure to connect any permitted device arrives
                // as an exception.
                val usbResult = connectToUSBSerialDevices(promise)
                if (usbResult != null) { // null means a permission request was started
                    if (usbResult.isNotEmpty()) {
                        connectionResults.add("USB: $usbResult")
                        anyConnectionSuccessful = true
                    }
                }
                // A permission request is still outstanding, don't continue
                if (pendingConnectionPromise != null) {
                    // Stops whenever the field is non-null, without touching the promise;
                    // usbReceiver later runs both transports itself and settles the stored
                    // promise.
                    return
                }
            } catch (e: Exception) {
                // Reached when connectToAllUSBDevicesInternal found drivers but connected none, or
                // when probing threw. The native scan still runs afterwards.
                Log.w(TAG, "USB serial connection failed: ${e.message}")
                connectionResults.add("USB: Failed - ${e.message}")
            }

            // Then try native serial connections
            try {
                // Throws when no path opened and passed the test write; the catch below turns that
                // into a "Native: Failed" entry.
                val nativeResult = connectToNativeSerialPorts()
                if (nativeResult.isNotEmpty()) {
                    connectionResults.add("Native: $nativeResult")
                    anyConnectionSuccessful = true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Native serial connection failed: ${e.message}")
                connectionResults.add("Native: Failed - ${e.message}")
            }

            // For example, no USB drivers and one native port gives "Native: Connected to 1 native
            // port(s): <path>".
            val finalResult = connectionResults.joinToString("; ")
            if (anyConnectionSuccessful) {
                Log.d(TAG, "Connection successful: $finalResult")
                promise.resolve(finalResult)
            } else {
                Log.e(TAG, "All connection attempts failed: $finalResult")
                // Reached when neither transport added a success, including when no USB drivers
                // exist and no native port opened.
                promise.reject("CONNECTION_FAILED", "Could not connect to any pole display. Tried: $finalResult")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error connecting to display", e)
            // Catches failures outside the per-transport tries, such as from registering the
            // receiver.
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    /**
     * Probes the attached USB serial devices and connects them all only if every one already has
     * permission. Otherwise it parks the promise, requests permission for a single device and
     * returns null, which tells connectToDisplay to stop.
     */
    private fun connectToUSBSerialDevices(promise: Promise): String? {
        val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        // The default prober only lists devices whose USB IDs it knows, so other attached devices
        // never appear here.
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

        if (drivers.isEmpty()) {
            Log.w(TAG, "No USB serial drivers found")
            // Returns an empty result, not an exception, so connectToDisplay records nothing for
            // USB and moves on to native ports.
            return ""
        }

        Log.d(TAG, "Found ${drivers.size} USB serial devices")

        // Check if we need permission for any devices
        var allHavePermission = true
        val devicesNeedingPermission = mutableListOf<UsbDevice>()

        // A single device without permission is enough to switch the whole call to the permission
        // path.
        for (driver in drivers) {
            val device = driver.device
            if (!usbManager.hasPermission(device)) {
                allHavePermission = false
                devicesNeedingPermission.add(device)
            }
        }

        if (allHavePermission) {
            // We have permission for all devices, proceed with connection
            Log.d(TAG, "All USB devices have permission")
            // Connects every probed driver; this can still throw if none of them opens and
            // configures.
            return connectToAllUSBDevicesInternal(drivers)
        } else {
            // Request permission for the first device to start the permission flow
            Log.d(TAG, "Requesting permission for ${devicesNeedingPermission.size} USB devices")
            // Stored before the request so that usbReceiver can find the promise however soon the
            // answer arrives.
            pendingConnectionPromise = promise
            // Only the first unpermitted device is asked for. For example, with three drivers of
            // which two lack permission, one dialog appears, and after a grant the receiver
            // connects the two permitted devices while the third is logged as "No permission".
            requestPermissionForDevice(devicesNeedingPermission.first(), usbManager)
            return null // Return null to indicate we're waiting for async permission
        }
    }

    /**
     * Opens every path in SERIAL_PORT_PATHS that exists, is readable and writable, and accepts a
     * one-byte test write. Each such path is added to the pool, and the method returns a summary
     * or throws when none qualified.
     */
    private fun connectToNativeSerialPorts(): String {
        var connectedCount = 0
        val connectedPorts = mutableListOf<String>()

        Log.d(TAG, "Scanning for native serial ports...")
        
        // Paths are tried in list order, and each failure only skips that path.
        for (portPath in SERIAL_PORT_PATHS) {
            try {
                val portFile = File(portPath)
                
                // Checked before opening so that a missing path is skipped with a verbose log and
                // no exception.
                if (!portFile.exists()) {
                    Log.v(TAG, "Serial port does not exist: $portPath")
                    continue
                }
                
                // Both permissions are needed because the port gets an input and an output stream.
                if (!portFile.canRead() || !portFile.canWrite()) {
                    Log.v(TAG, "Serial port not accessible: $portPath")
                    continue
                }

                Log.d(TAG, "Attempting to open native serial port: $portPath")
                // Two separate streams on the same file, one for reading and one for writing; both
                // are kept in the pool pair.
                val inputStream = FileInputStream(portFile)
                val outputStream = FileOutputStream(portFile)

                // Test if we can actually write to the port
                try {
                    // This test write reaches the display, so every opened port receives this byte
                    // during a connect scan.
                    outputStream.write(byteArrayOf(0x0C)) // Test with FF command
                    outputStream.flush()
                    Thread.sleep(100)
                    
                    // If we get here, the port is writable
                    nativeSerialStreams.add(Pair(inputStream, outputStream))
                    // Appended right after the stream pair, which keeps activeNativeSerialPaths
                    // index-aligned with nativeSerialStreams.
                    activeNativeSerialPaths.add(portPath)
                    
                    connectedCount++
                    connectedPorts.add(portPath)
                    Log.d(TAG, "Successfully connected to native serial port: $portPath")
                    
                } catch (writeException: Exception) {
                    // A port that opens but rejects the write is closed again and not added to the
                    // pool.
                    Log.w(TAG, "Test write failed for $portPath: ${writeException.message}")
                    inputStream.close()
                    outputStream.close()
                }

            } catch (e: Exception) {
                // Covers failures to open the streams, which also skips the path.
                Log.v(TAG, "Failed to open $portPath: ${e.message}")
                // Continue trying other ports
            }
        }

        if (connectedCount == 0) {
            // connectToDisplay and usbReceiver catch this and record it as the native failure
            // text.
            throw Exception("No accessible native serial ports found")
        }

        // For example, two working ports give "Connected to 2 native port(s): <path1>, <path2>".
        return "Connected to $connectedCount native port(s): ${connectedPorts.joinToString(", ")}"
    }

    /** Registers the permission receiver; Android 14 refuses one not marked as unexported. */
    private fun registerUsbReceiver() {
        // Filters on the single permission action, the one the PendingIntent in
        // requestPermissionForDevice sends.
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // Context.RECEIVER_NOT_EXPORTED and the three-argument overload are used from API 33;
        // older versions use the two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactApplicationContext.registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * Shows the system USB permission dialog for one device; the answer arrives later as an
     * ACTION_USB_PERMISSION broadcast to usbReceiver.
     */
    private fun requestPermissionForDevice(device: UsbDevice, usbManager: UsbManager) {
        // The system adds the device and the answer to this intent, so it must be mutable, and a
        // mutable one must name this app's package.
        val permissionIntent = PendingIntent.getBroadcast(
            reactApplicationContext,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        // Returns at once; the caller must already have stored pendingConnectionPromise and
        // registered the receiver.
        usbManager.requestPermission(device, permissionIntent)
    }

    /**
     * Opens and configures the first port of each driver that has permission, and adds each
     * success to the three index-aligned pool lists. It returns a summary, or throws when no
     * device connected.
     */
    private fun connectToAllUSBDevicesInternal(drivers: List<UsbSerialDriver>): String {
        val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        
        var connectedCount = 0
        val connectedDevicesList = mutableListOf<String>()
        val errors = mutableListOf<String>()

        Log.d(TAG, "Attempting to connect to ${drivers.size} USB serial devices")

        // One failing device only adds an entry to errors and moves on, so one bad device does not
        // block the others.
        for ((index, driver) in drivers.withIndex()) {
            val device = driver.device
            
            // Check permission again for each device
            if (!usbManager.hasPermission(device)) {
                Log.w(TAG, "No permission for device: ${device.deviceName}")
                errors.add("${device.deviceName}: No permission")
                continue
            }

            try {
                // openDevice returns null when the device cannot be opened; that device is skipped
                // with nothing to close.
                val connection = usbManager.openDevice(device)
                if (connection == null) {
                    Log.e(TAG, "Failed to open device: ${device.deviceName}")
                    errors.add("${device.deviceName}: Failed to open")
                    continue
                }

                // Only the first port is used, so a driver with several ports contributes one pool
                // entry.
                val port = driver.ports.firstOrNull()
                if (port == null) {
                    Log.e(TAG, "No serial port found for device: ${device.deviceName}")
                    connection.close()
                    errors.add("${device.deviceName}: No serial port")
                    continue
                }

                // Opening hands the connection to the driver; both are closed later by
                // disconnectAll or by the failure path below.
                port.open(connection)

                Log.d(TAG, "Device ${index + 1}: ${device.deviceName}")
                Log.d(TAG, "  Vendor ID: ${device.vendorId}")
                Log.d(TAG, "  Product ID: ${device.productId}")
                Log.d(TAG, "  Manufacturer: ${device.manufacturerName ?: "Unknown"}")
                Log.d(TAG, "  Product: ${device.productName ?: "Unknown"}")
                Log.d(TAG, "  Driver: ${driver.javaClass.simpleName}")
                
                // Try common baud rates, starting with 9600
                val baudRates = listOf(BAUD_RATE, 4800, 2400, 19200, 38400, 57600, 115200)
                // Tries the rates in list order, and the first setParameters call that returns
                // without throwing wins. For example, if 9600 throws and 4800 is accepted, the
                // port stays at 4800 and the loop stops. Nothing here reads from the display to
                // check that it answers at that rate.
                var configured = false
                
                for (baudRate in baudRates) {
                    try {
                        port.setParameters(baudRate, DATA_BITS, STOP_BITS, PARITY)
                        Log.d(TAG, "  Successfully configured with baud rate: $baudRate")
                        configured = true
                        break
                    } catch (e: Exception) {
                        Log.v(TAG, "  Failed baud rate $baudRate: ${e.message}")
                        continue
                    }
                }
                
                // All seven rates threw, so the port and connection are closed and the device is
                // left out of the pool.
                if (!configured) {
                    Log.w(TAG, "Could not configure any baud rate for ${device.deviceName}")
                    port.close()
                    connection.close()
                    errors.add("${device.deviceName}: Configuration failed")
                    continue
                }

                // All three lists get their entry at the same time, which keeps serialPorts[i],
                // connections[i] and connectedDevices[i] about the same device.
                serialPorts.add(port)
                connections.add(connection)
                connectedDevices.add(device)

                connectedCount++
                val deviceName = device.productName ?: device.deviceName
                // A missing product or manufacturer name falls back to the system device name or
                // "Unknown", both in the summary and in the send results.
                val manufacturerName = device.manufacturerName ?: "Unknown"
                connectedDevicesList.add("$deviceName ($manufacturerName)")
                Log.d(TAG, "Successfully connected to: $deviceName ($manufacturerName)")

            } catch (e: Exception) {
                Log.e(TAG, "Error connecting to device: ${device.deviceName}", e)
                errors.add("${device.deviceName}: ${e.message}")
            }
        }

        // The message does not include the per-device errors collected above; those reach only the
        // log.
        if (connectedCount == 0) {
            throw Exception("Could not connect to any USB serial devices")
        }

        // For example: "Connected to 2 USB device(s): Name A (Maker A), Name B (Maker B)".
        return "Connected to $connectedCount USB device(s): ${connectedDevicesList.joinToString(", ")}"
    }

    /**
     * Closes every pool port, connection and native stream pair, then the selected device, and
     * finally empties all pool lists. Each close is wrapped separately, so one failure does not
     * stop the rest, and the method never throws.
     */
    private fun disconnectAll() {
        try {
            // Close USB serial ports
            for (port in serialPorts) {
                try {
                    // Ports already closed are skipped; their connections are still closed in the
                    // next loop.
                    if (port.isOpen) {
                        port.close()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing USB serial port: ${e.message}")
                }
            }
            
            // Close USB connections
            for (connection in connections) {
                try {
                    // Runs after all ports are closed, so each driver releases its port before its
                    // connection goes away.
                    connection.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing USB connection: ${e.message}")
                }
            }
            
            // Close native serial streams
            for ((inputStream, outputStream) in nativeSerialStreams) {
                try {
                    inputStream.close()
                    outputStream.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing native serial stream: ${e.message}")
                }
            }
            
            // Also disconnect specific device connections
            try {
                // The selected device is also disconnected here, so connectToDisplay and
                // disconnect always drop it as well.
                disconnectSpecificDevice()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing specific device: ${e.message}")
            }
            
            // The lists are cleared even when some closes failed, so failed handles are not tried
            // again.
            serialPorts.clear()
            connections.clear()
            connectedDevices.clear()
            nativeSerialStreams.clear()
            activeNativeSerialPaths.clear()
            
            Log.d(TAG, "All connections closed")
        } catch (e: Exception) {
            // Last guard; its only effect is the log entry.
            Log.e(TAG, "Error in disconnectAll", e)
        }
    }

    /**
     * Writes text to every pool target, trying up to five byte layouts per target until a write
     * does not throw. It resolves with a per-target summary if at least one target took the text,
     * and rejects otherwise.
     */
    @ReactMethod
    fun sendText(text: String, promise: Promise) {
        try {
            // Checks only list sizes; whether each USB port is still open is checked per port
            // below.
            if (serialPorts.isEmpty() && nativeSerialStreams.isEmpty()) {
                promise.reject("NOT_CONNECTED", "No pole displays are connected")
                return
            }

            Log.d(TAG, "Attempting to send text to ${serialPorts.size} USB device(s) and ${nativeSerialStreams.size} native port(s): $text")

            // The five strategies are tried in order and the first write that does not throw ends
            // the loop, so later layouts are sent only after a failed write. For text "Hi",
            // strategy 1 gives the bytes 48 69 0D, and strategy 2 puts the 0C byte first: 0C 48 69
            // 0D.
            val successfulSends = mutableListOf<String>()
            val failedSends = mutableListOf<String>()

            // Try multiple formats for compatibility
            val formatStrategies = listOf(
                // 1. Simple text + CR
                { text: String -> "$text\r".toByteArray(StandardCharsets.UTF_8) },
                
                // 2. Clear display + text + CR
                { text: String -> byteArrayOf(0x0C) + "$text\r".toByteArray(StandardCharsets.UTF_8) },
                
                // 3. Just text (no CR)
                { text: String -> byteArrayOf() + text.toByteArray(StandardCharsets.UTF_8) },
                
                // 4. Text with prefix bytes
                { text: String -> byteArrayOf() + byteArrayOf() + text.toByteArray(StandardCharsets.UTF_8) },
                
                // 5. Simple raw text
                { text: String -> text.toByteArray(StandardCharsets.UTF_8) }
            )

            // Send to USB serial ports
            for ((index, port) in serialPorts.withIndex()) {
                // Valid because connectedDevices is appended together with serialPorts, so the
                // same index names the same device.
                val device = connectedDevices[index]
                val deviceName = device.productName ?: device.deviceName
                
                try {
                    // A closed port counts as failed but still counts in the totalDevices
                    // denominator.
                    if (!port.isOpen) {
                        Log.w(TAG, "USB port not open for device: $deviceName")
                        failedSends.add("USB-$deviceName: Port not open")
                        continue
                    }

                    var sent = false
                    // A thrown write moves on to the next layout; only after all five fail is the
                    // device recorded as failed.
                    for ((formatIndex, strategy) in formatStrategies.withIndex()) {
                        try {
                            val bytes = strategy(text)
                            
                            // Log the bytes for debugging
                            val byteString = bytes.joinToString(" ") { "".format(it) }
                            Log.d(TAG, "Sending to USB-$deviceName (format ${formatIndex + 1}): $byteString")
                            
                            // Blocks for at most WRITE_WAIT_MILLIS per attempt.
                            port.write(bytes, WRITE_WAIT_MILLIS)
                            
                            // Each successful send blocks the calling thread for 100 ms, so two
                            // USB devices and one native port add at least 300 ms before the
                            // promise settles.
                            Thread.sleep(100)
                            
                            Log.d(TAG, "Successfully sent to USB-$deviceName with format ${formatIndex + 1}")
                            sent = true
                            break
                        } catch (e: Exception) {
                            Log.v(TAG, "Format ${formatIndex + 1} failed for USB-$deviceName: ${e.message}")
                            continue
                        }
                    }
                    
                    // Each device contributes exactly one entry, to either successfulSends or
                    // failedSends.
                    if (sent) {
                        successfulSends.add("USB-$deviceName")
                    } else {
                        failedSends.add("USB-$deviceName: All formats failed")
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Error sending to USB device: $deviceName", e)
                    failedSends.add("USB-$deviceName: ${e.message}")
                }
            }

            // Send to native serial ports
            for ((index, streamPair) in nativeSerialStreams.withIndex()) {
                // Valid because activeNativeSerialPaths is appended in the same step as
                // nativeSerialStreams.
                val portPath = activeNativeSerialPaths[index]
                val outputStream = streamPair.second

                try {
                    var sent = false
                    for ((formatIndex, strategy) in formatStrategies.withIndex()) {
                        try {
                            val bytes = strategy(text)
                            
                            // Log the bytes for debugging
                            val byteString = bytes.joinToString(" ") { "".format(it) }
                            Log.d(TAG, "Sending to Native-$portPath (format ${formatIndex + 1}): $byteString")
                            
                            // No timeout applies to this write; flush pushes the bytes out of the
                            // stream before the pause.
                            outputStream.write(bytes)
                            outputStream.flush()
                            
                            Thread.sleep(100)
                            
                            Log.d(TAG, "Successfully sent to Native-$portPath with format ${formatIndex + 1}")
                            sent = true
                            break
                        } catch (e: Exception) {
                            Log.v(TAG, "Format ${formatIndex + 1} failed for Native-$portPath: ${e.message}")
                            continue
                        }
                    }
                    
                    if (sent) {
                        successfulSends.add("Native-$portPath")
                    } else {
                        failedSends.add("Native-$portPath: All formats failed")
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Error sending to native port: $portPath", e)
                    failedSends.add("Native-$portPath: ${e.message}")
                }
            }

            // Counts every pool entry, including USB ports skipped as not open.
            val totalDevices = serialPorts.size + nativeSerialStreams.size
            // For example, three targets with two successes give "Sent to 2/3 device(s): USB-A,
            // Native-<path>. Failed: USB-B: Port not open".
            val result = "Sent to ${successfulSends.size}/$totalDevices device(s)" + 
                        (if (successfulSends.isNotEmpty()) ": ${successfulSends.joinToString(", ")}" else "") +
                        (if (failedSends.isNotEmpty()) ". Failed: ${failedSends.joinToString(", ")}" else "")

            Log.d(TAG, result)

            // One success resolves the whole call even when other targets failed; the failures
            // then appear only inside the resolved text.
            if (successfulSends.isNotEmpty()) {
                promise.resolve(result)
            } else {
                promise.reject("SEND_ERROR", "Failed to send text to any connected devices")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error sending text", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun clearDisplay(promise: Promise) {
        try {

            // Same empty-pool check as sendText, with the same NOT_CONNECTED code.
            if (serialPorts.isEmpty() && nativeSerialStreams.isEmpty()) {
                promise.reject("NOT_CONNECTED", "No pole displays are connected")
                return
            }

            Log.d(TAG, "Clearing ${serialPorts.size} USB device(s) and ${nativeSerialStreams.size} native port(s)")

            val successfulClears = mutableListOf<String>()
            val failedClears = mutableListOf<String>()

            // Clear USB devices
            for ((index, port) in serialPorts.withIndex()) {
                // Relies on connectedDevices staying index-aligned with serialPorts.
                val device = connectedDevices[index]
                val deviceName = device.productName ?: device.deviceName
                
                try {
                    if (!port.isOpen) {
                        failedClears.add("USB-$deviceName: Port not open")
                        continue
                    }

                    var cleared = false
                    // Later clear commands are sent only after an earlier write threw.
                    for (clearCommand in CLEAR_COMMANDS) {
                        try {
                            port.write(clearCommand, WRITE_WAIT_MILLIS)
                            Thread.sleep(100)
                            cleared = true
                            // Added inside the loop just before break, so each device is counted
                            // at most once.
                            successfulClears.add("USB-$deviceName")
                            Log.d(TAG, "Display cleared for: USB-$deviceName")
                            break
                        } catch (e: Exception) {
                            Log.v(TAG, "Clear command failed for USB-$deviceName: ${e.message}")
                            continue
                        }
                    }
                    
                    // Reached only when every clear command threw for this device.
                    if (!cleared) {
                        failedClears.add("USB-$deviceName: All clear commands failed")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing display for: USB-$deviceName", e)
                    failedClears.add("USB-$deviceName: ${e.message}")
                }
            }

            // Clear native serial ports
            for ((index, streamPair) in nativeSerialStreams.withIndex()) {
                // Label lookup relies on activeNativeSerialPaths staying index-aligned with
                // nativeSerialStreams.
                val portPath = activeNativeSerialPaths[index]
                val outputStream = streamPair.second

                try {
                    var cleared = false
                    // Try multiple clear methods
                    for (clearCommand in CLEAR_COMMANDS) {
                        try {
                            // No timeout; the write blocks until the stream accepts the bytes.
                            outputStream.write(clearCommand)
                            outputStream.flush()
                            Thread.sleep(100)
                            cleared = true
                            successfulClears.add("Native-$portPath")
                            Log.d(TAG, "Display cleared for: Native-$portPath")
                            break
                        } catch (e: Exception) {
                            Log.v(TAG, "Clear command failed for Native-$portPath: ${e.message}")
                            continue
                        }
                    }
                    
                    if (!cleared) {
                        failedClears.add("Native-$portPath: All clear commands failed")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing display for: Native-$portPath", e)
                    failedClears.add("Native-$portPath: ${e.message}")
                }
            }

            val totalDevices = serialPorts.size + nativeSerialStreams.size
            // For example, "Cleared 1/2 display(s)". Unlike sendText, the resolved text names
            // neither the successes nor the failures.
            val result = "Cleared ${successfulClears.size}/$totalDevices display(s)"

            // Any single cleared display resolves the call.
            if (successfulClears.isNotEmpty()) {
                promise.resolve(result)
            } else {
                promise.reject("CLEAR_ERROR", "Failed to clear any displays")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error clearing display", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun setCursorPosition(line: Int, column: Int, promise: Promise) {
        try {

            // Same empty-pool guard as sendText and clearDisplay.
            if (serialPorts.isEmpty() && nativeSerialStreams.isEmpty()) {
                promise.reject("NOT_CONNECTED", "No pole displays are connected")
                return
            }

            Log.d(TAG, "Setting cursor position to line: $line, column: $column for ${serialPorts.size} USB device(s) and ${nativeSerialStreams.size} native port(s)")

            val successfulSets = mutableListOf<String>()
            val failedSets = mutableListOf<String>()

            // Set cursor position for USB devices
            for ((index, port) in serialPorts.withIndex()) {
                val device = connectedDevices[index]
                val deviceName = device.productName ?: device.deviceName
                
                try {
                    if (!port.isOpen) {
                        failedSets.add("USB-$deviceName: Port not open")
                        continue
                    }

                    val command = "${line};${column}"
                    val bytes = command.toByteArray(StandardCharsets.UTF_8)
                    // Unlike sendText, no alternative layouts are tried, so one thrown write marks
                    // this device as failed.
                    port.write(bytes, WRITE_WAIT_MILLIS)
                    
                    successfulSets.add("USB-$deviceName")
                    Log.d(TAG, "Cursor position set for: USB-$deviceName")
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting cursor position for: USB-$deviceName", e)
                    failedSets.add("USB-$deviceName: ${e.message}")
                }
            }

            // Set cursor position for native serial ports
            for ((index, streamPair) in nativeSerialStreams.withIndex()) {
                val portPath = activeNativeSerialPaths[index]
                val outputStream = streamPair.second

                try {
                    val command = "${line};${column}"
                    val bytes = command.toByteArray(StandardCharsets.UTF_8)
                    // Same bytes as the USB branch, written without a timeout.
                    outputStream.write(bytes)
                    outputStream.flush()
                    
                    successfulSets.add("Native-$portPath")
                    Log.d(TAG, "Cursor position set for: Native-$portPath")
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting cursor position for: Native-$portPath", e)
                    failedSets.add("Native-$portPath: ${e.message}")
                }
            }

            // Counts every pool entry, including ports skipped as not open.
            val totalDevices = serialPorts.size + nativeSerialStreams.size
            val result = "Set cursor position for ${successfulSets.size}/$totalDevices device(s)"

            // Resolves as soon as one target took the command.
            if (successfulSets.isNotEmpty()) {
                promise.resolve(result)
            } else {
                promise.reject("CURSOR_ERROR", "Failed to set cursor position for any devices")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error setting cursor position", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            // disconnectAll never throws, so the outer catch only guards the steps after it.
            disconnectAll()
            // Any promise still waiting on a permission dialog is dropped here without being
            // resolved or rejected.
            pendingConnectionPromise = null
            
            // Unregister USB permission receiver
            try {
                // Throws IllegalArgumentException when the receiver is not registered, such as on
                // a second disconnect, and that case is caught below.
                reactApplicationContext.unregisterReceiver(usbReceiver)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered, ignore
                Log.d(TAG, "USB receiver was not registered")
            }
            
            Log.d(TAG, "Disconnected from all pole displays")
            promise.resolve("Disconnected successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting from pole displays", e)
            promise.reject("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}")
        }
    }

    @ReactMethod
    fun getConnectedDevices(promise: Promise) {
        try {
            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
            // Probing needs no permission, so devices that still need the dialog are listed too.
            val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
            
            val deviceList = WritableNativeArray()
            for (driver in drivers) {
                val device = driver.device
                val deviceInfo = WritableNativeMap().apply {
                    // Each map carries the vendorId and productId that connectToSpecificUSBDevice
                    // expects as its arguments.
                    putString("deviceName", device.deviceName)
                    putString("manufacturerName", device.manufacturerName ?: "Unknown")
                    putString("productName", device.productName ?: "Unknown")
                    putInt("vendorId", device.vendorId)
                    putInt("productId", device.productId)
                }
                deviceList.pushMap(deviceInfo)
            }
            
            promise.resolve(deviceList)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting connected devices", e)
            promise.reject("DEVICE_ERROR", "Failed to get connected devices: ${e.message}")
        }
    }

    @ReactMethod
    fun scanForSerialPorts(promise: Promise) {
        try {
            // The result holds "usbDevices" and "nativePorts" arrays. When a part fails, its array
            // is left out and "usbError" or "nativeError" holds the message.
            val result = WritableNativeMap()
            val usbDevices = WritableNativeArray()
            val nativePorts = WritableNativeArray()

            // Scan USB devices
            try {
                // Only hasPermission is checked; no device is opened or asked for permission here.
                val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
                val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
                
                for (driver in drivers) {
                    val device = driver.device
                    val deviceInfo = WritableNativeMap().apply {
                        putString("deviceName", device.deviceName)
                        putString("manufacturerName", device.manufacturerName ?: "Unknown")
                        putString("productName", device.productName ?: "Unknown")
                        putInt("vendorId", device.vendorId)
                        putInt("productId", device.productId)
                        putBoolean("hasPermission", usbManager.hasPermission(device))
                    }
                    usbDevices.pushMap(deviceInfo)
                }
                result.putArray("usbDevices", usbDevices)
            } catch (e: Exception) {
                Log.w(TAG, "Error scanning USB devices: ${e.message}")
                // A failure of the USB scan still lets the native scan run and the promise
                // resolve.
                result.putString("usbError", e.message)
            }

            // Scan native serial ports
            try {
                // Every path in the list gets a map, so the array always has one entry per listed
                // path.
                for (portPath in SERIAL_PORT_PATHS) {
                    val file = File(portPath)
                    val portInfo = WritableNativeMap().apply {
                        putString("path", portPath)
                        putBoolean("exists", file.exists())
                        // exists is checked again here, so canRead, canWrite, isFile and
                        // accessible describe the file at that moment.
                        if (file.exists()) {
                            putBoolean("canRead", file.canRead())
                            putBoolean("canWrite", file.canWrite())
                            putBoolean("isFile", file.isFile)
                            // "accessible" means a read stream could be opened; the stream is
                            // closed at once and nothing is written, unlike the connect scan.
                            try {
                                val stream = FileInputStream(file)
                                stream.close()
                                putBoolean("accessible", true)
                            } catch (e: Exception) {
                                putBoolean("accessible", false)
                                putString("error", e.message)
                            }
                        } else {
                            putBoolean("canRead", false)
                            putBoolean("canWrite", false)
                            putBoolean("accessible", false)
                        }
                    }
                    nativePorts.pushMap(portInfo)
                }
                // Added only after the loop finished; an exception part way through leaves
                // nativePorts out and sets nativeError.
                result.putArray("nativePorts", nativePorts)
            } catch (e: Exception) {
                Log.w(TAG, "Error scanning native ports: ${e.message}")
                result.putString("nativeError", e.message)
            }

            // Resolves even when both parts recorded errors.
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning for serial ports", e)
            promise.reject("SCAN_ERROR", "Failed to scan for serial ports: ${e.message}")
        }
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        try {
            // Ports that were closed by the driver or by other code are not counted.
            val usbConnectedCount = serialPorts.count { it.isOpen }
            // Native pairs are counted by presence, with no check that the streams still work.
            val nativeConnectedCount = nativeSerialStreams.size
            val totalConnected = usbConnectedCount + nativeConnectedCount
            
            if (totalConnected > 0) {
                val deviceInfo = mutableListOf<String>()
                if (usbConnectedCount > 0) {
                    deviceInfo.add("$usbConnectedCount USB device(s)")
                }
                if (nativeConnectedCount > 0) {
                    deviceInfo.add("$nativeConnectedCount native port(s)")
                }
                // For example, "3 device(s) connected: 2 USB device(s), 1 native port(s)".
                promise.resolve("$totalConnected device(s) connected: ${deviceInfo.joinToString(", ")}")
            } else {
                promise.resolve("No devices connected")
            }
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", "Failed to check connection status: ${e.message}")
        }
    }

    // ===== Connect to a specific USB device =====

    @ReactMethod
    fun connectToSpecificUSBDevice(vendorId: Int, productId: Int, promise: Promise) {
        // Looks up a single USB device by vendor and product ID and makes it the selected device.
        // If permission is missing, it parks the promise and the IDs and asks the user, and
        // usbReceiver finishes the connection. The pool is not touched.
        try {
            // Hex forms appear only in logs and messages; for example, a product ID of 4660 shows
            // as "1234".
            val vidHex = vendorId.toString(16)
            val pidHex = productId.toString(16)
            Log.d(TAG, "Attempting to connect to specific USB device - VID: $vidHex, PID: $pidHex")

            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
            val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

            // Find the specific device
            val targetDriver = drivers.find { driver ->
                val device = driver.device
                // The first driver whose IDs both match wins, so with two identical devices only
                // the first listed one is reachable.
                device.vendorId == vendorId && device.productId == productId
            }

            if (targetDriver == null) {
                // Rejects before anything is disconnected, so a previously selected device stays
                // open when the IDs match nothing.
                promise.reject("DEVICE_NOT_FOUND", "USB device with VID: $vidHex, PID: $pidHex not found")
                return
            }

            val device = targetDriver.device
            // Without permission, connecting is deferred to usbReceiver, which takes the
            // selected-device flow because of the flag set below.
            if (!usbManager.hasPermission(device)) {
                Log.d(TAG, "USB permission required for device: ${device.deviceName}. Requesting permission...")
                // Overwrites any promise that was already pending; only the newest caller is
                // tracked.
                pendingConnectionPromise = promise
                // Set flag to indicate we're waiting for specific device permission
                isWaitingForSpecificDevicePermission = true
                // Saved so that connectToSpecificUSBDeviceInternal can repeat the lookup by IDs
                // after the grant.
                specificDeviceVendorId = vendorId
                specificDeviceProductId = productId
                // Registered here as well because this method can run without connectToDisplay
                // having registered the receiver.
                registerUsbReceiver()
                requestPermissionForDevice(device, usbManager)
                // Leaves the promise unsettled; usbReceiver resolves or rejects it once the user
                // answers.
                return
            }

            // Proceed with connection if permission is already granted
            connectToSpecificUSBDeviceInternal(vendorId, productId, promise)

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error connecting to specific USB device", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    /**
     * Repeats the ID lookup, closes the current selected device, then opens, sets up and stores
     * the first port of the matching driver. It settles the promise on every path, including
     * through its own catch, which usbReceiver relies on.
     */
    private fun connectToSpecificUSBDeviceInternal(vendorId: Int, productId: Int, promise: Promise) {
        try {
            val vendorHex = vendorId.toString(16)
            val productHex = productId.toString(16)
            Log.d(TAG, "Internal connection method for VID: $vendorHex, PID: $productHex")

            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
            val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

            // Probed again because this also runs from usbReceiver, where only the IDs are kept.
            val targetDriver = drivers.find { driver ->
                val device = driver.device
                device.vendorId == vendorId && device.productId == productId
            }

            if (targetDriver == null) {
                promise.reject("DEVICE_NOT_FOUND", "USB device with VID: $vendorHex, PID: $productHex not found")
                return
            }

            // disconnectSpecificDevice runs next, before the new device is opened. Once a match is
            // found, the old selected device is gone even if the steps below fail. If closing it
            // throws, the refs are already nulled and the outer catch rejects with
            // CONNECTION_ERROR.
            val device = targetDriver.device

            // Disconnect from any existing specific device connection
            disconnectSpecificDevice()

            // openDevice returns null when the device cannot be opened; nothing has been opened
            // yet, so nothing needs closing.
            val connection = usbManager.openDevice(device)
            if (connection == null) {
                promise.reject("CONNECTION_FAILED", "Failed to open device: ${device.deviceName}")
                return
            }

            // Only the first port of a multi-port driver is used, as in the pool path.
            val port = targetDriver.ports.firstOrNull()
            if (port == null) {
                connection.close()
                promise.reject("NO_SERIAL_PORT", "No serial port found for device: ${device.deviceName}")
                return
            }

            // After this, the port owns the connection; both are closed together on the failure
            // paths below.
            port.open(connection)

            // Try common baud rates, starting with 9600
            val baudRates = listOf(BAUD_RATE, 4800, 2400, 19200, 38400, 57600, 115200)
            // Same rate order and rule as the pool path: the first setParameters call that does
            // not throw is kept, for example 4800 when 9600 throws.
            var configured = false

            for (baudRate in baudRates) {
                try {
                    port.setParameters(baudRate, DATA_BITS, STOP_BITS, PARITY)
                    Log.d(TAG, "Successfully configured specific device with baud rate: $baudRate")
                    configured = true
                    break
                } catch (e: Exception) {
                    Log.v(TAG, "Failed baud rate $baudRate for specific device: ${e.message}")
                    continue
                }
            }

            // If all seven rates threw, the device stays unselected, since the previous selection
            // was already cleared above.
            if (!configured) {
                port.close()
                connection.close()
                promise.reject("CONFIGURATION_FAILED", "Could not configure any baud rate for ${device.deviceName}")
                return
            }

            // Store the connection details
            selectedUsbDevice = device
            // The three fields are set only here, after the port is open and configured, so the
            // Specific methods never see a half-set USB selection.
            selectedUsbPort = port
            selectedUsbConnection = connection

            val deviceName = device.productName ?: device.deviceName
            val manufacturerName = device.manufacturerName ?: "Unknown"
            val connectionInfo = "$deviceName ($manufacturerName)"
            Log.d(TAG, "Successfully connected to specific USB device: $connectionInfo")
            // For example, "Connected to specific USB device: Name (Maker)".
            promise.resolve("Connected to specific USB device: $connectionInfo")

        } catch (e: Exception) {
            // The hex values are computed again because the ones from the try block are out of
            // scope here.
            val vendorHex = vendorId.toString(16)
            val productHex = productId.toString(16)
            Log.e(TAG, "Error in internal connection method for VID: $vendorHex, PID: $productHex", e)
            promise.reject("CONNECTION_ERROR", "Error connecting to device: ${e.message}")
        }
    }

    @ReactMethod
    fun connectToSpecificNativeSerialPort(portPath: String, promise: Promise) {
        // Makes one native path the selected device after the same existence, access and
        // test-write checks used by the pool scan. Any path string is accepted, not just those in
        // SERIAL_PORT_PATHS.
        try {
            // disconnectSpecificDevice runs next, before any check, so a call with a bad path
            // still drops the previously selected USB or native device. A throw from closing it is
            // caught by the outer catch as UNEXPECTED_ERROR.
            Log.d(TAG, "Attempting to connect to specific native serial port: $portPath")

            // Disconnect from any existing specific device connection
            disconnectSpecificDevice()

            val portFile = File(portPath)

            // Rejected before opening anything; the selection stays empty.
            if (!portFile.exists()) {
                promise.reject("PORT_NOT_FOUND", "Serial port does not exist: $portPath")
                return
            }

            // Both checks are needed because the selection keeps an input and an output stream.
            if (!portFile.canRead() || !portFile.canWrite()) {
                promise.reject("PORT_NOT_ACCESSIBLE", "Serial port not accessible: $portPath")
                return
            }

            try {
                // The streams stay open only if the test write below succeeds; otherwise they are
                // closed before rejecting.
                val inputStream = FileInputStream(portFile)
                val outputStream = FileOutputStream(portFile)

                // Test if we can actually write to the port
                try {
                    // As in the pool scan, this byte reaches the display when the port connects.
                    outputStream.write(byteArrayOf(0x0C)) // Test with FF command
                    outputStream.flush()
                    Thread.sleep(100)

                    // Store the connection details
                    selectedNativeSerialPath = portPath
                    // Setting the streams makes hasNativeDevice true in the Specific methods,
                    // which is how they detect a native selection.
                    selectedNativeSerialStreams = Pair(inputStream, outputStream)

                    Log.d(TAG, "Successfully connected to specific native serial port: $portPath")
                    promise.resolve("Connected to specific native serial port: $portPath")

                } catch (writeException: Exception) {
                    // The port opened but would not take a write; both streams are closed so that
                    // nothing is left open.
                    Log.w(TAG, "Test write failed for specific port $portPath: ${writeException.message}")
                    inputStream.close()
                    outputStream.close()
                    promise.reject("PORT_TEST_FAILED", "Port test failed for $portPath: ${writeException.message}")
                }

            } catch (e: Exception) {
                // Covers failures while opening either stream.
                Log.e(TAG, "Failed to open specific port $portPath: ${e.message}")
                promise.reject("PORT_OPEN_FAILED", "Failed to open port $portPath: ${e.message}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error connecting to specific native serial port", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun sendTextToSpecificDevice(text: String, promise: Promise) {
        try {
            // A USB selection counts only while its port is open; a port closed elsewhere makes
            // this false.
            val hasUSBDevice = selectedUsbPort?.isOpen == true
            // A native selection counts whenever the stream pair is set; its streams are not
            // tested.
            val hasNativeDevice = selectedNativeSerialStreams != null

            // Rejects with a message naming the two connect methods that set a selection.
            if (!hasUSBDevice && !hasNativeDevice) {
                promise.reject("NOT_CONNECTED", "No specific device is connected. Use connectToSpecificUSBDevice or connectToSpecificNativeSerialPort first.")
                return
            }

            // Stays empty in the rejection text only if neither branch ran.
            var sentSuccessfully = false
            var connectedDeviceName = ""

            // Define formatting strategies
            val formatStrategies = listOf(
                { text: String -> "$text\r".toByteArray(StandardCharsets.UTF_8) },
                { text: String -> byteArrayOf(0x0C) + "$text\r".toByteArray(StandardCharsets.UTF_8) },
                { text: String -> byteArrayOf() + text.toByteArray(StandardCharsets.UTF_8) },
                { text: String -> byteArrayOf() + byteArrayOf() + text.toByteArray(StandardCharsets.UTF_8) },
                { text: String -> text.toByteArray(StandardCharsets.UTF_8) }
            )

            // Try sending to USB device
            if (hasUSBDevice && selectedUsbDevice != null && selectedUsbPort != null) {
                // The non-null checks in the condition make these assertions hold.
                val device = selectedUsbDevice!!
                val port = selectedUsbPort!!
                connectedDeviceName = device.productName ?: device.deviceName

                // Errors are not logged on this USB path; a failed layout silently moves to the
                // next one.
                for (strategy in formatStrategies) {
                    try {
                        val bytes = strategy(text)
                        bytes.joinToString(" ") { "".format(it) }

                        port.write(bytes, WRITE_WAIT_MILLIS)
                        // Pauses 50 ms here, against 100 ms on the native path and in sendText.
                        Thread.sleep(50)
                        sentSuccessfully = true
                        break
                    } catch (e: Exception) {
                        continue
                    }
                }
            }

            // Try sending to native serial port if USB failed
            if (!sentSuccessfully && hasNativeDevice && selectedNativeSerialPath != null && selectedNativeSerialStreams != null) {
                // Reached only when no USB write succeeded and a native pair is set; the path
                // becomes the name in the result text.
                connectedDeviceName = selectedNativeSerialPath!!
                val outputStream = selectedNativeSerialStreams!!.second

                for ((formatIndex, strategy) in formatStrategies.withIndex()) {
                    try {
                        val bytes = strategy(text)
                        val byteString = bytes.joinToString(" ") { "".format(it) }
                        Log.d(TAG, "Sending to specific native port $connectedDeviceName (format ${formatIndex + 1}): $byteString")

                        // No timeout; the write blocks until the stream accepts the bytes.
                        outputStream.write(bytes)
                        outputStream.flush()
                        Thread.sleep(100)
                        sentSuccessfully = true
                        break
                    } catch (e: Exception) {
                        continue
                    }
                }
            }

            // One successful layout on either transport resolves the call.
            if (sentSuccessfully) {
                promise.resolve("Text sent successfully to specific device: $connectedDeviceName")
            } else {
                promise.reject("SEND_FAILED", "Failed to send text to specific device: $connectedDeviceName")
            }

        } catch (e: Exception) {
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun clearSpecificDevice(promise: Promise) {
        try {
            // Same selection test as sendTextToSpecificDevice: an open USB port or a set native
            // stream pair.
            val hasUSBDevice = selectedUsbPort?.isOpen == true
            val hasNativeDevice = selectedNativeSerialStreams != null

            if (!hasUSBDevice && !hasNativeDevice) {
                promise.reject("NOT_CONNECTED", "No specific device is connected")
                return
            }

            Log.d(TAG, "Clearing specific device display")

            var clearedSuccessfully = false
            var connectedDeviceName = ""


            // Try clearing USB device
            if (hasUSBDevice && selectedUsbDevice != null && selectedUsbPort != null) {
                val device = selectedUsbDevice!!
                val port = selectedUsbPort!!
                connectedDeviceName = device.productName ?: device.deviceName

                // Later commands are sent only after an earlier write threw; each success pauses
                // 100 ms.
                for (clearCommand in CLEAR_COMMANDS) {
                    try {
                        port.write(clearCommand, WRITE_WAIT_MILLIS)
                        Thread.sleep(100)
                        clearedSuccessfully = true
                        break
                    } catch (e: Exception) {
                        Log.v(TAG, "Clear command failed for specific USB device $connectedDeviceName: ${e.message}")
                        continue
                    }
                }
            }

            // Try clearing native serial port if USB failed
            if (!clearedSuccessfully && hasNativeDevice && selectedNativeSerialPath != null && selectedNativeSerialStreams != null) {
                // Runs only when the USB branch cleared nothing and a native pair is set.
                connectedDeviceName = selectedNativeSerialPath!!
                val outputStream = selectedNativeSerialStreams!!.second

                for (clearCommand in CLEAR_COMMANDS) {
                    try {
                        outputStream.write(clearCommand)
                        outputStream.flush()
                        Thread.sleep(100)
                        clearedSuccessfully = true
                        break
                    } catch (e: Exception) {
                        Log.v(TAG, "Clear command failed for specific native port $connectedDeviceName: ${e.message}")
                        continue
                    }
                }
            }

            // The message names the USB device or the native path, depending on which branch ran
            // last.
            if (clearedSuccessfully) {
                promise.resolve("Display cleared successfully for specific device: $connectedDeviceName")
            } else {
                promise.reject("CLEAR_FAILED", "Failed to clear display for specific device: $connectedDeviceName")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error clearing specific device", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun setSpecificDeviceCursorPosition(line: Int, column: Int, promise: Promise) {
        try {
            // Same selection test as the other Specific methods.
            val hasUSBDevice = selectedUsbPort?.isOpen == true
            val hasNativeDevice = selectedNativeSerialStreams != null

            if (!hasUSBDevice && !hasNativeDevice) {
                promise.reject("NOT_CONNECTED", "No specific device is connected")
                return
            }

            Log.d(TAG, "Setting cursor position for specific device to line: $line, column: $column")

            var positionSetSuccessfully = false
            var connectedDeviceName = ""

            // Built once and shared by both branches; no range check, so negative numbers keep
            // their minus sign.
            val command = "${line};${column}"
            val bytes = command.toByteArray(StandardCharsets.UTF_8)

            // Try setting position on USB device
            if (hasUSBDevice && selectedUsbDevice != null && selectedUsbPort != null) {
                val device = selectedUsbDevice!!
                val port = selectedUsbPort!!
                connectedDeviceName = device.productName ?: device.deviceName

                try {
                    // One attempt with the usual USB write timeout; a failure is logged and left
                    // to the native fallback.
                    port.write(bytes, WRITE_WAIT_MILLIS)
                    positionSetSuccessfully = true
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting cursor position for specific USB device $connectedDeviceName: ${e.message}")
                }
            }

            // Try setting position on native serial port if USB failed
            if (!positionSetSuccessfully && hasNativeDevice && selectedNativeSerialPath != null && selectedNativeSerialStreams != null) {
                // Runs only if the USB write did not happen or failed and a native pair is set.
                connectedDeviceName = selectedNativeSerialPath!!
                val outputStream = selectedNativeSerialStreams!!.second

                try {
                    outputStream.write(bytes)
                    outputStream.flush()
                    positionSetSuccessfully = true
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting cursor position for specific native port $connectedDeviceName: ${e.message}")
                }
            }

            // Rejects with CURSOR_ERROR, the same code setCursorPosition uses for the pool.
            if (positionSetSuccessfully) {
                promise.resolve("Cursor position set successfully for specific device: $connectedDeviceName")
            } else {
                promise.reject("CURSOR_ERROR", "Failed to set cursor position for specific device: $connectedDeviceName")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error setting cursor position for specific device", e)
            promise.reject("UNEXPECTED_ERROR", "Unexpected error: ${e.message}")
        }
    }

    @ReactMethod
    fun disconnectSpecificDevice(promise: Promise) {
        try {
            // The selection is already cleared when this throws, so a rejection still leaves no
            // selected device.
            disconnectSpecificDevice()
            promise.resolve("Specific device disconnected successfully")
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", "Failed to disconnect specific device: ${e.message}")
        }
    }

    @ReactMethod
    fun getSpecificDeviceStatus(promise: Promise) {
        try {
            val hasUSBDevice = selectedUsbPort?.isOpen == true
            val hasNativeDevice = selectedNativeSerialStreams != null

            // A closed USB port falls through to the native check and then to "No specific device
            // connected", even though selectedUsbDevice may still be set.
            when {
                hasUSBDevice && selectedUsbDevice != null -> {
                    val device = selectedUsbDevice!!
                    val deviceName = device.productName ?: device.deviceName
                    val manufacturerName = device.manufacturerName ?: "Unknown"
                    promise.resolve("Connected to specific USB device: $deviceName ($manufacturerName)")
                }
                hasNativeDevice && selectedNativeSerialPath != null -> {
                    promise.resolve("Connected to specific native serial port: $selectedNativeSerialPath")
                }
                else -> {
                    promise.resolve("No specific device connected")
                }
            }
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", "Failed to get specific device status: ${e.message}")
        }
    }

    /**
     * Closes the selected USB port, its connection and any selected native streams, then nulls all
     * five selection fields. Close errors are collected and thrown together afterwards, so callers
     * that catch still find the selection cleared.
     */
    private fun disconnectSpecificDevice() {
        // Collects one message per failed close instead of stopping at the first failure.
        val errors = mutableListOf<String>()

        // Close specific USB port
        selectedUsbPort?.let { port ->
            try {
                // Skips ports that are already closed; the connection is still closed below.
                if (port.isOpen) {
                    port.close()
                }
            } catch (e: Exception) {
                errors.add("Error closing specific USB serial port: ${e.message}")
            }
        }

        // Close specific USB connection
        selectedUsbConnection?.let { connection ->
            try {
                // Closed after the port, the same order disconnectAll uses for the pool.
                connection.close()
            } catch (e: Exception) {
                errors.add("Error closing specific USB connection: ${e.message}")
            }
        }

        // Close specific native serial streams
        selectedNativeSerialStreams?.let { (inputStream, outputStream) ->
            try {
                // Closes the input stream first, then the output stream.
                inputStream.close()
                outputStream.close()
            } catch (e: Exception) {
                errors.add("Error closing specific native serial stream: ${e.message}")
            }
        }

        // Clear specific device references
        selectedUsbDevice = null
        // Nulled together with the field above and the three below even after close errors, so the
        // Specific methods treat the device as gone.
        selectedUsbPort = null
        selectedUsbConnection = null
        selectedNativeSerialPath = null
        selectedNativeSerialStreams = null

        // For example, two failed closes give one exception whose message joins both texts with ";
        // ".
        if (errors.isNotEmpty()) {
            throw Exception(errors.joinToString("; "))
        }
    }
}
