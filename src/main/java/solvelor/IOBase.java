/*
 * Base for persistent input/output entities that can link to one external device, keep a
 * string-keyed parameter map for that device, and store units and dimension labels as single
 * strings. Each accessor runs its work through transactionWrapped or writeTransactionWrapped.
 * Reads call fetch() before touching a persistent field, and writes call markModified() before
 * assigning. validate, accept and tohdf5 each start from the base-class result and add the units
 * and device data to it.
 */
package solvelor;

import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

class IOBase extends AnnotatableEntityBase implements IIOBase {

    /**
     * Link to at most one ExternalDevice; it is read only through getExternalDeviceRelationship,
     * so fetch() has run first.
     */
    private ToOneRelationship externalDevice;
    /**
     * Link to a stored ooMap holding the device parameters; getDeviceParameters converts it to a
     * java.util.Map, while getDeviceParametersooMap returns the stored map itself.
     */
    private ToOneRelationship externalDeviceParameters;
    private String units;
    /**
     * Labels kept as one ';'-joined string and split back into an array by getDimensionLabels.
     */
    private String dimensionLabels;

    protected IOBase(ooObj scope, User owner,
            ExternalDevice dev,
            Map<String, Object> devParameters,
            String units) {
        super(scope, owner);

        // A null device or parameter map leaves that link unformed, so getExternalDevice and
        // getDeviceParameters later return null.
        if (dev != null) {
            getExternalDeviceRelationship().form(dev);
        }

        if (devParameters != null) {
            this.setDeviceParameters(devParameters);
        }

        // Units are stored even when null or empty; validate reports them in that case.
        setUnits(units);
    }

    @Override
    public ExternalDevice getExternalDevice() {
        return this.transactionWrapped(new Callable<ExternalDevice>() {
            public ExternalDevice call() throws Exception {
                // Checking exists() first means an unformed link gives null instead of a failed
                // read.
                if (!getExternalDeviceRelationship().exists()) {
                    return null;
                }
                return (ExternalDevice)getExternalDeviceRelationship().get();
            }
        });
    }

    @Override
    public Map<String, Object> getDeviceParameters() {
        return this.transactionWrapped(new Callable<Map<String, Object>>() {
            public Map<String, Object> call() throws Exception {
                if (!getExternalDeviceParameters().exists()) {
                    return null;
                }
                return mapFromooMap((ooMap)getExternalDeviceParameters().get());
            }
        });
    }

    ooMap getDeviceParametersooMap() {
        return this.transactionWrapped(new Callable<ooMap>() {
            public ooMap call() throws Exception {
                if (!getExternalDeviceParameters().exists()) {
                    return null;
                }
                return (ooMap)getExternalDeviceParameters().get();
            }
        });
    }

    @Override
    public void setDeviceParameters(final Map<String, Object> parameters) {
        this.writeTransactionWrapped(new Runnable() {
            public void run() {
                if (getDeviceParameters() != null) {
                    for (String key : getDeviceParameters().keySet()) {
                        removeDeviceParameter(key);
                    }
                }
                for (Map.Entry<String, Object> e : parameters.entrySet()) {
                    addDeviceParameter(e.getKey(), e.getValue());
                }
            }
        });
    }

    private void removeDeviceParameter(final String key) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                removePropertyFromMapRelationship(key, getExternalDeviceParameters());
            }
        });
    }

    private void addDeviceParameter(final String key, final Object value) {
        this.transactionWrapped(new Runnable() {
            public void run() {
                writeProperty(key, value, getExternalDeviceParameters());
            }
        });
    }

    private static OneToOne externalDevice_Relationship() {
        return new OneToOne("externalDevice", "solvelor.ExternalDevice",
                null, (byte)3, (byte)3, false, false, (byte)0);
    }

    private static OneToOne externalDeviceParameters_Relationship() {
        return new OneToOne("externalDeviceParameters", "com.objy.db.util.ooMap",
                null, (byte)3, (byte)3, false, false, (byte)0);
    }

    /**
     * fetch() loads the stored state before the relationship field is returned.
     */
    private ToOneRelationship getExternalDeviceRelationship() {
        fetch();
        return this.externalDevice;
    }

    private ToOneRelationship getExternalDeviceParameters() {
        fetch();
        return this.externalDeviceParameters;
    }

    @Override
    public String getUnits() {
        return this.transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return units;
            }
        });
    }

    private void setUnits(final String value) {
        this.transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // markModified() comes before the assignment so the changed field is written back.
                markModified();
                IOBase.this.units = value;
            }
        });
    }

    /**
     * Takes the already joined form; getDimensionLabels splits it on ';'.
     */
    protected void setDimensionLabels(final String value) {
        this.transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                IOBase.this.dimensionLabels = value;
            }
        });

    }

    /**
     * convert an array of units into one string that is used in objectivity
     * The separator is ;
     */
    protected static String convertUnits(String[] units) {
        // Null elements are skipped and the trailing ';' is cut: {"V", null, "mV"} builds "V;mV;"
        // and returns "V;mV". A null array gives null; an empty array or one of only nulls gives
        // an empty string.
        if (units == null) {
            return null;
        }
        String u = "";
        for (String unit : units) {
            if (unit != null) {
                u += unit + ";";
            }
        }
        if (u.length() > 0) {
            u = u.substring(0, u.length() - 1);

        }
        return u;
    }

    public String[] getDimensionLabels() {
        String labelString = this.transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return dimensionLabels;
            }
        });

        // A stored null stays null; otherwise "V;mV" becomes {"V", "mV"}.
        return labelString == null ? null: labelString.split(";");
    }

    @Override
    public ValidationResult validate() {
        return this.transactionWrapped(new Callable<ValidationResult>() {

            public ValidationResult call() throws Exception {
                ValidationResult m = IOBase.super.validate();
                // Null or empty units are recorded under "Units".
                if (getUnits() == null || getUnits().equals("")) {
                    m.put("Units", getUnits());
                }
                // Subclasses can return false from requiresExternalDevice to skip these checks. A
                // missing link is reported with null, an existing but invalid device with the
                // device itself.
                if (requiresExternalDevice()) {
                    if (!getExternalDeviceRelationship().exists()) {
                        m.put("External device", null);
                    } else if (!getExternalDevice().isValid()) {
                        m.put("External device", getExternalDevice(), true);
                    }
                }
                return m;
            }
        });
    }

    boolean requiresExternalDevice() {
        return true;
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);

        v.push(getExternalDevice());
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        Map data = new HashMap<>();
        data.put("units", getUnits());

        // Units are always added; the device UUID and its parameters are written only when a
        // device is linked.
        if (getExternalDevice() != null) {
            data.put("device", getExternalDevice().getUuid());
            s.addAttribute(getExternalDevice(), "device");
            s.addAttribute(getDeviceParameters(), "device_parameters");
        }
        s.addToObjectDataset(data);

        return s;
    }


}
