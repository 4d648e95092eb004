/*
 * A URL-backed response that keeps only a byte range of the fetched stream, from start through end
 * inclusive. The constructor hands every other argument to URLResponse and stores the two indices.
 * The getters read them inside transactions after fetch(). validate adds range and URL checks.
 * getByteOutputStream overrides the stream copy so it skips to start and stops after end.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

public class IndexedURLResponse extends URLResponse {

    /**
     * Zero-based byte offsets; end is inclusive.
     */
    private long start;
    private long end;
    /**
     * Buffer size for each read while copying.
     */
    private static final int BYTE_OUTPUT_STREAM_BLOCK_SIZE_BYTES = 4096;

    protected IndexedURLResponse(ooObj scope, User owner, Epoch epoch,
            ExternalDevice device,
            Map<String, Object> deviceParameters,
            String units,
            String dimensionLabels,
            double[] srate,
            String srateUnits,
            String dataUti,
            long[] shape,
            long start,
            long end) {
        super(scope, owner, epoch, device, deviceParameters, units, dimensionLabels, srate, srateUnits, dataUti, shape);
        // setStart and setEnd only mark the object modified and assign; unlike the getters they
        // are not transaction-wrapped.
        this.setStart(start);
        this.setEnd(end);
    }

    protected void setStart(long value) {
        this.markModified();
        this.start = value;
    }

    protected void setEnd(long value) {
        this.markModified();
        this.end = value;
    }

    public long getStart() {
        return this.transactionWrapped(new Callable<Long>() {
            public Long call() {
                fetch();
                return start;
            }
        });
    }

    public long getEnd() {
        return this.transactionWrapped(new Callable<Long>() {
            public Long call() {
                fetch();
                return end;
            }
        });
    }

    @Override
    public ValidationResult validate() {

        return this.transactionWrapped(new Callable<ValidationResult>() {
            public ValidationResult call() throws Exception {
                ValidationResult m = IndexedURLResponse.super.validate(true);

                if (getStart() < 0) {
                    m.put("start", getStart(), "Start index must be >= 0");
                }
                if (getEnd() <= 0) {
                    m.put("end", getEnd(), "End index must be >= 0.");
                }
                // Equal indices are reported against end.
                if (getStart() == getEnd()) {
                    m.put("end", getEnd(), "End index must be greater than start index: " + getStart());
                }
                // The URL is parsed only when start does not exceed end, so a reversed range
                // yields the start error without a URL check.
                if (getStart() > getEnd()) {
                    m.put("start", getStart(), "Start index is larger than end index: " + getEnd());
                } else {
                    try {
                        new URL(getURLString());
                    } catch (MalformedURLException e) {
                        m.put("url", getURLString(), "The url is malformed: " + e.getMessage());
                    }
                }

                return m;
            }
        });
    }

    @Override
    ByteArrayOutputStream getByteOutputStream(InputStream is) {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        try {
            // Skips the bytes before start; skipNBytes throws EOFException if the stream is
            // shorter, which the catch below turns into a SolvelorException.
            is.skipNBytes(getStart());
            byte[] byteChunk = new byte[BYTE_OUTPUT_STREAM_BLOCK_SIZE_BYTES];
            // Inclusive length: start 10 and end 19 give 10 bytes.
            long totalLength = getEnd() - getStart() + 1;
            long currentLength = 0;
            int n;
            while ((n = is.read(byteChunk)) > 0) {
                currentLength += n;
                // When a chunk crosses the limit only its leading part is kept: with 10 bytes
                // wanted and a first read of 4096, difference is 4086, so 10 bytes are written and
                // the method returns.
                if (currentLength > totalLength) {
                    int difference = (int)(currentLength - totalLength);
                    bais.write(byteChunk, 0, n-difference);
                    return bais;
                }
                bais.write(byteChunk, 0, n);
            }
        } catch (IOException e) {
            throw new SolvelorException("Failed while reading bytes from file", e);
        } finally {
            // The stream is closed on every path, including the early return; a failed close is
            // also rethrown as SolvelorException.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new SolvelorException("Error closing input stream to file", e);
                }
            }
        }
        return bais;
    }
}
