/*
 * Holds a format, sample size and byte order that are fixed at construction and only read
 * afterwards. Nothing is checked, so null arguments are kept as given.
 */
package solvelor;

/** Format, sample size in bytes and byte order of numeric samples. */
public class NumericDataType {
    private final NumericDataFormat format;
    private final short sampleBytes;
    private final NumericByteOrder byteOrder;

    public NumericDataType(NumericDataFormat format, int sampleBytes, NumericByteOrder byteOrder) {
        this.format = format;
        // The int is cast to short, so 2 stays 2 but 40000 wraps to -25536.
        this.sampleBytes = (short) sampleBytes;
        this.byteOrder = byteOrder;
    }

    public NumericDataFormat getFormat() {
        return format;
    }

    public short getSampleBytes() {
        return sampleBytes;
    }

    public NumericByteOrder getNumericByteOrder() {
        return byteOrder;
    }
}
