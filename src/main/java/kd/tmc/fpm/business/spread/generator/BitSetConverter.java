package kd.tmc.fpm.business.spread.generator;

import java.util.BitSet;
import java.util.function.Function;

/**
 * Reads a value out of a bit set, and packs small numbers into bit ranges of it.
 *
 * @param <T> the type of the value read
 */
public class BitSetConverter<T> {

    private final BitSet bitSet;

    public BitSetConverter(BitSet bitSet) {
        this.bitSet = bitSet;
    }

    /**
     * The reader decides how the bits become a value. This class does not interpret them.
     */
    public T getValue(Function<BitSet, T> reader) {
        return reader.apply(bitSet);
    }

    /**
     * @param bits   the bits of one range, lowest first
     * @param length the width of the range
     * @return the number the range holds, bit i counting 2^i
     */
    public static Integer getMarkIndex(BitSet bits, int length) {
        int index = 0;
        // Reads bits 0 to length - 1 of the given set. For example, bits 0 and 2 with length 3
        // give 1 + 4 = 5.
        for (int i = 0; i < length; i++) {
            if (bits.get(i)) {
                index |= 1 << i;
            }
        }
        return index;
    }

    /**
     * Writes a number into the range of bit indexes given, lowest bit first.
     */
    public static void setMarkIndex(BitSet bitSet, Integer[] range, int index) {
        // Every bit in the range is written, zeros included, so an old value is fully overwritten.
        // For example, 5 into {7, 8, 9} sets 7 and 9 and clears 8. Higher bits of the number are
        // dropped.
        for (int i = 0; i < range.length; i++) {
            bitSet.set(range[i], (index >> i & 1) == 1);
        }
    }
}
