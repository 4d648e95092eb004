/*
 * Persists one device's recorded response to an Epoch: sampling rates, sampling units kept as one
 * string, and a data UTI, on top of the numeric payload held by ResponseDataBase. Construction
 * forms the many-to-one link to the epoch and stores every attribute, and insertResponse places
 * the new object in the epoch group's response container. Getters wrap fetch and the field read in
 * transactionWrapped. Setters only call markModified and assign, so they are meant to run inside
 * the constructor's transaction. validate, tohdf5, getSerializedLocation and accept all read
 * through these getters and through the epoch link.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Response extends ResponseDataBase implements Comparable<Response> {
    // Relationships
    private ToOneRelationship epoch;

    private double[] samplingRates;
    private String samplingUnits;

    private String uti;

    /**
     * Takes a full NumericData, so the superclass copies its format, byte order, sample size,
     * bytes and shape; insertResponse uses this constructor.
     */
    private Response(ooObj scope,
                     User owner,
                     Epoch epoch,
                     ExternalDevice device,
                     Map<String, Object> deviceParameters,
                     NumericData data,
                     String units,
                     String dimensionLabels,
                     double[] srate,
                     String srateUnits,
                     String dataUti) {
        super(scope, owner, device, deviceParameters, units, data);

        // Per epoch_Relationship, this link's inverse is the "responses" relationship on Epoch, so
        // forming it also attaches this response to that epoch.
        getEpochRelationship().form(epoch);

        setSamplingRates(srate);
        setSamplingUnits(srateUnits);
        setDimensionLabels(dimensionLabels);
        setUTI(dataUti);
    }

    /**
     * Takes only a shape, so the superclass leaves the data bytes, data type and byte order unset;
     * ResponseDataBase.validate then flags the empty bytes unless this is a URLResponse.
     */
    protected Response(ooObj scope,
                       User owner,
                       Epoch epoch,
                       ExternalDevice device,
                       Map<String, Object> deviceParameters,
                       long[] shape,
                       String units,
                       String dimensionLabels,
                       double[] srate,
                       String srateUnits,
                       String dataUti) {
        super(scope, owner, device, deviceParameters, units, shape);

        getEpochRelationship().form(epoch);

        setSamplingRates(srate);
        setSamplingUnits(srateUnits);
        setDimensionLabels(dimensionLabels);
        setUTI(dataUti);
    }

    /**
     * Describes the persistent ManyToOne link named "epoch" to solvelor.Epoch, whose inverse is
     * "responses".
     */
    private static ManyToOne epoch_Relationship() {
        return new ManyToOne("epoch", "solvelor.Epoch", "responses",
                (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * Calls fetch but opens no transaction of its own, so callers such as getEpoch and validate
     * call it inside transactionWrapped.
     */
    protected ToOneRelationship getEpochRelationship() {
        fetch();
        return epoch;
    }

    public String[] getSamplingUnits() {
        String unitString = transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return samplingUnits;
            }
        });

        // A null stored string stays null; otherwise it is split on semicolons, e.g. "Hz;Hz" gives
        // {"Hz", "Hz"}, and String.split drops trailing empties, so "Hz;" gives {"Hz"}.
        return unitString == null ? null : unitString.split(";");
    }

    protected void setSamplingUnits(String units) {
        markModified();
        this.samplingUnits = units;
    }

    public Epoch getEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() throws Exception {
                // An unformed link yields null rather than an exception.
                if (!getEpochRelationship().exists()) {
                    return null;
                }

                return (Epoch) getEpochRelationship().get();
            }
        });
    }

    static Response insertResponse(User owner,
                                   Epoch epoch,
                                   ExternalDevice device,
                                   Map<String, Object> deviceParameters,
                                   NumericData data,
                                   String units,
                                   String[] dimensionLabels,
                                   double[] srate,
                                   String[] srateUnits,
                                   String dataUti) {
        // The container comes from epoch.getEpochGroup(), so epoch must be non-null; convertUnits
        // turns the label and unit arrays into the single strings the constructor stores.
        return new Response(epoch.getEpochGroup().getResponseContainer(), owner, epoch, device, deviceParameters, data, units, convertUnits(dimensionLabels), srate, convertUnits(srateUnits), dataUti);
    }

    @Override
    public int compareTo(Response r) {
        // Orders responses by external device name only, so two responses from the same device
        // compare as equal.
        String s1 = this.getExternalDevice().getName();
        String s2 = r.getExternalDevice().getName();
        return s1.compareTo(s2);
    }

    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = null;
                // A null UTI is treated as numeric; otherwise the numeric checks on type, byte
                // order and sample bytes are requested only when the UTI equals NUMERIC_DATA_UTI.
                if (getUTI() == null) {
                    m = Response.super.validate(true);
                } else {
                    m = Response.super.validate(getUTI().equals(NUMERIC_DATA_UTI));
                }

                // A missing epoch and an invalid epoch are recorded as separate failures under the
                // same "Epoch" key.
                if (!getEpochRelationship().exists()) {
                    m.put("Epoch", null);
                } else if (!getEpoch().isValid()) {
                    m.put("Epoch", getEpoch(), true);
                }

                if (getSamplingRates() == null || getSamplingRates().length == 0) {
                    m.put("samplingRates", null);
                } else {
                    // Each rate of zero or below is recorded separately, e.g. rates {1000, 0}
                    // record one failure for 0.
                    for (double rate : getSamplingRates()) {
                        if (rate <= 0) {
                            m.put("samplingRate", rate);
                        }
                    }
                }

                if (getSamplingUnits() == null || getSamplingUnits().length == 0) {
                    m.put("samplingUnits", null);
                } else {
                    for (String unit : getSamplingUnits()) {
                        if (unit.equals("") || unit == null) {
                            m.put("samplingUnit", unit);
                        }
                    }
                }

                if (getUnits() == null || getUnits().equals("")) {
                    m.put("Units", null);
                }

                String[] dls = getDimensionLabels();
                if (dls != null) {
                    // An empty label array is accepted; otherwise the count must equal the rank,
                    // e.g. two labels for shape {100} is a failure.
                    if (dls.length > 0 && dls.length != getShape().length) {
                        m.put("dimensionLabels", getDimensionLabels(), "Size of dimensionLabels does not match the dimensions of the data: " + getShape().length);
                    }
                }

                // Units and rates must pair one to one, e.g. rates {1000, 1000} with the unit
                // string "Hz" fail, since it splits to one unit.
                if (getSamplingUnits() != null && getSamplingRates() != null
                        && getSamplingUnits().length != getSamplingRates().length) {
                    m.put("samplingUnits", getSamplingUnits(), "Number of sampling units doesn't match number of sampling rates!");
                }

                if (getUTI() == null || getUTI().isEmpty()) {
                    m.put("uti", getUTI(), "Response UTI must not be null or empty");
                }

                return m;
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + "Response: " + this.getExternalDevice().getName() + "\n";
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        // After the superclass visit, the device parameter map and the owning epoch are pushed so
        // the visitor reaches them next.
        v.push(getDeviceParametersooMap());
        v.push(getEpoch());
    }

    @Override
    public String getSerializedLocation() {
        // Nests under the epoch's location, e.g. "<epoch location>/Response_<device name>_<uuid>",
        // so getEpoch must not be null here.
        return this.getEpoch().getSerializedLocation() + "/Response_" + this.getExternalDevice().getName() + "_" + this.getUuid();
    }

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        // The sampling rates and units are added to the object dataset after the superclass has
        // filled in its own content.
        data.put("sampling_rates", this.getSamplingRates());
        data.put("sampling_rate_units", this.getSamplingUnits());
        s.addToObjectDataset(data);
        return s;
    }

    protected void setSamplingRates(double[] rates){
        markModified();
        this.samplingRates = rates;
    }

    void setUTI(String uti) {
        markModified();
        this.uti = uti;
    }

    public String getUTI() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return uti;
            }
        });
    }

    public double[] getSamplingRates() {
        return transactionWrapped(new Callable<double[]>() {
            @Override
            public double[] call() {
                fetch();
                return samplingRates;
            }
        });
    }

    protected InputStream getDataStream() {
        // Streams the stored raw bytes, not a decoded numeric form.
        return new ByteArrayInputStream(this.getDataBytes());
    }
}
