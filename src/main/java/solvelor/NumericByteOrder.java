/*
 * Pairs each supported byte order with a short code: fromShort maps a code back to its constant,
 * and order() gives the java.nio order used to decode sample bytes.
 */
package solvelor;

import java.nio.ByteOrder;

public enum NumericByteOrder {
    ByteOrderBigEndian((short) 1, ByteOrder.BIG_ENDIAN),
    ByteOrderLittleEndian((short) 2, ByteOrder.LITTLE_ENDIAN);

    private final short objyValue;
    private final ByteOrder order;

    NumericByteOrder(short objyValue, ByteOrder order) {
        this.objyValue = objyValue;
        this.order = order;
    }

    public short objyValue() {
        return objyValue;
    }

    ByteOrder order() {
        return order;
    }

    public static NumericByteOrder fromShort(short value) {
        for (NumericByteOrder o : values()) {
            if (o.objyValue == value) {
                return o;
            }
        }
        // An unknown code, e.g. 3, yields null rather than an exception.
        return null;
    }
}
