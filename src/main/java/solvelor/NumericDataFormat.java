/*
 * Maps each numeric sample format to a short code and back. fromShort scans values() in order and
 * returns null for a code no constant carries, such as 4.
 */
package solvelor;

public enum NumericDataFormat {
    IntegerDataType((short) 1),
    UnsignedIntegerDataType((short) 2),
    FloatingPointDataType((short) 3);

    private final short objyValue;

    NumericDataFormat(short objyValue) {
        this.objyValue = objyValue;
    }

    public short objyValue() {
        return objyValue;
    }

    public static NumericDataFormat fromShort(short value) {
        for (NumericDataFormat f : values()) {
            if (f.objyValue == value) {
                return f;
            }
        }
        return null;
    }
}
