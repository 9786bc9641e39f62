package testsupport;

import android.graphics.Bitmap;
import android.graphics.Color;

/** The image the printing tests send, and what the printer receives for it. */
public final class TestImages {
    /** 8-dot columns of halfBlack(), padded to 32 columns. */
    public static final String COLUMNS = Hex.repeat("FF", 8) + " " + Hex.repeat("00", 24);

    private TestImages() {
    }

    /** 16 x 8 dots: the left half black, the right half white. */
    public static Bitmap halfBlack() {
        // 16 wide, so the 8 black columns give 8 bytes FF and the 8 white plus 16 padding give 24
        // bytes 00 in COLUMNS.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
