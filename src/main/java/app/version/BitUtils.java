/*
 * Integer helpers. floorLog2 counts right shifts until the value reaches zero, so 8 and 9 both
 * give 3, 1 gives 0 and 0 gives -1.
 */
package app.version;

public abstract class BitUtils {

    public static int floorLog2(int value) {
        int v = value;
        int i = 0;
        while (v != 0) {
            v >>= 1;
            i++;
        }
        return i - 1;
    }

    public static int paddingToMultiple(int index, int alignment) {
        // Index 10 with alignment 4 gives 2. Index 8 gives 4, which is then mapped to 0.
        int padding = alignment - (index % alignment);
        return padding == alignment ? 0 : padding;
    }
}
