package com.ixsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testsupport.FakeNetworkPrinter;
import testsupport.Hex;
import testsupport.RecordingUsbDeviceConnection;
import testsupport.TestImages;
import testsupport.TestPromise;
import testsupport.TestUsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbDeviceConnection.class)
public class ThermalPrinterModuleTest {
    /**
     * Font bytes sent when a style sets none of bold, reverse or underline. The byte after 1B 45,
     * 1D 42 or 1B 2D becomes 01 when bold, reverse or underline is set, as the printText
     * expectations below show.
     */
    private static final String PLAIN_FONT = "1B 4D 00 1D 42 00 1D 62 00 1B 45 00 1B 7B 00 1B 2D 00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReactApplicationContext context;
    private ThermalPrinterModule module;
    private String image;

    /**
     * Body of an assertSent check: it gets the id of the open network connection, and anything it
     * throws fails the test.
     */
    interface Job {
        void run(String connectionId) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        RecordingUsbDeviceConnection.reset();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // connectUSB needs a resumed activity; the USB test later resumes with null to check the
        // error when there is none.
        context.onHostResume(Robolectric.buildActivity(Activity.class).create().get());
        module = new ThermalPrinterModule(context);
        Bitmap bitmap = TestImages.halfBlack();
        File png = folder.newFile("logo.png");
        // PNG ignores the quality argument. The stream is closed before the path is used, so the
        // file is complete.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image = png.getPath();
    }

    private static String hex(String text) {
        // Text reaches the printer in GB18030, so an accented letter such as é takes more than one
        // byte while ASCII keeps one byte per character.
        return Hex.of(text.getBytes(Charset.forName("GB18030")));
    }

    /** Connects over the network, runs the job, disconnects, and checks what the printer got. */
    private void assertSent(String expectedHex, Job job) throws Exception {
        try (FakeNetworkPrinter printer = new FakeNetworkPrinter()) {
            TestPromise connected = new TestPromise();
            // The printer binds port 0, so port() is whatever port the system picked.
            module.connectIP("127.0.0.1", printer.port(), connected);
            String id = (String) connected.value();
            job.run(id);
            TestPromise disconnected = new TestPromise();
            module.disconnect(id, disconnected);
            assertEquals(true, disconnected.value());
            // Each byte takes three hex characters except the last, so n bytes make 3n - 1
            // characters. "0A 1D 56 00" has 11, and (11 + 1) / 3 = 4 bytes to wait for; "" gives 0
            // and returns at once. Extra bytes are still returned and fail the comparison.
            assertEquals(expectedHex, Hex.of(printer.awaitBytes((expectedHex.length() + 1) / 3)));
        }
    }

    @Test
    public void connectsOverUsbFirstMatchingOrByIdAndDisconnects() {
        UsbDevice printer = TestUsbDevices.printer(1008, 0x0202);
        TestUsbDevices.attach(printer, true);
        TestPromise first = new TestPromise();
        // -1 for both ids connects the first printer found, and the second call names the same
        // printer by vendor 1008 and product 0x0202; each call gets its own id.
        module.connectUSB(-1, -1, first);
        TestPromise byId = new TestPromise();
        module.connectUSB(1008, 0x0202, byId);
        TestPromise cut = new TestPromise();
        module.cutPaper((String) byId.value(), 1, cut);
        assertEquals(true, cut.value());
        // One fed line gives a single 0A before 1D 56 00; feedsAndCutsPaper shows three lines
        // giving three.
        assertEquals("0A 1D 56 00", Hex.of(RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(printer))));
        for (TestPromise connected : new TestPromise[] {first, byId}) {
            TestPromise disconnected = new TestPromise();
            module.disconnect((String) connected.value(), disconnected);
            assertEquals(true, disconnected.value());
        }

