/*
 * Tests the JALDAZA_2 facade end to end. Most tests go through assertSent: it opens a POSWIFIAPI
 * link to a local FakeNetworkPrinter, runs a job of facade calls, closes the link and compares the
 * hex of everything the printer received with an expected string. The USB tests instead attach a
 * fake printer through TestUsbDevices and read back what the RecordingUsbDeviceConnection shadow
 * captured. They check that out-of-range parameters send nothing and that short transfers map to
 * per-command error codes. Before each test the USB recording is reset, and after each test the
 * process-wide trace log is set up again.
 */
package JALDAZA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import POSAPI.POSUSBAPI;
import POSAPI.POSWIFIAPI;
import testsupport.FakeNetworkPrinter;
import testsupport.Hex;
import testsupport.RecordingUsbDeviceConnection;
import testsupport.TestImages;
import testsupport.TestUsbDevices;

/**
 * The shadow applies to the whole class, so the network tests run under it too. It records USB
 * writes per endpoint, and the tests here cap transfers through maxTransfer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbDeviceConnection.class)
public class JALDAZA_2Test {
    /**
     * The recording state is static. Without this reset, bytes or a transfer cap set by an earlier
     * test, such as the cap of 1 in reportsAShortWrite, could carry over into the next test.
     */
    @Before
    public void resetUsb() {
        RecordingUsbDeviceConnection.reset();
    }

    private static final int OK = JALDAZA_2.POS_SUCCESS;

    /**
     * A job may throw, so facade calls can be written as lambdas without wrapping checked
     * exceptions. assertSent lets any exception fail the test.
     */
    interface Job {
        void run(JALDAZA_2 sdk) throws Exception;
    }

    /** Runs the job on a printer reached over the network and checks every byte it received. */
    private static void assertSent(String expectedHex, Job job) throws Exception {
        // try-with-resources shuts the fake printer down even when an assertion inside fails.
        try (FakeNetworkPrinter printer = new FakeNetworkPrinter()) {
            POSWIFIAPI api = new POSWIFIAPI();
            // The facade is handed a transport that is already open. JALDAZA_2 only sends through
            // it and does not open it.
            assertEquals(OK, api.OpenDevice("127.0.0.1", printer.port()));
            job.run(new JALDAZA_2(api));
            // The link is closed before the check, so the comparison covers only what the job
            // sent.
            api.CloseDevice();
            // Each byte takes three characters ("XX ") except the last, so adding one and dividing
            // by three gives the byte count to wait for. For "1B 40" that is (5 + 1) / 3 = 2, and
            // for an empty string it is (0 + 1) / 3 = 0.
            assertEquals(expectedHex, Hex.of(printer.awaitBytes((expectedHex.length() + 1) / 3)));
        }
    }

    /**
     * This runs after every test, including tracesTheFacadeOnceThereIsRoomToWrite, which is the
     * only test that registers free space and turns tracing on.
     */
    @After
    public void stopTracing() {
        // The trace log is process-wide: with no free space reported it writes nowhere again.
        ShadowStatFs.reset();
        LogManager.init(RuntimeEnvironment.getApplication(), "trace.log");
    }

    /**
     * The commands arrive in call order, back to back with no separators. Both print modes and
     * both cut types are sent once each.
     */
    @Test
    public void systemCommands() throws Exception {
        assertSent("1B 40 1D 61 00 1B 4C 1B 53 1B 63 30 01 1D 50 CB B4 0A 0A 1D 56 42 1E 1D 56 01", sdk -> {
            assertEquals(OK, sdk.systemReset());
            assertEquals(OK, sdk.systemSelectPrintMode(JALDAZA_2.PRINT_MODE_PAGE));
            assertEquals(OK, sdk.systemSelectPrintMode(JALDAZA_2.PRINT_MODE_STANDARD));
            assertEquals(OK, sdk.systemSelectPaperType(JALDAZA_2.PaperTypeMarked));
            assertEquals(OK, sdk.systemSetMotionUnit(203, 180));
            assertEquals(OK, sdk.systemFeedLine(2));
            assertEquals(OK, sdk.systemCutPaper(JALDAZA_2.CutPartAfterFeed, 30));
            assertEquals(OK, sdk.systemCutPaper(JALDAZA_2.CutPartImmdediately, 0));
        });
    }

    /**
     * The status type may only be 1, 2, 3 or 4.
     */
    @Test
    public void queriesStatusOfEachType() throws Exception {
        assertSent("10 04 01 1B 76 10 04 04 1D 61 00 10 04 02 10 04 02 1D 61 00", sdk -> {
            // The types are queried out of numeric order, 1, 3, 4, 2. Each one must fill the
            // one-byte buffer with 0x12.
            for (int type : new int[] {1, 3, 4, 2}) {
                byte[] status = new byte[1];
                assertEquals(OK, sdk.systemQueryStatus(status, 1, type));
                assertEquals(0x12, status[0]);
            }
            // Type 5 is outside the accepted set and returns ERR_PARAM.
            assertEquals(JALDAZA_2.ERR_PARAM, sdk.systemQueryStatus(new byte[1], 1, 5));
        });
    }

    /**
     * The expected stream is exactly the file's bytes, so a download adds nothing of its own
     * around the content. A path that does not exist returns ERR_PARAM and adds nothing to the
     * stream.
     */
    @Test
    public void downloadsAFile() throws Exception {
        File file = File.createTempFile("logo", ".bin");
        file.deleteOnExit();
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            // The bytes cycle through 0..250, so a dropped or shifted byte changes the comparison.
            content[i] = (byte) (i % 251);
        }
        Files.write(file.toPath(), content);
        assertSent(Hex.of(content), sdk -> {
            assertEquals(OK, sdk.systemDownloadFile(file.getPath(), 0));
            assertEquals(JALDAZA_2.ERR_PARAM, sdk.systemDownloadFile(file.getPath() + ".missing", 0));
        });
    }

    @Test
    public void pulsesTheCashDrawer() throws Exception {
        // Both pulse times of 100 arrive as the byte 0x64, so they are sent as given, with no
        // scaling.
        assertSent("1B 70 00 64 64", sdk -> assertEquals(OK, sdk.cashdrawerOpen(0, 100, 100)));
    }

    @Test
    public void setsUpText() throws Exception {
        // The expected bytes are the twelve setters' commands in call order.
        assertSent("1B 52 0C 1B 74 10 1B 32 1B 33 1E 1C 53 02 03 1B 20 05 1B 61 01 1B 43 01 1D 21 12 1B 56 01 "
                + "1B 7B 01 1B 4D 03 1D 42 01 1D 62 00 1B 45 01 1B 7B 00 1C 2D 02 1B 72 01", sdk -> {
            assertEquals(OK, sdk.textSelectCharSetAndCodePage(JALDAZA_2.CharacterSetLatin_America, 16));
            assertEquals(OK, sdk.textSetLineHeight(0));
            assertEquals(OK, sdk.textSetLineHeight(30));
            assertEquals(OK, sdk.textSetCharacterSpace(0, 2, 3));
            assertEquals(OK, sdk.textSetCharacterSpace(1, 0, 5));
            assertEquals(OK, sdk.textStandardModeAlignment(JALDAZA_2.TextAlignmentCenter));
            assertEquals(OK, sdk.textSetColorPrint(1));
            assertEquals(OK, sdk.textSelectFontMagnifyTimes(2, 3));
            assertEquals(OK, sdk.textStandardModeRotate(JALDAZA_2.RotatePrintR90));
            assertEquals(OK, sdk.textStandardModeUpsideDown(1));
            // The style flags are combined with bitwise OR, so one call carries bold, two-dot
            // underline and reverse together.
            assertEquals(OK, sdk.textSelectFont(JALDAZA_2.FontTypeChinese, JALDAZA_2.FontStyleBold
                    | JALDAZA_2.FontStyleUnderlineTwoDotThick | JALDAZA_2.FontStyleReverse));
            assertEquals(OK, sdk.textEnterOrQuitColorPrint(1));
        });
    }

    @Test
    public void printsText() throws Exception {
        // The bytes are sent verbatim: "Hi\n" in US-ASCII is 48 69 0A, and the length 3 covers all
        // of them.
        assertSent("48 69 0A", sdk -> assertEquals(OK, sdk.textPrint("Hi\n".getBytes(StandardCharsets.US_ASCII), 3)));
    }

    @Test
    public void definesUsesAndCancelsUserCharacters() throws Exception {
        // 12 x 24 dots with the first column black: 3 bytes a column, column by column.
        Bitmap character = Bitmap.createBitmap(12, 24, Bitmap.Config.ARGB_8888);
        character.eraseColor(Color.WHITE);
        for (int y = 0; y < 24; y++) {
            character.setPixel(0, y, Color.BLACK);
        }
        // The character starts with 0C, which is the width 12. Then come 12 columns of 3 bytes, 36
        // in all: the first column's three bytes are FF because all 24 of its dots are black, and
        // the other 11 columns give 33 zero bytes.
        String oneCharacter = "0C FF FF FF " + Hex.repeat("00", 33);
        // Two bitmaps are defined starting at code 0x41, so codes 0x41 and 0x42 are covered and
        // the character data appears twice. The cancel call names only 0x41.
        assertSent("1B 25 01 1B 26 03 41 42 " + oneCharacter + " " + oneCharacter + " 1B 3F 41", sdk -> {
            assertEquals(OK, sdk.textUserDefinedCharacterEnable(1));
            assertEquals(OK, sdk.textUserDefinedCharacterDefine(0x41, 12, 24, 2, new Bitmap[] {character, character}));
            assertEquals(OK, sdk.textUserDefinedCharacterCancel(0x41));
        });
    }

    @Test
    public void printsImagesInStandardModeThroughRamAndThroughFlash() throws Exception {
        // ESC * in 8-dot bands from horizontal position 1, then RAM slot 2, then Flash image 1.
        assertSent("1B 33 08 1B 24 01 00 1B 2A 00 20 00 " + TestImages.COLUMNS + " 0A 1B 32 "
                + "1D 23 02 1D 2A 04 01 " + TestImages.COLUMNS + " 1D 23 02 1D 2F 00 "
                + "1C 71 01 04 00 01 00 " + TestImages.COLUMNS + " 1C 70 01 00", sdk -> {
            // The same COLUMNS bytes appear in all three paths. The image is therefore encoded the
            // same whether it is printed directly, stored in RAM slot 2 or stored as Flash image
            // 1.
            assertEquals(OK, sdk.imageStandardModePrint(TestImages.halfBlack(), JALDAZA_2.TextAlignmentCenter, 0, 0));
            assertEquals(OK, sdk.imageDownloadToPrinterRAM(2, TestImages.halfBlack(), 640));
            assertEquals(OK, sdk.imageRAMPrint(2, 0));
            assertEquals(OK, sdk.imageDownloadToPrinterFlash(1, new Bitmap[] {TestImages.halfBlack()}, 640));
            assertEquals(OK, sdk.imageFlashPrint(1, 0));
        });
    }

    @Test
    public void createsARasterBitmapFromText() throws Exception {
        // The empty expected string means that building bitmaps, and the rejected raster print,
        // send nothing at all.
        assertSent("", sdk -> {
            // With arguments 12 and 1 the bitmap is 576 dots wide. With 0 as the last argument the
            // call returns null, and printing the raster with 10 as the second argument is
            // rejected.
            Bitmap raster = sdk.imageCreateRasterBitmap("Total 9.99", 12, 1);
            assertEquals(576, raster.getWidth());
            assertTrue(raster.getHeight() > 0);
            assertNull(sdk.imageCreateRasterBitmap("Total 9.99", 12, 0));
            assertEquals(JALDAZA_2.ERR_PARAM, sdk.imageStandardModeRasterPrint(raster, 10));
        });
    }

    @Test
    public void printsBarcodes() throws Exception {
        // The data strings appear as ASCII in the stream. For example, "ABC" is 41 42 43 and
        // "01234567890" is 30 through 39 followed by 30.
        assertSent("1D 77 03 1D 68 50 1D 66 00 1D 48 02 1D 6B 41 0B 30 31 32 33 34 35 36 37 38 39 30 "
                + "1B 24 00 00 1D 6F 00 05 00 02 1D 6B 4C 03 41 42 43 "
                + "1D 71 02 1D 70 02 03 05 04 02 03 1D 6B 4B 02 50 44 "
                + "1D 6B 4D 02 4D 58 "
                + "1D 73 01 02 10 02 03 04 01 00 1D 6B 4E 02 47 53", sdk -> {
            assertEquals(OK, sdk.barcodePrint1Dimension("01234567890", 11, JALDAZA_2.BarcodeUPC_A, 3, 80, 0, 2));
            assertEquals(OK, sdk.barcodePrintQR("ABC", 3, 0, 5, 2, 0));
            assertEquals(OK, sdk.barcodePrintPDF417("PD", 2, 2, 3, 5, 4, 2, 3, 2));
            assertEquals(OK, sdk.barcodePrintMaxicode("MX", 2));
            assertEquals(OK, sdk.barcodePrintGS1DataBar("GS", 2, 1, 2, 16, 4, 3, 2, 1, 0));
        });
    }

    @Test
    public void laysOutStandardAndPageModes() throws Exception {
        // Two-byte values go out low byte first: 500 = 0x01F4 appears as F4 01, 300 as 2C 01, 512
        // as 00 02 and 800 as 20 03.
        assertSent("1D 4C 0A 00 1D 57 F4 01 1B 24 2C 01 1B 57 00 00 00 00 00 02 20 03 1B 54 01 "
                + "1B 24 0A 00 1D 24 14 00 1B 0C 18", sdk -> {
            assertEquals(OK, sdk.standardModeSetPrintAreaWidth(10, 500));
            assertEquals(OK, sdk.standardModeSetStartingPosition(300));
            assertEquals(OK, sdk.pageModeSetPrintArea(0, 0, 512, 800, 1));
            assertEquals(OK, sdk.pageModeSetStartingPosition(10, 20));
            assertEquals(OK, sdk.pageModePrint());
            assertEquals(OK, sdk.pageModeClearBuffer());
        });
    }

    /**
     * Tracing starts only when LogTrace finds room. External storage is reported as removed and
     * the data directory is given free blocks, so the log is written under the app's files
     * directory.
     */
    @Test
    public void tracesTheFacadeOnceThereIsRoomToWrite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        assertEquals(OK, new JALDAZA_2().LogTrace(context, JALDAZA_2.RECORD_LOG, "trace.log"));
        assertSent("1B 40 1D 61 00", sdk -> assertEquals(OK, sdk.systemReset()));
        String trace = new String(Files.readAllBytes(new File(context.getFilesDir(), "trace.log").toPath()), StandardCharsets.UTF_8);
        // Each facade call is logged on entry, and on exit with its result. Here error_code=1000
        // is the POS_SUCCESS value defined in POSInterfaceAPI.
        assertTrue(trace, trace.contains("systemReset --enter"));
        assertTrue(trace, trace.contains("systemReset --out,error_code=1000"));
        // The communication record's file is made by its first entry.
        RecordData.init(context, "record.log");
        // Each entry is written with a trailing newline, as the file content below shows.
        assertTrue(RecordData.write("1B 40"));
        assertEquals("1B 40\n", new String(Files.readAllBytes(new File(context.getFilesDir(), "record.log").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Every call here breaks one range check. For example, systemFeedLine rejects both 0 and 256
     * though it accepts 2 in systemCommands, and UPC-A rejects 10 digits though it accepts 11 in
     * printsBarcodes. USB is used so that the final check can read back exactly zero bytes written
     * to the out endpoint.
     */
    @Test
    public void rejectsParametersOutOfRangeBeforeSendingAnything() throws Exception {
        UsbDevice printer = TestUsbDevices.printer(1008, 0x0202);
        TestUsbDevices.attach(printer, true);
        POSUSBAPI usb = new POSUSBAPI(RuntimeEnvironment.getApplication());
        assertEquals(OK, usb.OpenDevice());
        JALDAZA_2 sdk = new JALDAZA_2(usb);
        int param = JALDAZA_2.ERR_PARAM;
        assertEquals(param, sdk.systemFeedLine(0));
        assertEquals(param, sdk.systemFeedLine(256));
        assertEquals(param, sdk.systemCutPaper(2, 0));
        assertEquals(param, sdk.systemSetMotionUnit(256, 0));
        assertEquals(param, sdk.cashdrawerOpen(2, 0, 0));
        assertEquals(param, sdk.cashdrawerOpen(0, 256, 0));
        assertEquals(param, sdk.textSelectFontMagnifyTimes(7, 1));
        assertEquals(param, sdk.textStandardModeRotate(4));
        assertEquals(param, sdk.textSetCharacterSpace(2, 0, 0));
        assertEquals(param, sdk.textUserDefinedCharacterDefine(0x41, 12, 32, 1, new Bitmap[] {TestImages.halfBlack()}));
        assertEquals(param, sdk.textUserDefinedCharacterDefine(0x7F, 12, 24, 2, new Bitmap[] {TestImages.halfBlack(), TestImages.halfBlack()}));
        assertEquals(param, sdk.imageStandardModePrint(TestImages.halfBlack(), 0, 0, 10));
        assertEquals(param, sdk.imageDownloadToPrinterRAM(8, TestImages.halfBlack(), 640));
        assertEquals(param, sdk.barcodePrint1Dimension("0123456789", 10, JALDAZA_2.BarcodeUPC_A, 3, 80, 0, 2));
        assertEquals(param, sdk.barcodePrint1Dimension("0123456789A", 11, JALDAZA_2.BarcodeITF, 3, 80, 0, 2));
        assertEquals(param, sdk.barcodePrint1Dimension("A", 1, JALDAZA_2.BarcodeCODE128, 3, 80, 0, 2));
        assertEquals(param, sdk.barcodePrintQR("ABC", 3, 0, 11, 2, 0));
        assertEquals(param, sdk.barcodePrintQR("", 1, 0, 5, 2, 0));
        assertEquals(param, sdk.barcodePrintQR("ABC", 4, 0, 5, 2, 0));
        assertEquals(param, sdk.pageModeSetPrintArea(0, 0, 512, 800, 4));
        assertEquals(0, RecordingUsbDeviceConnection.writtenTo(TestUsbDevices.out(printer)).length);
    }

    /**
     * The one-byte transfer cap is set after OpenDevice, so opening the device is not affected.
     */
    @Test
    public void reportsAShortWrite() throws Exception {
        TestUsbDevices.attach(TestUsbDevices.printer(1008, 0x0202), true);
        POSUSBAPI usb = new POSUSBAPI(RuntimeEnvironment.getApplication());
        assertEquals(OK, usb.OpenDevice());
        JALDAZA_2 sdk = new JALDAZA_2(usb);
        // With every transfer capped at one byte, no multi-byte command goes out whole. Most calls
        // map that failure to their own error code, while textPrint reports ERR_PROCESSING.
        RecordingUsbDeviceConnection.maxTransfer = 1;
        assertEquals(POSCommand.ERR_SYSTEM_CUT_PAPER, sdk.systemCutPaper(0, 0));
        assertEquals(JALDAZA_2.ERR_PROCESSING, sdk.textPrint(new byte[] {0x41, 0x42}, 2));
        assertEquals(POSCommand.ERR_TEXT_SELECT_MAGNIFY_TIMES, sdk.textSelectFontMagnifyTimes(1, 1));
        assertEquals(POSCommand.ERR_TEXT_STANDARD_MODE_ROTATE, sdk.textStandardModeRotate(0));
        assertEquals(POSCommand.ERR_IMAGE_DOWNLOAD_RAM, sdk.imageDownloadToPrinterRAM(0, TestImages.halfBlack(), 640));
    }
}
