/*
 * Converts hex text into raw bytes, two digits per byte.
 */
package co.solvania.proximity;

/**
 * Hex string helpers.
 */
final class HexUtils {

    private HexUtils() {
    }

    /**
     * Turns pairs of hex digits into bytes, e.g. "0aff" into {0x0a, 0xff}.
     */
    static byte[] toByteArray(String hex) {
        // Integer division ignores a trailing odd digit; for example, "0af" gives one byte. A
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
