/*
 * A Response whose data is fetched from a URL kept in the persistent url field. Two
 * insertURLResponse overloads build the response, the second an IndexedURLResponse that also takes
 * start and end indices, in the epoch group's response container. Both convert dimension labels
 * and sampling-rate units with IOBase.convertUnits, then store the URL and the numeric type's
 * format, sample byte size and byte order. The accessors parse the stored string into a URL on
 * each call, and the data methods open a stream on it.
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

public class URLResponse extends Response {
	private String url;

    protected URLResponse(ooObj scope, User owner, Epoch epoch, ExternalDevice device, Map<String, Object> deviceParameters, String units, String dimensionLabels, double[] srate, String srateUnits, String dataUti, long[] shape) {
        // The superclass takes shape right after deviceParameters, so the argument order differs
        // from this constructor's.
        super(scope, owner, epoch, device, deviceParameters, shape, units, dimensionLabels, srate, srateUnits, dataUti);
    }

    protected static URLResponse insertURLResponse(User owner, Epoch epoch, ExternalDevice device,
                                    Map<String, Object> deviceParameters, String units, String[] dimensionLabels,
                                    double[] samplingRate, String [] samplingRateUnits,
                                    String dataUti, long [] shape, String url,
                                    NumericDataType type ) {

    	final URLResponse r = new URLResponse(epoch.getEpochGroup().getResponseContainer(), owner, epoch, device, deviceParameters,
                units, IOBase.convertUnits(dimensionLabels), samplingRate,
                IOBase.convertUnits(samplingRateUnits), dataUti, shape);

        // setURL parses the string first and throws SolvelorException on a malformed value before
        // the data-type fields are set.
        r.setURL(url);
        // Format, sample size and byte order all come from the given NumericDataType, in their
        // stored forms.
        r.setDataType(type.getFormat().objyValue());
        r.setSampleBytes(type.getSampleBytes());
        r.setByteOrder(type.getNumericByteOrder().objyValue());

        return r;
    }

    protected static IndexedURLResponse insertURLResponse(User owner, Epoch epoch, ExternalDevice device,
            Map<String, Object> deviceParameters, String units, String[] dimensionLabels,
            double[] samplingRate, String [] samplingRateUnits,
            String dataUti, long [] shape, String url,
            NumericDataType type, long startIndex, long endIndex) {

    	// Same steps as the plain overload, except that startIndex and endIndex go to the
    	// IndexedURLResponse constructor.
    	final IndexedURLResponse r = new IndexedURLResponse(epoch.getEpochGroup().getResponseContainer(), owner, epoch, device, deviceParameters,
    			units, IOBase.convertUnits(dimensionLabels), samplingRate,
    			IOBase.convertUnits(samplingRateUnits), dataUti, shape, startIndex, endIndex);

    	r.setURL(url);
    	r.setDataType(type.getFormat().objyValue());
    	r.setSampleBytes(type.getSampleBytes());
    	r.setByteOrder(type.getNumericByteOrder().objyValue());

    	return r;
    }

	protected ByteArrayOutputStream getDataBytesStream() {
		try {
			// Returns a buffer holding the whole remote content, which callers can read with no
			// further network access.
			return getByteOutputStream(getURL().openStream());
		} catch (IOException e) {
			throw new SolvelorException("Unable to open file at URL: '" + getURLString() + "'", e);
		}
	}

	@Override
	public byte[] getDataBytes() {
		try {
			// Reads the full content into a byte array, whatever the UTI is.
			return getByteOutputStream(getURL().openStream()).toByteArray();
		} catch (final IOException e) {
			throw new SolvelorException("Unable to open file at URL: '" + getURLString() + "'", e);
		}
	}

	/**
	 * getData will only return if the data type is 'numeric'/'com.calratec.solvelor.numeric-data'
	 */
	@Override
	public NumericData getData() {
		// Only data whose UTI is NUMERIC_DATA_UTI is decoded. Any other type must be read as raw
		// bytes.
		if (!getUTI().equals(NUMERIC_DATA_UTI))
			throw new SolvelorException("Data is of type '" + getUTI() + "'. Use getDataBytes() or getByteOutputStream() to access the data for this URLResponse");
		return super.getData();
	}

	public void setURL(final String newURL)
	{
		try {
			// The URL is built only to check the string; the original string is stored as given.
			new URL(newURL);
		}
		catch (final MalformedURLException e) {
			throw new SolvelorException("Malformed URL: " + e.getMessage());
		}

		// The check runs before the write transaction, so malformed input never opens one.
		writeTransactionWrapped(new Runnable() {
			@Override
			public void run() {
				markModified();
				url = newURL;
			}
		});
	}

	public String getURLString() {
		return transactionWrapped(new Callable<String>() {

			@Override
			public String call() {
				fetch();
				// Returns the stored text without parsing it, so it can be null if no URL was set.
				return url;
			}
		});
	}

	public URL getURL() {
		try {
			// Parsed again on each call; a parse failure is rethrown as a SolvelorException
			// carrying only the message.
			return new URL(getURLString());
		}
		catch (final MalformedURLException e) {
			throw new SolvelorException(e.getMessage());
		}
	}

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() {

			@Override
			public ValidationResult call() throws Exception {
				// Adds the url check to the superclass's results.
				final ValidationResult m = URLResponse.super.validate(true);

				// A missing url is reported under "url" with a null value, and an unparseable one
				// with the parser's message.
				if (getURLString() == null)
					m.put("url", null);
				else {
					try {
						new URL(getURLString());
					}
					catch (final MalformedURLException e) {
						m.put("url", getURLString(), "The url is malformed: " + e.getMessage());
					}
				}
				return m;
			}
		});
	}

	@Override
	public String toString() {
		// getURL parses the stored string, so building this text throws when the url cannot be
		// parsed.
		return super.toString() + "Url: " + getURL() + "\n";
	}

	@Override
	protected InputStream getDataStream() {
		try {
			// The returned stream is open, and closing it is left to the caller.
			return getURL().openStream();
		} catch (final IOException e) {
			throw new SolvelorException("Unable to open file at URL '" + getURL() + "'", e);
		}
	}
}
