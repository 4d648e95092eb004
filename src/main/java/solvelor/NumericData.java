/*
 * Holds samples as one byte array plus a type (format, bytes per sample, byte order) and a shape.
 * The array constructors allocate count times sample-size bytes, set little-endian order and a
 * one-dimensional shape, then fill the bytes through a typed view; numericDataFromBytes wraps
 * bytes as they are given. Every getter decodes the whole array again through a fresh ByteBuffer
 * in the type's order, converting each sample with realValue or integerValue. Because of this,
 * data of any stored type can be read back as any of the numeric array types.
 */
package solvelor;

import java.nio.ByteBuffer;

/** A typed sample array stored as bytes, with its shape. */
public class NumericData {
    private static final NumericByteOrder DEFAULT_ORDER = NumericByteOrder.ByteOrderLittleEndian;

    private final byte[] data;
    private final NumericDataType type;
    private final long[] shape;

    private NumericData(byte[] data, NumericDataType type, long[] shape) {
        this.data = data;
        this.type = type;
        this.shape = shape;
    }

    private NumericData(NumericDataFormat format, int sampleBytes, int count) {
        // Example: five ints give a 20-byte array, an integer type of 4 bytes in little-endian
        // order, and shape {5}.
        this(new byte[count * sampleBytes], new NumericDataType(format, sampleBytes, DEFAULT_ORDER), new long[]{count});
    }

    public NumericData(double[] values) {
        this(NumericDataFormat.FloatingPointDataType, 8, values.length);
        // The view shares the backing array, so put writes the samples straight into data,
        // starting at index 0.
        buffer().asDoubleBuffer().put(values);
    }

    public NumericData(float[] values) {
        this(NumericDataFormat.FloatingPointDataType, 4, values.length);
        buffer().asFloatBuffer().put(values);
    }

    public NumericData(long[] values) {
        this(NumericDataFormat.IntegerDataType, 8, values.length);
        buffer().asLongBuffer().put(values);
    }

    public NumericData(int[] values) {
        this(NumericDataFormat.IntegerDataType, 4, values.length);
        buffer().asIntBuffer().put(values);
    }

    public NumericData(short[] values) {
        this(NumericDataFormat.IntegerDataType, 2, values.length);
        buffer().asShortBuffer().put(values);
    }

    /** Wraps raw sample bytes of the given type; the shape may have several dimensions. */
    public static NumericData numericDataFromBytes(byte[] bytes, NumericDataType type, long[] shape) {
        // The given array becomes the backing store without a copy, and count() takes the sample
        // count from its length rather than from shape.
        return new NumericData(bytes, type, shape);
    }

    private ByteBuffer buffer() {
        // A new buffer per call, read only with absolute indexes, so no position state is shared
        // between getters.
        return ByteBuffer.wrap(data).order(type.getNumericByteOrder().order());
    }

    private int count() {
        // Integer division drops a trailing partial sample, e.g. 10 bytes at 4 per sample give 2.
        return data.length / type.getSampleBytes();
    }

    private double realValue(ByteBuffer b, int i) {
        // Floating samples of 4 bytes are read as float and any other size as double, while
        // integer formats go to integerValue; the two methods call each other but stop because
        // each checks the format first.
        if (type.getFormat() == NumericDataFormat.FloatingPointDataType) {
            return type.getSampleBytes() == 4 ? b.getFloat(i * 4) : b.getDouble(i * 8);
        }
        return integerValue(b, i);
    }

    private long integerValue(ByteBuffer b, int i) {
        if (type.getFormat() == NumericDataFormat.FloatingPointDataType) {
            // Floating samples truncate toward zero, so 1.5 gives 1 and -2.0 gives -2.
            return (long) realValue(b, i);
        }
        int n = type.getSampleBytes();
        long v;
        switch (n) {
            case 1: v = b.get(i); break;
            case 2: v = b.getShort(i * 2); break;
            case 4: v = b.getInt(i * 4); break;
            // Sizes other than 1, 2 and 4 are read as 8-byte longs.
            default: v = b.getLong(i * 8);
        }
        if (type.getFormat() == NumericDataFormat.UnsignedIntegerDataType && n < 8) {
            // Unsigned samples are masked to their width: the 2-byte pattern read as short -1
            // becomes 65535.
            v &= (1L << (8 * n)) - 1;
        }
        return v;
    }

    public double[] getDoubleData() {
        ByteBuffer b = buffer();
        double[] r = new double[count()];
        for (int i = 0; i < r.length; i++) {
            r[i] = realValue(b, i);
        }
        return r;
    }

    public double[] getFloatingPointData() {
        return getDoubleData();
    }

    public float[] getFloatData() {
        ByteBuffer b = buffer();
        float[] r = new float[count()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (float) realValue(b, i);
        }
        return r;
    }

    public long[] getUnsignedIntData() {
        ByteBuffer b = buffer();
        long[] r = new long[count()];
        for (int i = 0; i < r.length; i++) {
            r[i] = integerValue(b, i);
        }
        return r;
    }

    public int[] getIntData() {
        ByteBuffer b = buffer();
        int[] r = new int[count()];
        for (int i = 0; i < r.length; i++) {
            // Narrowing keeps the low 32 bits, so an unsigned 4-byte 4294967295 comes back as -1.
            r[i] = (int) integerValue(b, i);
        }
        return r;
    }

    public int[] getIntegerData() {
        return getIntData();
    }

    public short[] getShortIntData() {
        ByteBuffer b = buffer();
        short[] r = new short[count()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (short) integerValue(b, i);
        }
        return r;
    }

    public byte[] getDataBytes() {
        // Returns the backing array itself, so writes to it change this object's samples.
        return data;
    }

    public long[] getShape() {
        return shape;
    }

    public NumericDataFormat getDataFormat() {
        return type.getFormat();
    }

    public short getSampleBytes() {
        return type.getSampleBytes();
    }

    public NumericByteOrder getNumericByteOrder() {
        return type.getNumericByteOrder();
    }
}
