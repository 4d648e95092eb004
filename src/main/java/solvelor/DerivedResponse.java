/*
 * Persistent response that belongs to one epoch and carries a name and an optional map of
 * derivation parameters, in addition to the units, numeric data and dimension labels handled by
 * ResponseDataBase. insertDerivedResponse creates it for the current user. Each public getter runs
 * in a transaction and calls fetch() before reading a field, and the setter calls markModified()
 * before writing. Validation, visiting, the serialized location and HDF5 export start from the
 * base class's results and add the name, the parameters and the epoch.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DerivedResponse extends ResponseDataBase {
    private String name;
    private ToOneRelationship derivationParameters;
    private ToOneRelationship epoch;

    protected DerivedResponse(ooObj scope, User owner, Epoch epoch, String units, NumericData data,
                              String name, Map<String, Object> derivationParameters, String dimensionLabels) {
        super(scope, owner, null, null, units, data);

        getEpochRelationship().form(epoch);
        setName(name);
        setDimensionLabels(dimensionLabels);
        // The parameter map is written only when one is given; with null the relationship stays
        // unformed, and getDerivationParameters returns null.
        if (derivationParameters != null) {
            writeProperties(derivationParameters, getDerivationParametersRelationship());
        }
    }

    static DerivedResponse insertDerivedResponse(Epoch epoch, String units, NumericData data, String name,
                                                 Map<String, Object> derivationParameters, DataContext ctx,
                                                 String dimensionLabels) {
        User owner = ctx.currentAuthenticatedUser();
        // Places the object in the default container of the current user's database with that user
        // as owner, so an authenticated user is required.
        return new DerivedResponse(owner.getUserDB().getDefaultContainer(), owner, epoch, units, data,
                name, derivationParameters, dimensionLabels);
    }

    /**
     * Describes the epoch field to the store as a many-to-one link to solvelor.Epoch whose inverse
     * is named derivedResponses.
     */
    private static ManyToOne epoch_Relationship() {
        return new ManyToOne("epoch", "solvelor.Epoch", "derivedResponses",
                (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * Describes derivationParameters as a one-to-one link to an ooMap with no inverse.
     */
    private static OneToOne derivationParameters_Relationship() {
        return new OneToOne("derivationParameters", "com.objy.db.util.ooMap",
                null, (byte) 3, (byte) 3, false, false, (byte) 0);
    }

    private ToOneRelationship getEpochRelationship() {
        // fetch() runs before the field is returned, the same fetch-before-read rule every field
        // read in this class follows.
        fetch();
        return epoch;
    }

    private ToOneRelationship getDerivationParametersRelationship() {
        fetch();
        return derivationParameters;
    }

    public Epoch getEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() throws Exception {
                // An unformed link gives null rather than an exception.
                if (!getEpochRelationship().exists()) {
                    return null;
                }
                return (Epoch) getEpochRelationship().get();
            }
        });
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return name;
            }
        });
    }

    private void setName(String value) {
        // markModified() is called before the field changes, the write-side counterpart of
        // fetch-before-read.
        markModified();
        name = value;
    }

    public Map<String, Object> getDerivationParameters() {
        return transactionWrapped(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                if (!getDerivationParametersRelationship().exists()) {
                    return null;
                }
                // Converts the stored ooMap with mapFromooMap, whereas
                // getDerivationParametersooMap returns the persistent map itself for the visitor.
                return mapFromooMap((ooMap) getDerivationParametersRelationship().get());
            }
        });
    }

    ooMap getDerivationParametersooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                if (!getDerivationParametersRelationship().exists()) {
                    return null;
                }
                return (ooMap) getDerivationParametersRelationship().get();
            }
        });
    }

    @Override
    boolean requiresExternalDevice() {
        return false;
    }

    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                // Starts from the base class's result and adds entries: Name when it is null or
                // empty, Epoch with null when the link is missing, and the epoch itself when it
                // fails isValid().
                ValidationResult m = DerivedResponse.super.validate();
                if (getName() == null || getName().isEmpty()) {
                    m.put("Name", getName());
                }
                if (!getEpochRelationship().exists()) {
                    m.put("Epoch", null);
                } else if (!getEpoch().isValid()) {
                    m.put("Epoch", getEpoch(), true);
                }
                return m;
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + "DerivedResponse: " + getName() + "\n";
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        // After the base class's links, the visitor is given the parameter map and the epoch;
        // either may be null when unset.
        v.push(getDerivationParametersooMap());
        v.push(getEpoch());
    }

    @Override
    public String getSerializedLocation() {
        // Requires the epoch link, since the path extends the epoch's own location; e.g. the name
        // filtered gives the epoch's location followed by /DerivedResponse_filtered_ and the uuid.
        return getEpoch().getSerializedLocation() + "/DerivedResponse_" + getName() + "_" + getUuid();
    }

    @Override
    public SerializedObject tohdf5() {
        // Extends the base export with the name in the object dataset and the derivation
        // parameters, possibly null, as the derivation_parameters attribute.
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", getName());
        s.addToObjectDataset(data);
        s.addAttribute(getDerivationParameters(), "derivation_parameters");
        return s;
    }
}
