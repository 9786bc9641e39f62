package testsupport;

/** Bytes written as upper-case hex pairs separated by spaces, "1B 40". */
public final class Hex {
    private Hex() {
    }

    public static String of(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // A space goes before every pair but the first, so no bytes give an empty string.
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /** "FF" repeated count times, as hex pairs. */
    public static String repeat(String pair, int count) {
        // A count of 0 gives an empty string.
        return String.join(" ", java.util.Collections.nCopies(count, pair));
    }
}
