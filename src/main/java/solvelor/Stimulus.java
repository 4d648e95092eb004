/*
 * Holds a stimulus given through an external device during an epoch: a plugin id, a many-to-one
 * link to its Epoch and a one-to-one link to an ooMap of parameters. insertStimulus creates each
 * instance and passes the epoch as its scope. Public readers run inside transactionWrapped and
 * reach the relationship fields only through private getters that call fetch first. validate,
 * accept and tohdf5 each call the IOBase version and then add this class's own fields and links.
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

public class Stimulus extends IOBase {
    private String pluginID;
    private ToOneRelationship stimulusParameters;
    private ToOneRelationship epoch;

    protected Stimulus(ooObj scope, User owner, Epoch epoch, ExternalDevice device,
                       Map<String, Object> deviceParameters, String pluginID,
                       Map<String, Object> parameters, String units, String dimensionLabels) {
        super(scope, owner, device, deviceParameters, units);

        getEpochRelationship().form(epoch);
        setPluginID(pluginID);
        setDimensionLabels(dimensionLabels);
        // With null parameters no ooMap is written, so the link stays unformed and
        // getStimulusParameters returns null.
        if (parameters != null) {
            writeProperties(parameters, getStimulusParametersRelationship());
        }
    }

    static Stimulus insertStimulus(User owner, Epoch epoch, ExternalDevice device,
                                   Map<String, Object> deviceParameters, String pluginID,
                                   Map<String, Object> parameters, String units, String[] dimensionLabels) {
        // The epoch is passed twice, once as the scope and once as the link target. convertUnits
        // turns the label array into the single string the constructor stores.
        return new Stimulus(epoch, owner, epoch, device, deviceParameters, pluginID, parameters,
                units, convertUnits(dimensionLabels));
    }

    /**
     * Describes the epoch field as many-to-one toward solvelor.Epoch, with stimuli named as the
     * inverse field on the epoch side.
     */
    private static ManyToOne epoch_Relationship() {
        return new ManyToOne("epoch", "solvelor.Epoch", "stimuli",
                (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * A one-to-one link to an ooMap with no inverse (null), so the map keeps no link back to this
     * stimulus.
     */
    private static OneToOne stimulusParameters_Relationship() {
        return new OneToOne("stimulusParameters", "com.objy.db.util.ooMap",
                null, (byte) 3, (byte) 3, false, false, (byte) 0);
    }

    /**
     * Calls fetch before it returns the field, so the relationship is read from the persistent
     * object.
     */
    private ToOneRelationship getEpochRelationship() {
        fetch();
        return epoch;
    }

    private ToOneRelationship getStimulusParametersRelationship() {
        fetch();
        return stimulusParameters;
    }

    public Epoch getEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() throws Exception {
                if (!getEpochRelationship().exists()) {
                    return null;
                }
                // exists() is checked first, so an unformed link gives null instead of reaching
                // get().
                return (Epoch) getEpochRelationship().get();
            }
        });
    }

    public String getPluginID() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return pluginID;
            }
        });
    }

    /**
     * Private, so the plugin id is set only by the constructor. Unlike the public getter, it has
     * no transaction wrapper.
     */
    private void setPluginID(String value) {
        markModified();
        pluginID = value;
    }

    public Map<String, Object> getStimulusParameters() {
        return transactionWrapped(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                if (!getStimulusParametersRelationship().exists()) {
                    return null;
                }
                // Copies the stored ooMap into a plain Map. getStimulusParametersooMap hands out
                // the ooMap itself, which accept pushes to the visitor.
                return mapFromooMap((ooMap) getStimulusParametersRelationship().get());
            }
        });
    }

    ooMap getStimulusParametersooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                if (!getStimulusParametersRelationship().exists()) {
                    return null;
                }
                return (ooMap) getStimulusParametersRelationship().get();
            }
        });
    }

    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = Stimulus.super.validate();
                // A null or empty plugin id is put under PluginID. Each of the up to three
                // getPluginID calls runs its own transactionWrapped.
                if (getPluginID() == null || getPluginID().isEmpty()) {
                    m.put("PluginID", getPluginID());
                }
                // A missing epoch is put with a null value. An existing but invalid epoch is put
                // with the epoch itself and true.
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
        return super.toString() + "Stimulus: " + getPluginID() + "\n";
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);
        // One-argument push does not follow optional links, and push returns early on null, so
        // unformed parameter links are skipped.
        v.push(getDeviceParametersooMap());
        v.push(getStimulusParametersooMap());
        v.push(getEpoch());
    }

    @Override
    public String getSerializedLocation() {
        // Builds the epoch's location plus "/Stimulus_<device name>_<uuid>", so this needs both an
        // epoch and a device.
        return getEpoch().getSerializedLocation() + "/Stimulus_" + getExternalDevice().getName() + "_" + getUuid();
    }

    @Override
    public SerializedObject tohdf5() {
        // The plugin id goes into the object dataset, and the parameters map becomes the attribute
        // stimulus_parameters.
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("pluginID", getPluginID());
        s.addToObjectDataset(data);
        s.addAttribute(getStimulusParameters(), "stimulus_parameters");
        return s;
    }
}