        TestPromise unknown = new TestPromise();
        module.connectUSB(1008, 0x0999, unknown);
        assertEquals("USB_CONNECT_ERROR", unknown.code);
        // Clearing the current activity makes even the first-match connect fail with the same
        // code.
        context.onHostResume(null);
        TestPromise noActivity = new TestPromise();
        module.connectUSB(-1, -1, noActivity);
        assertEquals("USB_CONNECT_ERROR", noActivity.code);
    }

    @Test
    public void connectsOverTheNetworkAndDisconnects() throws Exception {
        // A connect and disconnect alone are expected to send no bytes.
        assertSent("", id -> assertNotNull(id));
        TestPromise refused = new TestPromise();
        // Nothing listens on CLOSED_PORT, so the connection is refused.
        module.connectIP("127.0.0.1", FakeNetworkPrinter.CLOSED_PORT, refused);
        assertEquals("WIFI_CONNECT_ERROR", refused.code);
        TestPromise unknown = new TestPromise();
        module.disconnect("no-such-id", unknown);
        assertEquals("DISCONNECT_ERROR", unknown.code);
    }

    @Test
    public void connectsOverASerialPortAndDisconnects() throws Exception {
        File port = folder.newFile("ttyS1");
        TestPromise connected = new TestPromise();
        module.connectSerial(port.getPath(), 9600, connected);
        String id = (String) connected.value();
        TestPromise drawer = new TestPromise();
        module.openCashDrawer(id, drawer);
        assertEquals(true, drawer.value());
        // The serial link writes straight into the file, which then holds only the drawer bytes.
        assertEquals("1B 70 00 FF FF", Hex.of(Files.readAllBytes(port.toPath())));
        TestPromise disconnected = new TestPromise();
        module.disconnect(id, disconnected);
        assertEquals(true, disconnected.value());

        TestPromise missing = new TestPromise();
        // ttyS9 was never created in the folder, so the connect fails.
        module.connectSerial(new File(folder.getRoot(), "ttyS9").getPath(), 9600, missing);
        assertEquals("SERIAL_CONNECT_ERROR", missing.code);
    }

    @Test
    public void printsFormattedTextAndRuleLines() throws Exception {
        // Each printText writes a size byte after 1D 21 (11 medium, 33 huge, 00 normal), then the
        // font bytes, then an alignment byte after 1B 61 (01 center, 02 right, 00 otherwise), then
        // the text. "Big" ends without a newline because its text has none.
        assertSent("1D 21 11 1B 4D 00 1D 42 00 1D 62 00 1B 45 01 1B 7B 00 1B 2D 00 1B 61 01 " + hex("Café\n")
                + " 1D 21 33 1B 4D 00 1D 42 01 1D 62 00 1B 45 00 1B 7B 00 1B 2D 00 1B 61 02 " + hex("Big")
                + " 1D 21 00 " + PLAIN_FONT + " 1B 61 00 " + hex("Hi\n") + " " + hex("Total" + " ".repeat(33) + "9.99\n") + " " + hex("Thanks")
                + " 1D 21 00 1B 4D 00 1D 42 00 1D 62 00 1B 45 00 1B 7B 00 1B 2D 01 1B 61 00 " + hex("    Note\nmore")
                + " 1D 21 00 " + PLAIN_FONT + " 1B 61 01 " + hex("=".repeat(40) + "\n"), id -> {
            // spacebetween splits a line at '|' and pads between the parts. "Total|9.99" becomes
            // "Total", 33 spaces and "9.99", 42 characters in all, while lines without '|' pass
            // unchanged. indent puts four spaces before the first line only.
            String[][] calls = {
                    {"Café\n", "medium@center@bold@true"},
                    {"Big", "huge@right@reverse"},
                    {"Hi\nTotal|9.99\nThanks", "normal@spacebetween"},
                    {"Note\nmore", "normal@indent@underline"}};
            for (String[] call : calls) {
                TestPromise printed = new TestPromise();
                module.printText(id, call[0], call[1], printed);
                assertEquals(true, printed.value());
            }
            TestPromise line = new TestPromise();
            // A double rule is 40 '=' characters and a newline, centered, in the plain font.
            module.printLine(id, "double", line);
            assertEquals(true, line.value());
            assertEquals(1, line.answers);
        });
    }

    @Test
    public void printsABarcodeAndEmitsItsResult() throws Exception {
        assertSent("1B 61 01 1D 77 03 1D 68 50 1D 66 00 1D 48 02 1D 6B 41 0B " + hex("01234567890"), id -> {
            TestPromise printed = new TestPromise();
            module.printBarcode(id, "01234567890", printed);
            assertEquals(true, printed.value());
        });
        // Besides printing, the module emits an event to JS. Robolectric logs the emit under the
        // JS tag, and the message carries errorCode 1000 for this print.
        assertEquals("RCTDeviceEventEmitter.emit [Print Barcode method, barcodePrint1Dimension returned errorCode: 1000]",
                ShadowLog.getLogsForTag(ReactApplicationContext.JS_TAG).get(0).msg);
    }

    @Test
    public void printsAQrCodeAndRefusesEmptyData() throws Exception {
        assertSent("1B 24 00 00 1D 6F 00 05 00 02 1D 6B 4C 03 41 42 43", id -> {
            TestPromise printed = new TestPromise();
            module.printQRCode(id, "ABC", printed);
            assertEquals(true, printed.value());
            TestPromise empty = new TestPromise();
            // Empty data is rejected before anything is sent, so the expected bytes hold only the
            // "ABC" code, and that promise is answered once.
            module.printQRCode(id, "", empty);
            assertEquals("EMPTY_DATA", empty.code);
            assertEquals(1, empty.answers);
        });
    }

    @Test
    public void printsAnImageFileThroughRamOrFlash() throws Exception {
        // Types 0 and 1 print through different command sequences carrying the same image columns.
        // The refused type and the missing file add nothing to the stream.
        assertSent("1D 23 02 1D 2A 04 01 " + TestImages.COLUMNS + " 1D 23 02 1D 2F 00 1C 71 01 04 00 01 00 " + TestImages.COLUMNS + " 1C 70 01 00", id -> {
            for (int type : new int[] {0, 1}) {
                TestPromise printed = new TestPromise();
                module.printImage(id, image, type, printed);
                assertEquals(true, printed.value());
            }
            TestPromise badType = new TestPromise();
            module.printImage(id, image, 2, badType);
            assertEquals("INVALID_TYPE", badType.code);
            TestPromise missing = new TestPromise();
            module.printImage(id, image + ".missing", 0, missing);
            assertEquals("FILE_NOT_FOUND", missing.code);
        });
        TestPromise unknown = new TestPromise();
        // An id no connect returned fails with PRINT_ERROR before the file matters.
        module.printImage("no-such-id", image, 0, unknown);
        assertEquals("PRINT_ERROR", unknown.code);
    }

    @Test
    public void loadsAnImageFileIntoRamOrFlash() throws Exception {
        // The slot number shows in the bytes: RAM slot 3 gives 1D 23 03 where printImage gives 1D
        // 23 02. Slot 8 is refused, and nothing follows the flash load in the expected bytes.
        assertSent("1D 23 03 1D 2A 04 01 " + TestImages.COLUMNS + " 1C 71 01 04 00 01 00 " + TestImages.COLUMNS, id -> {
            TestPromise ram = new TestPromise();
            module.loadImageToRAM(id, image, 3, ram);
            assertEquals("{success=true, imageId=3, message=Image loaded to RAM successfully}", ram.value().toString());
            TestPromise flash = new TestPromise();
            module.loadImageToFlash(id, image, 1, flash);
            assertEquals("{success=true, imageCount=1, message=Image loaded to Flash successfully}", flash.value().toString());
            TestPromise ramSlot = new TestPromise();
            module.loadImageToRAM(id, image, 8, ramSlot);
            assertEquals("RAM_LOAD_ERROR", ramSlot.code);
        });
    }

    @Test
    public void fastImagePrintTriesRamThenFlashThenTheFile() throws Exception {
        UsbDevice printer = TestUsbDevices.printer(1008, 0x0202);
        TestUsbDevices.attach(printer, true);
        TestPromise connected = new TestPromise();
        // This test runs over USB so the recorder can make chosen transfers fail.
        module.connectUSB(-1, -1, connected);
        String id = (String) connected.value();

        TestPromise fromRam = new TestPromise();
        // The RAM image 2 and flash image 1 show up in the bytes below as 1D 23 02 and 1C 70 01.
        module.fastImagePrint(id, image, 2, 1, 0, fromRam);
        assertEquals("RAM", ((java.util.Map<?, ?>) fromRam.value()).get("method"));
        // One failing transfer knocks out the RAM attempt, so the module falls back to flash. As
        // the expected hex shows, failed transfers leave no bytes in the record.
        RecordingUsbDeviceConnection.failingTransfers = 1;
        TestPromise fromFlash = new TestPromise();
        module.fastImagePrint(id, image, 2, 1, 0, fromFlash);
        assertEquals("Flash", ((java.util.Map<?, ?>) fromFlash.value()).get("method"));
        // With two failures both RAM and flash fail, and the file is printed the way printImage
        // type 0 prints it.
        RecordingUsbDeviceConnection.failingTransfers = 2;
        TestPromise fromFile = new TestPromise();
        module.fastImagePrint(id, image, 2, 1, 0, fromFile);
        assertEquals("Regular", ((java.util.Map<?, ?>) fromFile.value()).get("method"));
        // The three calls in order: the RAM print, the flash print, then the file print with its
        // load.
        assertEquals("1D 23 02 1D 2F 00 1C 70 01 00 1D 23 02 1D 2A 04 01 " + TestImages.COLUMNS + " 1D 23 02 1D 2F 00",
                Hex.of(RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(printer))));

        RecordingUsbDeviceConnection.failingTransfers = 2;
        TestPromise noFile = new TestPromise();
        // With both stored images failing, a missing file ends the fallback with FILE_NOT_FOUND.
        module.fastImagePrint(id, image + ".missing", 2, 1, 0, noFile);
        assertEquals("FILE_NOT_FOUND", noFile.code);
    }

    @Test
    public void feedsAndCutsPaper() throws Exception {
        assertSent("0A 0A 0A 1D 56 00", id -> {
            TestPromise cut = new TestPromise();
            module.cutPaper(id, 3, cut);
            assertEquals(true, cut.value());
            TestPromise noLines = new TestPromise();
            module.cutPaper(id, 0, noLines);
            assertEquals("PRINT_ERROR", noLines.code);
            // Zero lines fails at the feed step, so no cut follows, and the expected bytes hold
            // only the first call.
            assertTrue(noLines.message.contains("Feed failed (Error: 1002)"));
        });
    }

    @Test
    public void opensTheCashDrawer() throws Exception {
        // cashdrawerOpen and openCashDrawer send the same command but with different final bytes,
        // 64 64 and FF FF.
        assertSent("1B 70 00 64 64 1B 70 00 FF FF", id -> {
            TestPromise opened = new TestPromise();
            module.cashdrawerOpen(id, opened);
            assertEquals(true, opened.value());
            TestPromise openedAgain = new TestPromise();
            module.openCashDrawer(id, openedAgain);
            assertEquals(true, openedAgain.value());
        });
        TestPromise unknown = new TestPromise();
        module.cashdrawerOpen("no-such-id", unknown);
        assertEquals("PRINT_ERROR", unknown.code);
    }
}
