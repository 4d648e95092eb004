/*
 * A Resource whose content is read from a URL string held in the persistent url field.
 * insertURLResource places the resource in a resource database derived from the target's database,
 * creating that database if it is absent, then sets the UTI and name, attaches the resource to the
 * target and stores the URL. Reads parse the stored string into a URL on each call and open a
 * stream on it.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * A {@link Resource} that describes the data at a remote URL.
 */
public class URLResource extends Resource {

	private String url;

	private URLResource(ooObj scope, User owner) {
		super(scope, owner);
	}

	/**
	 * Directly creates an instance of URLResource
	 * @param target The object which will contain this resource
	 * @param owner The owner of the resource
	 * @param uti The UTI of the resource
	 * @param url A URL string for the resource
	 * @param name User readable resource name.
	 */
	protected static URLResource insertURLResource(EntityBase target, User owner, String uti, String url, String name) {

		// The resource database name is the target's database name followed by
		// RSRC_DB_NAME_SUFFIX.
		final String resourceDBName = target.getContainer().getDB().getName() + RSRC_DB_NAME_SUFFIX;
		if (!target.getSession().getFD().hasDB(resourceDBName))
			target.getContext().dbUtils().newDB(resourceDBName);


		// The new resource is placed in that database's default container.
		final URLResource r = new URLResource(target.getSession().getFD().lookupDB(resourceDBName).getDefaultContainer(), owner);
		r.setUti(uti);
		// With no name and a target of class solvelor.Epoch, Class.toString() gives "class
		// solvelor.Epoch"; dropping its first 15 characters leaves "Epoch", so the name is
		// "Epoch." followed by the resource's uuid.
		if (name == null)
			r.setName(target.getClass().toString().substring(15) + "." + r.getUuid());
		else
			r.setName(name);
		target.addResource(r);
		r.setURLString(url);
		return r;
	}

	public URL getURL() {
		return transactionWrapped(new Callable<URL>() {

			@Override
			public URL call() throws Exception {
				fetch();
				// The stored string is parsed again on every call.
				return new URL(url);
			}
		});
	}

	public void setURL(final URL value) {
		transactionWrapped(new Runnable() {

			@Override
			public void run() {
				markModified();
				// Stored as the URL's external form, which is what getURLString hands back.
				url = value.toExternalForm();
			}
		});
	}

	public String getURLString()
	{
		return getURL().toExternalForm();
	}

	public void setURLString(final String url)
	{
		try {
			setURL(new URL(url));
		}
		catch (final MalformedURLException e) {
			throw new SolvelorException("Invalid URL '" + url + "': " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return super.toString() + "Url: " + getURL() + "\n";
	}

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() {

			@Override
			public ValidationResult call() throws Exception {
				final ValidationResult m = URLResource.super.validate();

				fetch();
				// A missing url is reported under "url" with a null value, and an unparseable one
				// is reported with the parser's message.
				if (url == null)
					m.put("url", null);
				else {
					try {
						new URL(url);
					}
					catch (final MalformedURLException e) {
						m.put("url", url, "The url is malformed: " + e.getMessage());
					}
				}
				return m;
			}
		});
	}

	@Override
    public byte[] getData() {
		try {
			// Reads the whole remote content into memory.
			return getByteOutputStream(getURL().openStream()).toByteArray();
		} catch (final IOException e) {
			throw new SolvelorException("Unable to open file at URL: '" + getURLString() + "'", e);
		}
	}

	@Override
	protected InputStream getDataStream() {
		try {
			// The returned stream is open, and closing it is left to the caller.
			return getURL().openStream();
		} catch (final IOException e) {
			throw new SolvelorException("Unable to open file at URL '" + getURL().toExternalForm() + "'");
		}
	}
}
