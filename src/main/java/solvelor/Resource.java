package solvelor;

import com.objy.db.app.ooObj;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Binary data tagged with a UTI. Editing goes through a local temporary working file, whose
 * changes reach the database only through sync().
 */
public class Resource extends AnnotatableEntityBase {

    /**
     * Transient, so the path is local to this process and is not stored with the object.
     */
    private transient File workingFile;

    protected static final String RSRC_DB_NAME_SUFFIX = "-rsrc";

    private byte[] data;
    private String uti;
    private String notes;
    private String name;


    /**
     * Insert a data resource into the database
     *
     * @param target
     *         EntityBase which a Resource will be associated with
     * @param owner
     *         Owner of the new Resource
     * @param uti
     *         Uniform type identifier of the data
     * @param data
     *         Binary resource data
     * @param name
     *         Human-readable name, or null to generate one
     */
    static Resource insertResource(EntityBase target,
                                   User owner,
                                   String uti,
                                   byte[] data,
                                   String name) {
        // A null UTI is rejected here because the extension lookup for the working file throws on
        // null.
        if (uti == null)
            throw new IllegalArgumentException("Resource UTI may not be null.");

        // Resources are kept in a companion database named after the target's database. For
        // example, "experiment" becomes "experiment-rsrc". It is created the first time a resource
        // is added.
        String resourceDBName = target.getContainer().getDB().getName() + RSRC_DB_NAME_SUFFIX;

        if (!target.getSession().getFD().hasDB(resourceDBName))
            target.getContext().dbUtils().newDB(resourceDBName);

        Resource r = new Resource(target.getSession().getFD().lookupDB(resourceDBName).getDefaultContainer(), owner);
        r.setUti(uti);
        r.setData(data);

        // substring(15) strips "class solvelor." (6 + 9 characters). For example, "class
        // solvelor.Epoch" yields "Epoch.<uuid>".
        if (name == null)
            r.setName(target.getClass().toString().substring(15) + "." + r.getUuid());
        else
            r.setName(name);

        target.addResource(r);

        return r;
    }

    // Needed for ooObj constructor
    protected Resource() {}

    protected Resource(ooObj scope, User owner) {
        super(scope, owner);
    }

    private synchronized File getWorkingFile() {
        return workingFile;
    }

    private synchronized void setWorkingFile(File workingFile) {
        this.workingFile = workingFile;
    }

