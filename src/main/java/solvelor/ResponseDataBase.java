/*
 * Stores a numeric array as raw bytes plus the metadata needed to decode it: a format code, a
 * byte-order code, bytes per sample and the shape. One constructor copies all of these from a
 * NumericData, the other records only the shape. getData rebuilds a NumericData from the bytes,
 * the decoded type and the shape inside one transaction, and the typed accessors each convert a
 * fresh result. validate checks the bytes, codes and shape, and its flag lets a subclass ask for
 * the numeric checks even on URL responses.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.Map;
import java.util.concurrent.Callable;

class ResponseDataBase extends IOBase implements IResponseDataBase {

    protected static final String PIXEL_UNITS = "pixel";

    // Attributes
    private byte[] data;
    private short dataType;
    private short byteOrder;
    private short sampleBytes;
    private long[] shape;
    
    protected ResponseDataBase( ooObj scope, User owner, ExternalDevice device, Map<String, Object> deviceParameters, String units, NumericData data ) {
        super(scope, owner, device, deviceParameters, units);

        // The format and byte order are stored as short codes from objyValue and decoded back with
        // fromShort in getNumericDataType.
        setDataType(data.getDataFormat().objyValue());
        setByteOrder(data.getNumericByteOrder().objyValue());
        setSampleBytes(data.getSampleBytes());
        setDataBytes(data.getDataBytes());
        setShape(data.getShape());
    }

    protected ResponseDataBase( ooObj scope, User owner, ExternalDevice device, Map<String, Object> deviceParameters, String units, long[] shape) {
        super(scope, owner, device, deviceParameters, units);
        // The short fields keep their default of zero, which validate flags for data type and byte
        // order whenever the numeric checks run.
        this.setShape(shape);
    }

    public NumericDataType getNumericDataType() {
        // Each of the three getters opens its own wrapped transaction before the codes are decoded
        // into a NumericDataType.
        return new NumericDataType(NumericDataFormat.fromShort(getDataType()), getSampleBytes(), NumericByteOrder.fromShort(getByteOrder()));
    }

    public byte[] getDataBytes() {
        return transactionWrapped(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                fetch();
                return data;
            }
        });
    }

    private void setDataBytes(byte[] value) {
        this.markModified();
        this.data = value;
    }

    short getDataType() {
        return transactionWrapped(new Callable<Short>() {
            @Override
            public Short call() throws Exception {
                fetch();
                return dataType;
            }
        });
    }

    protected void setDataType(short value) {
        this.markModified();
        this.dataType = value;
    }

    short getByteOrder() {
        return transactionWrapped(new Callable<Short>() {
            @Override
            public Short call() throws Exception {
                fetch();
                return byteOrder;
            }
        });
    }

    protected void setByteOrder(short value) {
        this.markModified();
        this.byteOrder = value;
    }

    protected short getSampleBytes() {
        return transactionWrapped(new Callable<Short>() {
            @Override
            public Short call() throws Exception {
                fetch();
                return sampleBytes;
            }
        });
    }

    protected void setSampleBytes(short value) {
        this.markModified();
        this.sampleBytes = value;
    }

    public long[] getShape() {
        return transactionWrapped(new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                fetch();
                return shape;
            }
        });
    }

    private void setShape(long[] value) {
        this.markModified();
        this.shape = value;
    }

    @Override
    public ValidationResult validate() {
        return this.validate(false);
    }


    /**
     * The numeric checks are skipped only for a URLResponse called with the flag false; every
     * other response runs them.
     */
    protected ValidationResult validate(boolean NumericDataResponse)
    {
        ValidationResult m = super.validate();

        boolean urlResponse = (this instanceof URLResponse);

        if (!urlResponse) {
            if (getDataBytes() == null || getDataBytes().length == 0) {
                m.put("Data bytes", getDataBytes());
            }
        }

        if (NumericDataResponse || !urlResponse)
        {
            // Zero, the unset default, is invalid for the type and byte-order codes, while a
            // sample size of zero is accepted.
            if (getDataType() <= 0) {
                m.put("Data type", getDataType());
            }

            if (getByteOrder() <= 0) {
                m.put("Byte order", getByteOrder());
            }

            if (getSampleBytes() < 0) {
                m.put("Sample bytes", getSampleBytes());
            }
        }

        if (getShape() == null || getShape().length == 0) {
            m.put("Shape of data", getShape());
        }

        return m;
    }

    public NumericData getData() {
        return transactionWrapped(new Callable<NumericData>() {
            @Override
            public NumericData call() throws Exception {
                // The bytes, type and shape are all read in one transaction, so they come from the
                // same fetched state.
                return NumericData.numericDataFromBytes(getDataBytes(), getNumericDataType(), getShape());
            }
        });
    }

    public double[] getDoubleData() {
        return getData().getDoubleData();
    }

    public double[] getFloatingPointData() {
        return getData().getFloatingPointData();
    }

    public float[] getFloatData() {
        return getData().getFloatData();
    }

    public int[] getIntData() {
        return getData().getIntData();
    }

    public int[] getIntegerData() {
        return getData().getIntegerData();
    }

    /**
     * A one-dimensional shape {n} becomes the row shape {1, n}, e.g. {5} gives {1, 5}; other ranks
     * are returned unchanged, and a null shape throws a NullPointerException.
     */
    public long[] getMatlabShape(){
        long[] shape = getShape();
        if(shape.length == 1)
            return new long[]{1, shape[0]};
        return shape;
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        // The decoded NumericData, not the raw bytes, is attached under "response_data".
        s.addAttribute(getData(), "response_data");
        return s;
    }
}
