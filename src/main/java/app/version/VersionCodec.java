/*
 * Packs two 16-bit numbers into one int, with the first in the high half. For example, pack(2, 5)
 * is 0x00020005, which reads back as major 2, minor 5 and "2.5".
 */
package app.version;

public abstract class VersionCodec {

    public static int pack(int main, int sub) {
        return (sub & 0xFFFF) | ((main & 0xFFFF) << 16);
    }

    public static int getMinor(int v) {
        return v & 0xFFFF;
    }

    public static int getMajor(int v) {
        // The mask after >> drops copied sign bits, so pack(0xFFFF, 0) still yields major 65535.
        return (v >> 16) & 0xFFFF;
    }

    public static String toVersionString(int v) {
        return getMajor(v) + "." + getMinor(v);
    }
}
