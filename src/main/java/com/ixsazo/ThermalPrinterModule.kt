/*
 * Exposes a thermal printer to React Native JavaScript. Connect methods open a USB, network or
 * serial interface through the POSAPI classes. Each open interface is stored under a random UUID
 * string, and JavaScript gets that ID back. Every later call passes the ID, and the module looks
 * up the stored JALDAZA_2 wrapper to send text, barcode, QR, image, feed, cut or cash-drawer
 * commands. A connect call must succeed before any other call works, and disconnect closes the
 * device and forgets the ID. Every method ends by resolving or rejecting its Promise, and SDK
 * status codes are turned into rejections.
 */
package com.ixsazo

import POSAPI.POSInterfaceAPI
import POSAPI.POSSerialAPI
import POSAPI.POSUSBAPI
import POSAPI.POSWIFIAPI

import JALDAZA.JALDAZA_2

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.HashMap
import java.util.UUID

/**
 * Registered with the bridge under the name returned by getName. All per-printer state lives in
 * the connections map.
 */
class ThermalPrinterModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SDK status code for success. Every SDK result checked here is compared against it, either
     * directly or through checkError.
     */
    private val POS_SUCCESS = 1000
    private val ERR_PROCESSING = 1001
    /**
     * Maps IDs given to JavaScript to open connections. An entry is added only after OpenDevice
     * returns success, and removed only by disconnect after CloseDevice returns.
     */
    private val connections = HashMap<String, PrinterConnection>()

    override fun getName(): String {
        return "ThermalPrinter"
    }

    /**
     * Keeps the raw interface, which disconnect needs for CloseDevice, together with the JALDAZA_2
     * object built on it, which is used for all print commands.
     */
    inner class PrinterConnection(
            val interfaceAPI: POSInterfaceAPI,
            val jaldaZa: JALDAZA_2,
            val connectionType: String
    )

    @ReactMethod
    fun connectUSB(vid: Int, pid: Int, promise: Promise) {
        try {
            // POSUSBAPI is built from the current Activity, so with no Activity the promise is
            // rejected before any device is touched.
            val activity = currentActivity ?: throw Exception("No activity available")
            val usbApi = POSUSBAPI(activity)
            // A -1 for either ID selects the no-argument OpenDevice overload. For example, vid=-1
            // with pid=1234 ignores the pid. Otherwise the given vendor/product pair is opened.
            val result =
                    if (vid == -1 || pid == -1) usbApi.OpenDevice() else usbApi.OpenDevice(vid, pid)

            if (result == POS_SUCCESS) {
                // A fresh UUID keys the connection, so several printers of any transport can be
                // open at once.
                val connectionId = UUID.randomUUID().toString()
                connections[connectionId] =
                        PrinterConnection(usbApi, JALDAZA_2(usbApi), "USB")
                promise.resolve(connectionId)
            } else {
                // Thrown into the method's own catch, so a failed open becomes a USB_CONNECT_ERROR
                // rejection whose message carries the SDK code.
                throw Exception("USB connection failed: $result")
            }
        } catch (e: Exception) {
            promise.reject("USB_CONNECT_ERROR", e)
        }
    }

    @ReactMethod
    fun connectIP(ip: String, port: Int, promise: Promise) {
        try {
            val wifiApi = POSWIFIAPI()
            // Opens a TCP printer at the given host and port. A non-success code ends as a
            // WIFI_CONNECT_ERROR rejection.
            val result = wifiApi.OpenDevice(ip, port)

            if (result == POS_SUCCESS) {
                val connectionId = UUID.randomUUID().toString()
                connections[connectionId] = PrinterConnection(wifiApi, JALDAZA_2(wifiApi), "IP")
                promise.resolve(connectionId)
            } else {
                throw Exception("WIFI connection failed: $result")
            }
        } catch (e: Exception) {
            promise.reject("WIFI_CONNECT_ERROR", e)
        }
    }

    @ReactMethod
    fun connectSerial(portName: String, baudRate: Int, promise: Promise) {
        try {
            val serialApi = POSSerialAPI()
            // The port name is used as a device file path, opened at the given baud rate.
            val result = serialApi.OpenDevice(File(portName), baudRate)

            if (result == POS_SUCCESS) {
                val connectionId = UUID.randomUUID().toString()
                connections[connectionId] =
                        PrinterConnection(serialApi, JALDAZA_2(serialApi), "SERIAL")
                promise.resolve(connectionId)
            } else {
                throw Exception("Serial connection failed: $result")
            }
        } catch (e: Exception) {
            promise.reject("SERIAL_CONNECT_ERROR", e)
        }
    }

    @ReactMethod
    fun disconnect(connectionId: String, promise: Promise) {
        try {
            // An unknown or already removed ID rejects with DISCONNECT_ERROR.
            val connection =
                    connections[connectionId] ?: throw Exception("Invalid connection ID")
            // The device is closed before the map entry is removed. If CloseDevice throws, the ID
            // stays registered and disconnect can be called again.
            connection.interfaceAPI.CloseDevice()
            connections.remove(connectionId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e)
        }
    }

    @ReactMethod
    fun printText(connectionId: String, text: String, format: String, promise: Promise) {
        tryWithConnection(
                connectionId,
                promise,
        ) { jaldaZa ->
            // Parse format: "fontsize@align@style@newline"
            val parts = format.split("@")
            // Missing fields fall back to defaults. For example, "medium@center" yields style
            // "none" and newLine "false".
            val fontSize = parts.getOrElse(0) { "normal" }
            val alignment = parts.getOrElse(1) { "left" }
            val style = parts.getOrElse(2) { "none" }
            val newLine = parts.getOrElse(3) { "false" }

            // Set font size
            when (fontSize.lowercase()) {
                "medium" -> jaldaZa.textSelectFontMagnifyTimes(2, 2)
                "huge" -> jaldaZa.textSelectFontMagnifyTimes(4, 4)
                else -> jaldaZa.textSelectFontMagnifyTimes(1, 1)
            }

            // Set style
            val fontSelect =
                    when (style) {
                        "bold" -> 0x08
                        "underline" -> 0x80
                        "reverse" -> 0x400
                        else -> 0x00
                    }
            // Exactly one style value is chosen per call, so the format string cannot combine bold
            // with underline. Style is matched case-sensitively, so "Bold" prints plain.
            jaldaZa.textSelectFont(0, fontSelect)

            // "spacebetween" and "indent" are matched case-sensitively here. Only the final branch
            // lowercases the alignment.
            if (alignment == "spacebetween") {
                jaldaZa.textStandardModeAlignment(0) // left
                val lines = text.split("\n")
                for ((index, line) in lines.withIndex()) {
                    val parts = line.split("|")
                    // A line without exactly one "|" is printed unchanged, with the newline that
                    // splitting on "\n" removed, unless it is the last line.
                    if (parts.size == 2) {
                        val left = parts[0]
                        val right = parts[1]
                        val totalWidth = 42 // characters per printed line
                        // Padding fills a 42-character line. For example, "Total" and "12.50" (5 +
                        // 5 characters) get 32 spaces. If both sides together reach 42 or more,
                        // one space is still inserted, and the line runs past the width. The count
                        // uses String.length, not the encoded byte count.
                        val spaces =
                                (totalWidth - (left.length + right.length)).coerceAtLeast(1)
                        // Paired lines always end with a newline, even when they are last.
                        val combined = left + " ".repeat(spaces) + right + "\n"
                        // All text is encoded as GB18030 before it is sent, and the byte count is
                        // passed alongside.
                        val bytes = combined.toByteArray(Charset.forName("GB18030"))
                        checkError(
                                jaldaZa.textPrint(bytes, bytes.size),
                                "Text print failed"
                        )
                    } else {
                        val bytes = (if (index < lines.lastIndex) line + "\n" else line)
                                .toByteArray(Charset.forName("GB18030"))
                        checkError(
                                jaldaZa.textPrint(bytes, bytes.size),
                                "Text print failed"
                        )
                    }
                }
            } else if (alignment == "indent") {
                jaldaZa.textStandardModeAlignment(0) // left
                // Only the start of the text gets four spaces; lines after an embedded newline are
                // not indented.
                val indentedText = "    " + text
                val bytes = indentedText.toByteArray(Charset.forName("GB18030"))
                checkError(
                        jaldaZa.textPrint(bytes, bytes.size),
                        "Text print failed"
                )
            } else {
                // Set alignment
                when (alignment.lowercase()) {
                    "center" -> jaldaZa.textStandardModeAlignment(1)
                    "right" -> jaldaZa.textStandardModeAlignment(2)
                    else -> jaldaZa.textStandardModeAlignment(0)
                }

                // Print normal text
                val bytes = text.toByteArray(Charset.forName("GB18030"))
                // No newline is appended in this branch, so the caller's text must supply its own
                // line breaks.
                checkError(
                        jaldaZa.textPrint(bytes, bytes.size),
                        "Text print failed"
                )
            }

            // Reached only if every textPrint status was success. The magnify, font and alignment
            // calls return values that are not checked. Any thrown exception lands in
            // tryWithConnection's catch as PRINT_ERROR.
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun cashdrawerOpen(connectionId: String, promise: Promise) {
        tryWithConnection(connectionId, promise) { jaldaZa ->
            checkError(jaldaZa.cashdrawerOpen(0, 100, 100), "Cash drawer open failed")
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun printBarcode(connectionId: String, data: String, promise: Promise) {
        tryWithConnection(
                connectionId,
                promise,
        ) { jaldaZa ->
            jaldaZa.textStandardModeAlignment(1) // center
            // The length passed is the String length of data. Alignment is set to center first,
            // and that setting is not checked.
            val result = jaldaZa.barcodePrint1Dimension(data, data.length, 65, 3, 80, 0, 2)
            // The raw status is emitted as a device event before it is checked, so JavaScript
            // listeners see the code even when the promise then rejects.
            reactApplicationContext
                    .getJSModule(
                            DeviceEventManagerModule
                                    .RCTDeviceEventEmitter::class.java
                    )
                    .emit("Print Barcode method", "barcodePrint1Dimension returned errorCode: $result")
            checkError(
                    result,
                    "Barcode print failed"
            )
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun printQRCode(connectionId: String, data: String, promise: Promise) {
        tryWithConnection(
                connectionId,
                promise,
        ) { jaldaZa ->
            if (data.isEmpty()) {
                promise.reject("EMPTY_DATA", "QR data cannot be empty")
                return@tryWithConnection
            }

            val bytes =
                    try {
                        // The encoded bytes are used only for their count, while the String itself
                        // goes to barcodePrintQR. For ASCII data the count equals data.length.
                        data.toByteArray(Charset.forName("GB18030"))
                    } catch (e: Exception) {
                        promise.reject("CHARSET_ERROR", "GB18030 not supported")
                        return@tryWithConnection
                    }

            val result = jaldaZa.barcodePrintQR(data, bytes.size, 0, 5, 2, 0)
            checkError(result, "QR print failed")
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun printImage(connectionId: String, filePath: String, imageType: Int, promise: Promise) {
        // Handles its own lookup instead of using tryWithConnection, but an invalid ID still ends
        // in the outer catch as PRINT_ERROR.
        try {
            val connection = connections[connectionId]
            val jaldaZa = connection?.jaldaZa ?: throw Exception("Invalid connection ID")
            // Any type other than 0 or 1 is rejected before the file is read.
            if (imageType != 0 && imageType != 1) {
                promise.reject("INVALID_TYPE", "Use 0 (RAM) or 1 (Flash)")
                return
            }

            val file = File(filePath)
            // Checks that the path exists and is not a directory, so a bad path gets
            // FILE_NOT_FOUND instead of a decode error.
            if (!file.exists() || file.isDirectory()) {
                promise.reject("FILE_NOT_FOUND", "No image at: $filePath")
                return
            }

            val bitmap =
                    try {
                        FileInputStream(file).use {
                            // decodeStream yields null for data it cannot decode. A null or
                            // zero-sized bitmap both become an IOException, which is rejected as
                            // IMAGE_ERROR. use closes the stream in every case.
                            BitmapFactory.decodeStream(it)?.takeIf {
                                it.width > 0 && it.height > 0
                            }
                                ?: throw IOException("Invalid bitmap")
                        }
                    } catch (e: Exception) {
                        promise.reject("IMAGE_ERROR", "Load failed: ${e.message}", e)
                        return
                    }

            try {
                when (imageType) {
                    0 -> {
                        // RAM slot 2 and a width argument of 640 are fixed here. The print runs
                        // only after the download returns success.
                        val res = jaldaZa.imageDownloadToPrinterRAM(2, bitmap, 640)
                        if (res != POS_SUCCESS) throw Exception("RAM download: $res")
                        val print = jaldaZa.imageRAMPrint(2, 0)
                        if (print != POS_SUCCESS) throw Exception("RAM print: $print")
                    }
                    1 -> {
                        // The Flash path downloads a one-element array and prints image 1.
                        val res = jaldaZa.imageDownloadToPrinterFlash(1, arrayOf(bitmap), 640)
                        if (res != POS_SUCCESS) throw Exception("Flash download: $res")
                        val print = jaldaZa.imageFlashPrint(1, 0)
                        if (print != POS_SUCCESS) throw Exception("Flash print: $print")
                    }
                }
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("PRINT_FAILED", e.message ?: "Unknown error", e)
            } finally {
                // The decoded bitmap is released whether printing succeeded or threw, since
                // nothing reads it afterwards.
                bitmap.recycle()
            }
        } catch (e: Exception) {
            promise.reject("PRINT_ERROR", e)
        }
    }

    @ReactMethod
    fun cutPaper(connectionId: String, lines: Int, promise: Promise) {
        tryWithConnection(connectionId, promise) { jaldaZa ->
            checkError(jaldaZa.systemFeedLine(lines), "Feed failed")
            checkError(jaldaZa.systemCutPaper(0, 2), "Cut failed")
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun openCashDrawer(connectionId: String, promise: Promise) {
        tryWithConnection(connectionId, promise) { jaldaZa ->
            checkError(jaldaZa.cashdrawerOpen(0, 0xFF, 0xFF), "Cash drawer open failed")
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun printLine(connectionId: String, style: String, promise: Promise) {
        tryWithConnection(connectionId, promise) { jaldaZa ->
            val line =
                    when (style) {
                        "double" -> "=".repeat(40) + "\n"
                        "thick" -> "#".repeat(40) + "\n"
                        else -> "-".repeat(40) + "\n"
                    }
            // Delegates to printText with the same promise, which looks the connection up again
            // and resolves it. Style and newline take their defaults.
            printText(connectionId, line, "normal@center", promise)
        }
    }

    /**
     * Inline, so each lambda can use return@tryWithConnection. An unknown ID or any exception from
     * the block is rejected as PRINT_ERROR, and the block must resolve the promise itself.
     */
    private inline fun tryWithConnection(
            connectionId: String,
            promise: Promise,
            block: (JALDAZA_2) -> Unit
    ) {
        try {
            val connection =
                    connections[connectionId] ?: throw Exception("Invalid connection ID")
            block(connection.jaldaZa)
        } catch (e: Exception) {
            promise.reject("PRINT_ERROR", e)
        }
    }

    /**
     * Turns any non-success SDK status into an exception whose message ends with the code, for
     * example "Cut failed (Error: N)". The caller's surrounding catch then rejects the promise.
     */
    private fun checkError(errorCode: Int, message: String) {
        if (errorCode != POS_SUCCESS) {
            throw Exception("$message (Error: $errorCode)")
        }
    }

    @ReactMethod
    fun loadImageToRAM(connectionId: String, filePath: String, imageId: Int = 2, promise: Promise) {
        try {
            val connection = connections[connectionId]
            val jaldaZa = connection?.jaldaZa ?: throw Exception("Invalid connection ID")
            
            val file = File(filePath)
            if (!file.exists() || file.isDirectory) {
                promise.reject("FILE_NOT_FOUND", "No image at: $filePath")
                return
            }

            val bitmap = try {
                FileInputStream(file).use {
                    BitmapFactory.decodeStream(it)?.takeIf {
                        it.width > 0 && it.height > 0
                    } ?: throw IOException("Invalid bitmap")
                }
            } catch (e: Exception) {
                promise.reject("IMAGE_ERROR", "Failed to load image: ${e.message}", e)
                return
            }

            try {
                // Uses the same 640 width argument as the other image downloads.
                val result = jaldaZa.imageDownloadToPrinterRAM(imageId, bitmap, 640)
                checkError(result, "Failed to load image to RAM")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putInt("imageId", imageId)
                    putString("message", "Image loaded to RAM successfully")
                })
            } catch (e: Exception) {
                promise.reject("RAM_LOAD_ERROR", e.message ?: "Unknown error", e)
            } finally {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            promise.reject("PRINT_ERROR", e)
        }
    }

    @ReactMethod
    fun loadImageToFlash(connectionId: String, filePath: String, imageCount: Int = 1, promise: Promise) {
        try {
            val connection = connections[connectionId]
            val jaldaZa = connection?.jaldaZa ?: throw Exception("Invalid connection ID")
            
            val file = File(filePath)
            if (!file.exists() || file.isDirectory) {
                promise.reject("FILE_NOT_FOUND", "No image at: $filePath")
                return
            }

            val bitmap = try {
                FileInputStream(file).use {
                    BitmapFactory.decodeStream(it)?.takeIf {
                        it.width > 0 && it.height > 0
                    } ?: throw IOException("Invalid bitmap")
                }
            } catch (e: Exception) {
                promise.reject("IMAGE_ERROR", "Failed to load image: ${e.message}", e)
                return
            }

            try {
                // One bitmap is supplied, so the SDK is told of one image.
                val result = jaldaZa.imageDownloadToPrinterFlash(1, arrayOf(bitmap), 640)
                checkError(result, "Failed to load image to Flash")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putInt("imageCount", imageCount)
                    putString("message", "Image loaded to Flash successfully")
                })
            } catch (e: Exception) {
                promise.reject("FLASH_LOAD_ERROR", e.message ?: "Unknown error", e)
            } finally {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            promise.reject("PRINT_ERROR", e)
        }
    }

    @ReactMethod
    fun fastImagePrint(connectionId: String, filePath: String, ramImageId: Int = 2, flashImageId: Int = 1, printMode: Int = 0, promise: Promise) {
        tryWithConnection(connectionId, promise) { jaldaZa ->
            try {
                val ramResult = jaldaZa.imageRAMPrint(ramImageId, printMode)
                // A non-success RAM status does not throw; control simply falls through to the
                // Flash attempt.
                if (ramResult == POS_SUCCESS) {
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("method", "RAM")
                        putString("message", "Printed from RAM memory")
                    })
                    return@tryWithConnection
                }

                val flashResult = jaldaZa.imageFlashPrint(flashImageId, printMode)
                if (flashResult == POS_SUCCESS) {
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("method", "Flash")
                        putString("message", "Printed from Flash memory")
                    })
                    return@tryWithConnection
                }

                // Reached only when both cached prints returned non-success, so the file is needed
                // only in that case.
                val file = File(filePath)
                if (!file.exists() || file.isDirectory) {
                    promise.reject("FILE_NOT_FOUND", "No image at: $filePath and no cached images available")
                    return@tryWithConnection
                }

                // Declared nullable outside the try so finally can recycle it whether or not
                // decoding succeeded.
                var bitmap: Bitmap? = null
                try {
                    bitmap = FileInputStream(file).use {
                        BitmapFactory.decodeStream(it)?.takeIf {
                            it.width > 0 && it.height > 0
                        } ?: throw IOException("Invalid bitmap")
                    }

                    // Reloads into the same ramImageId slot, so the next fastImagePrint call can
                    // print straight from RAM.
                    val downloadResult = jaldaZa.imageDownloadToPrinterRAM(ramImageId, bitmap, 640)
                    checkError(downloadResult, "Failed to load image for regular printing")
                    val printResult = jaldaZa.imageRAMPrint(ramImageId, printMode)
                    checkError(printResult, "Failed to print image in regular mode")
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("method", "Regular")
                        putString("message", "Printed using regular image printing")
                    })
                } catch (e: Exception) {
                    // Covers decode, download and print failures in the last step. The message
                    // says all methods failed because both cached attempts already failed.
                    promise.reject("REGULAR_PRINT_ERROR", "All print methods failed: ${e.message}", e)
                } finally {
                    bitmap?.recycle()
                }
            } catch (e: Exception) {
                promise.reject("FAST_PRINT_ERROR", "Fast print failed: ${e.message}", e)
            }
        }
    }
}