    /**
     * The binary data of the resource.
     *
     * @return the resource binary data
     */
    public byte[] getData() {
        return transactionWrapped(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                fetch();
                return data;
            }
        });
    }

    /**
     * Set binary resource data
     *
     * @param newValue
     *         Binary resource data
     */
    private void setData(final byte[] newValue) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                data = newValue;
            }
        });
    }

    @Override
    public ValidationResult validate() {
        ValidationResult m = super.validate();

        // URLResource is exempt from the data check, so it may be valid with no bytes.
        if(!(this instanceof URLResource)){
            if ( getData() == null || getData().length == 0)
            {
                    m.put("Data", getData());
            }
        }
        if ( getUti() == null || getUti().isEmpty())
        {
            m.put("Uti", getUti());
        }

        return m;
    }

    /**
     * Uniform Type Identifier (UTI) specifier for file type of this resource.
     *
     * @return the UTI
     */
    public String getUti() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return uti;
            }
        });
    }

    /**
     * Set the Uniform Type Identifier for the data
     *
     * @param value
     *         Uniform Type Identifier
     */
    protected void setUti(String value) {
        markModified();
        this.uti = value;
    }

    /**
     * Human-readable name for this resource.
     *
     * @return the name
     */
    public String getName() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return name;
            }
        });
    }

    /**
     * Set the name of the resource.
     * <p/>
     * The name <em>cannot be changed</em> once set.
     *
     * @param newName
     *         The resource name
     */
    protected void setName(final String newName) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the same transaction as the write. A second call on a
                // named resource always throws, so insertResource sets the name exactly once.
                if (getName() != null)
                    throw new SolvelorException("Attempted to replace Resource name. Resource name is immutable once set.");

                markModified();
                name = newName;
            }
        });
    }

    /**
     * Optional human-readable notes about this resource
     *
     * @return the text of the notes
     */
    public String getNotes() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return notes;
            }
        });
    }

    /**
     * Set notes about the resource
     *
     * @param newValue
     *         the note text
     */
    public void setNotes(final String newValue) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                notes = newValue;
            }
        });
    }

    /**
     * Produce a name for the working file
     *
     * @return A file name
     */
    private String generateName() {
        File file = getWorkingFile();

        if (file == null) {
            String name = this.getName();

            if (name != null) {
                return name;
            }

            // With no name, this falls back to UTI plus uuid, e.g. "public.tiff.<uuid>".
            return this.getUti() + '.' + this.getUuid();
        } else {
            return file.getName();
        }
    }

    /**
     * Open the resource for editing in it's associated default application.
     *
     * The resource is saved as a temporary file which must be deleted to release
     * resources. See {@link #releaseLocalFile()}.
     *
     * @return the working file
     */
    public synchronized File edit() {
        return this.edit(true);
    }

    /**
     * Opens the resource for editing in it's associated default application
     *
     * @param open
     *         boolean whether or not to open the file in it's associated default application
     * @return the working file
     */
    public synchronized File edit(boolean open) {
        try {
            File f = this.getLocalFile();
            if (open) {
                Desktop.getDesktop().edit(f);
            }
            return f;
        }
        catch (IOException e) {
            throw new SolvelorException("Unable to edit resource file", e);
        }

    }

    /**
     * Write the resource data to the working file and return it
     *
     * Edit changes are <em>not</em> synced with the database. Call {@link #sync()}.
     *
     * @return the working file
     */
    protected File getLocalFile() {
        try {
            if (this.getWorkingFile() == null) {
                // The temp file name is the generated name, then random characters, then the UTI's
                // extension. For example, "com.adobe.pdf" gives a ".pdf" suffix, and an unknown
                // UTI gives no suffix. File.createTempFile throws if the prefix is shorter than
                // three characters.
                File tmpFile = File.createTempFile(generateName(), getExtension() == null ? "" : "." + getExtension());
                setWorkingFile(tmpFile);
            }

            // Every call rewrites the working file from the stored data, which overwrites any
            // edits not yet passed to sync().
            try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(this.getWorkingFile()))) {
                outStream.write(this.getData());
            }
            return this.getWorkingFile();
        }
        catch (IOException e) {
            throw new SolvelorException("Unable to save resource file", e);
        }
    }

    /**
     * Release the local file
     * <p/>
     * Attempts to delete the associated local file. This may fail on some file systems
     * depending on operating system characteristics.
     */
    public synchronized void releaseLocalFile() {
        if(this.getWorkingFile() != null) {
            // The delete result is ignored. The reference is cleared regardless, so the next edit
            // creates a new temp file.
            this.getWorkingFile().delete();
            this.setWorkingFile(null);
        }
    }

    /**
     * Update this resource with the contents of the working file.
     */
    public synchronized void sync() {
        if (this.getWorkingFile() == null)
            throw new SolvelorException("Resource is not being edited.");

        // The data is held in a single byte[], whose size is limited to an int.
        if (this.getWorkingFile().length() > Integer.MAX_VALUE)
            throw new SolvelorException("Unable to store file resources larger than " + Integer.toString(Integer.MAX_VALUE) + " bytes.");

        try (InputStream inStream = new BufferedInputStream(new FileInputStream(this.getWorkingFile()))) {
            byte[] bytes = new byte[(int) this.getWorkingFile().length()];
            // The whole file must come back from this one read. A short read is treated as a
            // failure, not retried.
            int nBytes = inStream.read(bytes);
            if (nBytes != this.getWorkingFile().length())
                throw new SolvelorException("Unable to read resource data");
            this.setData(bytes);
        }
        catch (Exception e) {
            throw new SolvelorException("Unable to synchronize Resource with file on disk", e);
        }

    }

    /**
     * Try to find a file extension for a known UTI.
     *
     * @return Returns the file extension corresponding to the UTI
     * or null if a known extension cannot be found.
     */
    private String getExtension() {
        return extensionForUTI(this.getUti());
    }

    private static final Map<String, String> UTIMap;
    private static final Map<String, Set<String>> extensionMap;

    static {

        // Extension to UTI map
        Map<String, String> utiMap = new HashMap<String, String>();

        utiMap.put("bin", "public.data");
        utiMap.put("tiff", "public.tiff");
        utiMap.put("tif", "public.tiff");
        utiMap.put("avi", "public.avi");
        utiMap.put("mp4", "public.mpeg-4");
        utiMap.put("mov", "com.apple.quicktime-movie");
        utiMap.put("pdf", "com.adobe.pdf");
        utiMap.put("mat", "com.mathworks.workspace");
        utiMap.put("fig", "com.mathworks.figure");
        utiMap.put("m", "com.mathworks.matlab-source");
        utiMap.put("tar", "org.gnu.gnu-tar-archive");
        utiMap.put("gz", "org.gnu.gnu-zip-archive");
        utiMap.put("tgz", "org.gnu.gnu-zip-tar-archive");
        utiMap.put("zip", "com.pkware.zip-archive");

        Map<String, Set<String>> extMap = new HashMap<String, Set<String>>();

        extMap.put("public.data", new HashSet<String>());
        extMap.get("public.data").add("bin");
        extMap.put("public.tiff", new HashSet<String>());
        extMap.get("public.tiff").add("tiff");
        extMap.get("public.tiff").add("tif");
        extMap.put("public.avi", new HashSet<String>());
        extMap.get("public.avi").add("avi");
        extMap.put("public.mpeg-4", new HashSet<String>());
        extMap.get("public.mpeg-4").add("mp4");
        extMap.put("com.apple.quicktime-movie", new HashSet<String>());
        extMap.get("com.apple.quicktime-movie").add("mov");
        extMap.put("com.adobe.pdf", new HashSet<String>());
        extMap.get("com.adobe.pdf").add("pdf");
        extMap.put("com.mathworks.workspace", new HashSet<String>());
        extMap.get("com.mathworks.workspace").add("mat");
        extMap.put("com.mathworks.figure", new HashSet<String>());
        extMap.get("com.mathworks.figure").add("fig");
        extMap.put("com.mathworks.matlab-source", new HashSet<String>());
        extMap.get("com.mathworks.matlab-source").add("m");
        extMap.put("org.gnu.gnu-tar-archive", new HashSet<String>());
        extMap.get("org.gnu.gnu-tar-archive").add("tar");
        extMap.put("org.gnu.gnu-zip-archive", new HashSet<String>());
        extMap.get("org.gnu.gnu-zip-archive").add("gz");
        extMap.put("org.gnu.gnu-zip-tar-archive", new HashSet<String>());
        extMap.get("org.gnu.gnu-zip-tar-archive").add("tgz");
        extMap.put("com.pkware.zip-archive", new HashSet<String>());
        extMap.get("com.pkware.zip-archive").add("zip");

        UTIMap = Collections.unmodifiableMap(utiMap);
        extensionMap = Collections.unmodifiableMap(extMap);
    }

    /**
     * This returns an arbitrary member of a HashSet. For public.tiff it may be either "tif" or
     * "tiff". An unknown UTI gives null.
     */
    public static String extensionForUTI(String uti) {
        Iterator<String> itr = Resource.extensionsForUTI(uti).iterator();
        if (itr.hasNext()) {
            return itr.next();
        }

        return null;
    }

    /**
     * A null UTI throws, and an unknown UTI gives a new empty set.
     */
    static Set<String> extensionsForUTI(String uti) {
        if (uti == null)
            throw new IllegalArgumentException("uti may not be null.");

        if (extensionMap.containsKey(uti)) {
            return extensionMap.get(uti);
        }

        return new HashSet<String>();
    }

    /**
     * Case, whitespace and one leading dot are ignored. For example, " .TIF " becomes "tif", which
     * maps to public.tiff. Unknown extensions give null.
     */
    public static String UTIForExtension(String ext) {
        String normalizedExt = ext.trim().toLowerCase();
        if (normalizedExt.startsWith("."))
            normalizedExt = normalizedExt.substring(1);

        if (UTIMap.containsKey(normalizedExt)) {
            return UTIMap.get(normalizedExt);
        }

        return null;
    }

    @Override
    public String toString() {
        String s = super.toString() + this.getName() + "\nFile ";
        if (this.getWorkingFile() != null)
            s += "path: " + this.getWorkingFile() + "\n     ";

        s += "type: " + this.getUti() + "\n";
        return s;
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
    }

    protected InputStream getDataStream() {
        return new ByteArrayInputStream(this.getData());
    }
}
