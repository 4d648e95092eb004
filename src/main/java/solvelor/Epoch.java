/*
 * Models one timed trial of an experiment as a persistent object-database record: its protocol ID
 * and parameters, an analysis-exclusion flag, and links to its stimuli, responses, derived
 * responses, analysis records, parent group and neighbouring epochs. Stimuli and responses are
 * also indexed in lazily built name maps keyed by device name, and derived responses in a
 * two-level map from user UUID to response name. Each insert method checks the relevant map for a
 * duplicate, creates the child object inside a write transaction, then registers it in the map, so
 * lookups by name see it afterwards. Readers wrap their work in transactions and call fetch()
 * before touching persistent fields.
 */
package solvelor;

import com.google.common.collect.Iterables;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooHashMapX;
import com.objy.db.util.ooMap;
import com.objy.db.util.ooTreeSetX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Persistent epoch whose relationship fields are populated by the database layer; each private
 * relationship getter below calls fetch() first so the field holds stored state before it is read.
 */
public class Epoch extends TimelineElement {
   /**
    * Divisor for turning a millisecond difference into seconds in getDuration.
    */
   private static final double MILLISECONDS_PER_SECOND = 1e3;

   /**
    * Name passed to getMapContainer when placing the per-user derived-response map; the two
    * constants below do the same for responses and stimuli.
    */
   private static final String DERIVED_RESPONSES_NAME_MAP = "derivedResponsesMap";
   private static final String RESPONSES_NAME_MAP = "responsesMap";
   private static final String STIMULI_NAME_MAP = "stimuliMap";
   /**
    * Protocol identifier, stored as a plain persistent field and set only through setProtocolID,
    * which calls markModified before writing.
    */
   private String protocolID;
   private ToOneRelationship protocolParameters;
   /**
    * Flag read and written inside transactions via getExcludeFromAnalysis and
    * setExcludeFromAnalysis.
    */
   private boolean excludeFromAnalysis;
   private ToManyRelationship stimuli;
   private ToManyRelationship responses;
   private ToManyRelationship derivedResponses;
   private ToOneRelationship epochGroup;
   private ToManyRelationship analysisRecords;
   private ToOneRelationship nextEpoch;
   private ToOneRelationship previousEpoch;
   /**
    * Cached name index of stimuli keyed by external device name; it stays empty until
    * getStimuliooMap first builds it.
    */
   private ToOneRelationship stimuliMap;
   private ToOneRelationship responsesMap;
   /**
    * Outer map from user UUID to that user's map of derived-response name to DerivedResponse,
    * built on first use by getDerivedResponsesooMap.
    */
   private ToOneRelationship derivedResponsesMap;

   /**
    * Creates an epoch in the container the experiment assigns to the protocol ID, links it to the
    * group, and stores parameters when given. A null parameters map leaves the protocolParameters
    * relationship unformed, so getProtocolParameters later returns null.
    */
   protected static Epoch insertEpoch(final User owner, final DateTime start, final DateTime end,
                                final String protocolID, final EpochGroup group,
                                final Map<String, Object> parameters) {
      // Epochs with the same protocol ID share the container this call returns from the group's
      // experiment.
      ooContObj protocolContainer = group.getExperiment().epochContainerForProtocolID(protocolID);
      Epoch result = new Epoch(protocolContainer, owner, start, end);
      result.setProtocolID(protocolID);
      // The group link is formed here, before parameters are written, so validate sees an
      // EpochGroup from the start.
      result.getEpochGroupRelationship().form(group);
      if (parameters != null) {
         result.setProtocolParameters(parameters);
      }

      // Adding an epoch changes the experiment, so its curated-without-authentication flag is
      // cleared.
      group.getExperiment().setCuratedWithoutAuthentication(false);

      return result;
   }

   /**
    * Only insertEpoch and subclasses can construct an epoch; the scope decides where the object is
    * stored.
    */
   protected Epoch(ooObj scope, User owner, DateTime start, DateTime end) {
      super(scope, owner, start, end);
   }

   /**
    * Writes every entry of the map through writeProperties into the protocolParameters
    * relationship within its own transaction.
    */
   private void setProtocolParameters(final Map<String, Object> parameters) {
      getContext().beginTransaction();
      try {
         writeProperties(parameters, getProtocolParametersRelationship());
         getContext().commitTransaction();
      }
      catch (Exception e) {
         // On any exception the transaction is committed with the exception's message and nothing
         // is rethrown, so the caller gets no error from this method.
         getContext().commitTransaction(e.getMessage());
      }
   }

   /**
    * The three map-relationship getters below follow the same fetch-then-return pattern as the
    * other relationship getters.
    */
   private ToOneRelationship getResponsesMapRelationship() {
      fetch();
      return responsesMap;
   }

   private ToOneRelationship getDerivedResponsesMapRelationship() {
      fetch();
      return derivedResponsesMap;
   }

   private ToOneRelationship getStimuliMapRelationship() {
      fetch();
      return stimuliMap;
   }

   /**
    * Returns the device-name-to-Response map, building it on first call from the current response
    * set. Because building needs writes, the whole call runs in a write transaction even when the
    * map already exists.
    */
   ooMap getResponsesooMap() {
      return writeTransactionWrapped(new Callable<ooMap>() {
         @Override
         public ooMap call() throws Exception {
            // An unformed relationship means no index exists yet; every existing Response is added
            // under its device name before the map is linked.
            if (!getResponsesMapRelationship().exists()) {
               ooMap m = new ooMap();
               // Clusters the new map into the container named for responses, so it is stored
               // apart from the epoch.
               getMapContainer(RESPONSES_NAME_MAP).cluster(m);
               for (Response r : getResponseSet()) {
                  m.add(r, r.getExternalDevice().getName());
               }
               getResponsesMapRelationship().form(m);
            }
            // Both paths read the map back through the relationship, so a fresh and a stored map
            // are returned the same way.
            return (ooMap)getResponsesMapRelationship().get();
         }
      });
   }

   /**
    * Returns the outer user-UUID map, not the per-user map, after making sure it exists and holds
    * an entry for the current authenticated user. It starts in an ordinary transaction and
    * upgrades to read-write only when something has to be created.
    */
   ooMap getDerivedResponsesooMap() {
      return transactionWrapped(new Callable<ooMap>() {
         @Override
         public ooMap call() throws Exception {
            // First use creates an empty outer map; per-user inner maps are added one user at a
            // time as users are seen.
            if (!getDerivedResponsesMapRelationship().exists()) {
               // Creation needs write access, but it happens at most once per epoch, so the
               // upgrade is done only on this path.
               getContext().upgradeToReadWrite();
               ooMap m1 = new ooMap();
               getMapContainer(DERIVED_RESPONSES_NAME_MAP).cluster(m1);
               getDerivedResponsesMapRelationship().form(m1);
            }
            // From here the outer map is guaranteed to exist, either freshly formed or loaded.
            ooMap userToMap = (ooMap) getDerivedResponsesMapRelationship().get();
            User current = getContext().currentAuthenticatedUser();
            ooMap nameToDerivedResponse = null;
            // The code treats an ObjyRuntimeException from lookup as "no entry for this user".
            try {
               nameToDerivedResponse = (ooMap) userToMap.lookup(current.getUuid());
            } catch (ObjyRuntimeException e) {
               getContext().upgradeToReadWrite();
               // Builds the current user's inner map from that user's association set and stores
               // it under their UUID. After this, insertDerivedResponse and hasDerivedResponse can
               // rely on the entry being present.
               nameToDerivedResponse = addAllDerivedResponsesForUser(current);
               userToMap.add(nameToDerivedResponse, current.getUuid());
            }

            // nameToDerivedResponse is not returned; callers look up the user's inner map
            // themselves by UUID.
            return userToMap;
         }
      });
   }

   /**
    * Same lazy build as getResponsesooMap, but for stimuli keyed by device name, in a write
    * transaction.
    */
   ooMap getStimuliooMap() {
      return writeTransactionWrapped(new Callable<ooMap>() {
         @Override
         public ooMap call() throws Exception {
            if (!getStimuliMapRelationship().exists()) {
               ooMap m = new ooMap();
               getMapContainer(STIMULI_NAME_MAP).cluster(m);
               for (Stimulus s : getStimulusSet()) {
                  m.add(s, s.getExternalDevice().getName());
               }
               getStimuliMapRelationship().form(m);
               // The freshly built map is returned directly here rather than read back through the
               // relationship.
               return m;
            }

            return (ooMap)getStimuliMapRelationship().get();
         }
      });
   }

   /**
    * Builds a name-to-DerivedResponse map for a user from getMyDerivedResponsesSet, which reads
    * the current authenticated user's association set. If two responses share a name, the later
    * add replaces or conflicts with the earlier one as ooMap decides.
    */
   private ooMap addAllDerivedResponsesForUser(final User u) {
      ooMap m = new ooMap();
      // The map is clustered into the user's own database, not the epoch's containers.
      u.getUserDB().cluster(m);
      for (DerivedResponse a: getMyDerivedResponsesSet()) {
         m.add(a, a.getName());
      }
      return m;
   }

   /**
    * Converts the stored protocol-parameter ooMap into a Java Map; returns null when no parameters
    * were ever written.
    */
   public Map<String, Object> getProtocolParameters() {
      return transactionWrapped(new Callable<Map<String, Object>>() {
         @Override
         public Map<String, Object> call() throws Exception {
            if (!getProtocolParametersRelationship().exists()) {
               return null;
            }
            // mapFromooMap builds the returned map from the stored ooMap on each call.
            return mapFromooMap((ooMap) getProtocolParametersRelationship().get());
         }
      });
   }

   /**
    * Returns a single parameter or throws SolvelorException naming the epoch URI and the key.
    * Example: for key "gain" on an epoch with no parameters, the message reads: Epoch <uri> does
    * not have a protocol parameter "gain".
    */
   public Object getProtocolParameter(final String parameter) {
      if (getProtocolParameters() != null && getProtocolParameters().containsKey(parameter)) {
         return getProtocolParameters().get(parameter);
      }
      throw new SolvelorException("Epoch " + getURIString() + " does not have a protocol parameter \"" + parameter
                                 + "\"");
   }

   /**
    * Checks the raw stored map with isMember instead of converting it, and answers false when no
    * parameter map exists.
    */
   boolean hasProtocolParameter(final String parameter) {
      return transactionWrapped(new Callable<Boolean>() {
         @Override
         public Boolean call() throws Exception {
            ooMap params = getProtocolParametersooMap();
            return params != null && params.isMember(parameter);
         }
      });
   }

   /**
    * Rejects a key that already exists with ExistingParameterException; otherwise delegates to the
    * unchecked writer.
    */
   public void addProtocolParameter(final String key, final Object value) {
      if (hasProtocolParameter(key)) {
         throw new ExistingParameterException("Cannot add protocol parameter for an existing key", key);
      }
      addProtocolParameterUnsafe(key, value);
   }

   /**
    * Writes or overwrites one parameter without checking for an existing key; subclasses may call
    * it directly to replace values.
    */
   protected void addProtocolParameterUnsafe(final String key, final Object value) {
      writeTransactionWrapped(new Runnable() {
         @Override
         public void run() {
            writeProperty(key, value, getProtocolParametersRelationship());
         }
      });
   }

   /**
    * Descriptor for the protocolParameters link to an ooMap; the null third argument means no
    * back-reference name on the ooMap side, unlike the epoch links below.
    */
   private static OneToOne protocolParameters_Relationship() {
      return new OneToOne("protocolParameters", "com.objy.db.util.ooMap",
                          null, (byte)3,
                          (byte)3, false, false, (byte) 0);
   }

   /**
    * Descriptor pairing this epoch's stimuli with the "epoch" relationship on Stimulus; responses
    * and derivedResponses below use the same shape with their own classes.
    */
   private static OneToMany stimuli_Relationship() {
      return new OneToMany("stimuli", "solvelor.Stimulus", "epoch", (byte)1,
                           (byte)2, true, false, (byte) 0);
   }

   private static OneToMany responses_Relationship() {
      return new OneToMany("responses", "solvelor.Response", "epoch", (byte)1,
                           (byte)2, true, false, (byte) 0);
   }

   private static OneToMany derivedResponses_Relationship() {
      return new OneToMany("derivedResponses", "solvelor.DerivedResponse", "epoch",
                           (byte)1, (byte)2, true, false, (byte) 0);
   }

   /**
    * Descriptor pairing epochGroup with the "epochs" relationship on EpochGroup.
    */
   private static ManyToOne epochGroup_Relationship() {
      return new ManyToOne("epochGroup", "solvelor.EpochGroup", "epochs",
                           (byte)1, (byte)2, false, false, (byte) 0);
   }

   /**
    * Descriptor pairing analysisRecords with the "epochs" relationship on AnalysisRecord,
    * many-to-many, since a record may cover several epochs.
    */
   private static ManyToMany analysisRecords_Relationship() {
      return new ManyToMany("analysisRecords", "solvelor.AnalysisRecord", "epochs",
                            (byte)1, (byte)2, false, false, (byte) 0);
   }

   /**
    * nextEpoch and previousEpoch name each other, so forming one side of the chain on one epoch is
    * matched by the other side on its neighbour.
    */
   private static OneToOne nextEpoch_Relationship() {
      return new OneToOne("nextEpoch", "solvelor.Epoch", "previousEpoch", (byte)1,
                          (byte)2, false, false, (byte) 0);
   }

   /**
    * The three name-map descriptors below point at ooMap with no back-reference, like
    * protocolParameters, but differ in one boolean argument.
    */
   private static OneToOne responsesMap_Relationship() {
      return new OneToOne("responsesMap", "com.objy.db.util.ooMap", null,
                          (byte)3, (byte)3, true, false, (byte) 0);
   }

   private static OneToOne stimuliMap_Relationship() {
      return new OneToOne("stimuliMap", "com.objy.db.util.ooMap", null,
                          (byte)3, (byte)3, true, false, (byte) 0);
   }

   private static OneToOne derivedResponsesMap_Relationship() {
      return new OneToOne("derivedResponsesMap", "com.objy.db.util.ooMap", null,
                          (byte)3, (byte)3, true, false, (byte) 0);
   }

   private static OneToOne previousEpoch_Relationship() {
      return new OneToOne("previousEpoch", "solvelor.Epoch", "nextEpoch", (byte)1,
                          (byte)2, false, false, (byte) 0);
   }

   /**
    * Reads the persistent protocolID inside a transaction after fetching.
    */
   public String getProtocolID() {
      return transactionWrapped(new Callable<String>() {
         @Override
         public String call() throws Exception {
            fetch();
            return protocolID;
         }
      });
   }

   /**
    * Used only during insertEpoch, which already runs in a context where the write is allowed, so
    * it is not wrapped in a transaction itself.
    */
   private void setProtocolID(final String value) {
      markModified();
      protocolID = value;
   }

   private ToOneRelationship getNextEpochRelationship() {
      fetch();
      return nextEpoch;
   }

   private ToOneRelationship getPreviousEpochRelationship() {
      fetch();
      return previousEpoch;
   }

   private ToOneRelationship getProtocolParametersRelationship() {
      fetch();
      return protocolParameters;
   }

   /**
    * Reads the exclusion flag inside a transaction after fetch().
    */
   public boolean getExcludeFromAnalysis() {
      return transactionWrapped(new Callable<Boolean>() {
         @Override
         public Boolean call() throws Exception {
            fetch();
            return excludeFromAnalysis;
         }
      });
   }

   /**
    * markModified is called before the assignment so the change is recorded as a persistent write.
    */
   public void setExcludeFromAnalysis(final boolean value) {
      transactionWrapped(new Runnable() {
         @Override
         public void run() {
            markModified();
            excludeFromAnalysis = value;
         }
      });


   }

   private ToManyRelationship getStimuliRelationship() {
      fetch();
      return stimuli;
   }

   /**
    * Returns the stimuli as a Set built by setFromToManyRelationship; getResponseSet and
    * getAnalysisRecordSet below work the same way on their own relationships.
    */
   protected Set<Stimulus> getStimulusSet() {
      return transactionWrapped(new Callable<Set<Stimulus>>() {
         @Override
         public Set<Stimulus> call() throws Exception {
            return (Set<Stimulus>) setFromToManyRelationship(getStimuliRelationship());
         }
      });
   }

   private ToManyRelationship getResponsesRelationship() {
      fetch();
      return responses;
   }

   protected Set<Response> getResponseSet() {
      return transactionWrapped(new Callable<Set<Response>>() {
         @Override
         public Set<Response> call() throws Exception {
            return (Set<Response>) setFromToManyRelationship(getResponsesRelationship());
         }
      });
   }

   private ToManyRelationship getDerivedResponsesRelationship() {
      fetch();
      return derivedResponses;
   }

   /**
    * Current user's derived responses as an array; an empty set yields an empty array, never null.
    */
   public DerivedResponse[] getMyDerivedResponses() {
      return getMyDerivedResponseSet().toArray(new DerivedResponse[0]);
   }

   /**
    * Delegates to getDerivedResponseSet(User) with the current authenticated user, inside a
    * transaction.
    */
   protected Set<DerivedResponse> getMyDerivedResponseSet() {
      return transactionWrapped(new Callable<Set<DerivedResponse>>() {
         @Override
         public Set<DerivedResponse> call() throws Exception {
            return getDerivedResponseSet(getContext().currentAuthenticatedUser());
         }
      });
   }

   /**
    * Reads the user's association map entry for this epoch and copies it into a new HashSet.
    * Returns an empty set when the user has no entry or an empty one.
    */
   protected Set<DerivedResponse> getDerivedResponseSet(final User user) {
      Set<DerivedResponse> result = new HashSet<>();
      // The association map is keyed by epoch; its values are the sets that insertDerivedResponse
      // fills.
      Set s = (Set) user.getDerivedResponsesAssociationMap().get(this);
      if (s == null || s.isEmpty()) {
         return result;
      }
      result.addAll(s);
      return result;
   }

   /**
    * Returns null when the group link is unformed, which validate reports as an error.
    */
   public EpochGroup getEpochGroup() {
      return transactionWrapped(new Callable<EpochGroup>() {
         @Override
         public EpochGroup call() throws Exception {
            if (!getEpochGroupRelationship().exists()) {
               return null;
            }
            return (EpochGroup) getEpochGroupRelationship().get();
         }
      });
   }


   private ToOneRelationship getEpochGroupRelationship() {
      fetch();
      return epochGroup;
   }

   /**
    * Array form of getAnalysisRecordSet; empty when no records are linked.
    */
   public AnalysisRecord[] getAnalysisRecords() {
      return getAnalysisRecordSet().toArray(new AnalysisRecord[0]);
   }

   protected Set<AnalysisRecord> getAnalysisRecordSet() {
      return transactionWrapped(new Callable<Set<AnalysisRecord>>() {
         @Override
         public Set<AnalysisRecord> call() throws Exception {
            return (Set<AnalysisRecord>) setFromToManyRelationship(getAnalysisRecordsRelationship());
         }
      });
   }

   private ToManyRelationship getAnalysisRecordsRelationship() {
      fetch();
      return analysisRecords;
   }

   /**
    * Single-dimension convenience overload that wraps each scalar into a one-element array. A null
    * dimensionLabel becomes a null array rather than an array holding null; for example, a rate of
    * 10000.0 in "Hz" becomes {10000.0} and {"Hz"}.
    */
   public Response insertResponse(final ExternalDevice device,
                                  final Map<String, Object> deviceParameters,
                                  final NumericData data,
                                  final String units,
                                  final String dimensionLabel,
                                  final double samplingRate,
                                  final String samplingRateUnits,
                                  final String dataUti) {
      return insertResponse(device, deviceParameters, data, units,
                            dimensionLabel == null ? null : new String[]{dimensionLabel},
                            new double[]{samplingRate},
                            new String[]{samplingRateUnits},
                            dataUti);
   }

   /**
    * Inserts a response for a device, allowing at most one response per device name on this epoch.
    * Throws ResponseAlreadyExistsException before anything is written if the name is already in
    * the responses map.
    */
   public Response insertResponse(final ExternalDevice device,
                                  final Map<String, Object> deviceParameters,
                                  final NumericData data,
                                  final String units,
                                  final String[] dimensionLabels,
                                  final double[] samplingRate,
                                  final String[] samplingRateUnits,
                                  final String dataUti) {
      // getResponse builds the responses map on first use, so even this check can write the index.
      if (getResponse(device.getName()) != null) {
         throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " +
                                                  device.getName());
      }

      // The Response is created in its own write transaction, and only then registered in the name
      // map.
      Response result = writeTransactionWrapped(new Callable<Response>() {
         @Override
         public Response call() throws Exception {
            return Response.insertResponse(getOwner(), Epoch.this, device, deviceParameters, data, units,
                                           dimensionLabels, samplingRate, samplingRateUnits, dataUti);
         }
      });

      // Registers the new response under its device name so later getResponse calls and duplicate
      // checks find it.
      addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);
      return result;
   }

   /**
    * Same duplicate check and registration as insertResponse, for URL-backed data limited to the
    * startIndex to endIndex range.
    */
   public IndexedURLResponse insertURLResponse(final ExternalDevice device,
                                               final Map<String, Object> deviceParameters,
                                               final String url,
                                               final long[] shape,
                                               final NumericDataType type,
                                               final long startIndex,
                                               final long endIndex,
                                               final String units,
                                               final String[] dimensionLabels,
                                               final double[] samplingRate,
                                               final String[] samplingRateUnits,
                                               final String dataUti) {
      if (getResponse(device.getName()) != null) {
         throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " +
                                                  device.getName());
      }

      IndexedURLResponse result = writeTransactionWrapped(new Callable<IndexedURLResponse>() {
         @Override
         public IndexedURLResponse call() throws Exception {
            return URLResponse.insertURLResponse(getOwner(), Epoch.this, device, deviceParameters, units,
                                                 dimensionLabels, samplingRate, samplingRateUnits,
                                                 dataUti, shape, url, type, startIndex, endIndex);
         }
      });
      addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);
      return result;
   }

   /**
    * Same as the indexed variant but without start and end indices, producing a plain URLResponse.
    */
   public URLResponse insertURLResponse(final ExternalDevice device,
                                        final Map<String, Object> deviceParameters,
                                        final String url,
                                        final long[] shape,
                                        final NumericDataType type,
                                        final String units,
                                        final String[] dimensionLabels,
                                        final double[] samplingRate,
                                        final String[] samplingRateUnits,
                                        final String dataUti) {
      if (getResponse(device.getName()) != null) {
         throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " +
                                                  device.getName());
      }

      URLResponse result = writeTransactionWrapped(new Callable<URLResponse>() {
         @Override
         public URLResponse call() throws Exception {
            return URLResponse.insertURLResponse(getOwner(), Epoch.this, device, deviceParameters, units,
                                                 dimensionLabels, samplingRate, samplingRateUnits,
                                                 dataUti, shape, url, type);
         }
      });
      addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);
      return result;
   }

   /**
    * TIFF image data goes through insertResponse with no dimension labels and the TIFF UTI
    * constant.
    */
   public Response insertTIFFImageResponse(final ExternalDevice device,
                                           final Map<String, Object> deviceParameters,
                                           final NumericData data,
                                           final String units,
                                           final double[] samplingRate,
                                           final String[] samplingRateUnits) {
      return insertResponse(device, deviceParameters, data, units, null, samplingRate,
                            samplingRateUnits, IResponseDataBase.TIFF_DATA_UTI);
   }

   /**
    * Looks up a response by device name and returns null when none exists, building the responses
    * map first if needed.
    */
   public Response getResponse(final String deviceName) {
      return transactionWrapped(new Callable<Response>() {
         @Override
         public Response call() throws Exception {
            ooMap responses =  getResponsesooMap();
            Response s = null;
            try {
               // A miss surfaces as ObjyRuntimeException and is swallowed below, leaving s null.
               s = (Response) responses.lookup(deviceName);
            }
            catch (ObjyRuntimeException e) {
               // no response for this device
            }
            return s;
         }
      });
   }

   /**
    * Inserts a stimulus for a device, at most one per device name, throwing
    * StimulusAlreadyExistsException on a duplicate before writing.
    */
   public Stimulus insertStimulus(final ExternalDevice device,
                                    final Map<String, Object> deviceParameters,
                                    final String pluginID,
                                    final Map<String, Object> parameters,
                                    final String units,
                                    final String[] dimensionLabels) {
      // getStimulus builds the stimuli map if absent, so the check also initialises the index.
      if (getStimulus(device.getName()) != null) {
         throw new StimulusAlreadyExistsException("A stimulus already exists for this epoch with device '" +
                                                  device.getName() + "'");
      }

      Stimulus result = writeTransactionWrapped(new Callable<Stimulus>() {
         @Override
         public Stimulus call() throws Exception {
            return Stimulus.insertStimulus(getOwner(), Epoch.this, device, deviceParameters,
                                           pluginID, parameters, units, dimensionLabels);
         }
      });

      // Registers the new stimulus under its device name in the stimuli map.
      addObjectToMapWithoutIntegrity(getStimuliooMap(), result.getExternalDevice().getName(), result);
      return result;
   }

   /**
    * Get the Stimulus associated with the specified deviceName.
    *
    * @param deviceName the input device at which the stimulus is presented
    *
    * @return the Stimulus
    */
   public Stimulus getStimulus(final String deviceName) {
      // Returns null rather than throwing when the device has no stimulus.
      return transactionWrapped(new Callable<Stimulus>() {
         @Override
         public Stimulus call() throws Exception {
            ooMap stims = getStimuliooMap();
            Stimulus s = null;
            try {
               s = (Stimulus) stims.lookup(deviceName);
            }
            catch (ObjyRuntimeException e) {
               // no stimulus for this device
            }
            return s;
         }
      });
   }

   /**
    * Compute the duration in seconds
    *
    * @return the duration between startTimestamp and endTimestamp in seconds
    */
   public double getDuration() {
      // Example: start at 1000 ms and end at 3500 ms give (3500 - 1000) / 1000 = 2.5 seconds.
      return (getEndTime().getMillis() - getStartTime().getMillis()) / Epoch.MILLISECONDS_PER_SECOND;
   }

   /**
    * Creates a derived response for the current user, with names unique per user but not across
    * users. Registers it both in the user's epoch association set and in the per-user name map, so
    * both kinds of lookup see it.
    */
   public DerivedResponse insertDerivedResponse(final String name, final NumericData data, final String units,
                                                final Map<String, Object> derivationParameters,
                                                final String[] dimensionLabels) {
      // hasDerivedResponse also ensures the current user's inner map exists, which the lookup at
      // the end of the transaction relies on.
      if (hasDerivedResponse(name)) {
         throw new SolvelorException("DerivedResponse with name '" + name + "' already exists for the current user!");
      }

      DerivedResponse result = writeTransactionWrapped(new Callable<DerivedResponse>() {
         @Override
         public DerivedResponse call() throws Exception {
            DerivedResponse d = DerivedResponse.insertDerivedResponse(Epoch.this, units, data, name,
                                                                      derivationParameters, getContext(), IOBase.convertUnits(dimensionLabels));
            // Per-user map from epoch to that user's derived responses on it; it drives
            // getMyDerivedResponsesSet and getDerivedResponseSet.
            Map<Epoch, Set<DerivedResponse>> agMap = getContext().currentAuthenticatedUser().getDerivedResponsesAssociationMap();
            // The first derived response for this epoch creates a persistent sorted set to hold
            // the user's responses.
            if (!agMap.containsKey(Epoch.this)) {
               ooTreeSetX derivedResponseSet = new ooTreeSetX();
               ((ooHashMapX) agMap).cluster(derivedResponseSet);
               agMap.put(Epoch.this, derivedResponseSet);
            }
            // Both branches leave a set under this epoch, so get never returns null here.
            agMap.get(Epoch.this).add(d);
            // Looks up the inner map under the response owner's UUID; for the current user that
            // entry was created during hasDerivedResponse.
            addObjectToMap((ooMap) getDerivedResponsesooMap().lookup(d.getOwner().getUuid()), d.getName(), d);
            return d;
         }
      });
      return result;
   }

   /**
    * Copies the current user's association set for this epoch into a fresh HashSet; empty if the
    * user has none.
    */
   Set<DerivedResponse> getMyDerivedResponsesSet() {
      return transactionWrapped(new Callable<Set<DerivedResponse>>() {
         @Override
         public Set<DerivedResponse> call() throws Exception {
            Set<DerivedResponse> result = new HashSet<>();
            Set<DerivedResponse> s = getContext().currentAuthenticatedUser().getDerivedResponsesAssociationMap().get(Epoch.this);
            if (s != null) {
               result.addAll(s);
            }
            return result;
         }
      });
   }

   /**
    * True only when the current user's inner map holds a response under the name; a missing user
    * entry or name both yield false.
    */
   protected boolean hasDerivedResponse(final String name) {
      return transactionWrapped(new Callable<Boolean>() {
         @Override
         public Boolean call() {
            ooMap m = getDerivedResponsesooMap();
            DerivedResponse oldDR = null;
            try {
               // getDerivedResponsesooMap has just added the current user's entry, so this lookup
               // normally succeeds and only the name lookup can miss.
               ooMap derivedResponsesMap = (ooMap) m.lookup(getContext().currentAuthenticatedUser().getUuid());
               oldDR = (DerivedResponse) derivedResponsesMap.lookup(name);
            } catch (ObjyRuntimeException e) {
               // no derived response with this name
            }
            return oldDR != null;
         }
      });
   }

   /**
    * Returns the current user's derived response with this name, or null when absent.
    */
   public DerivedResponse getMyDerivedResponse(final String name) {
      return transactionWrapped(new Callable<DerivedResponse>() {
         @Override
         public DerivedResponse call() throws Exception {
            // The user lookup is outside the try, while the name lookup's exception of any type is
            // swallowed.
            ooMap nameToDerivedResponse = (ooMap) getDerivedResponsesooMap().lookup(getContext().currentAuthenticatedUser().getUuid());
            DerivedResponse r = null;
            try {
               r = (DerivedResponse)(nameToDerivedResponse.lookup(name));
            }
            catch (Exception e) {
               // no derived response with this name
            }
            return r;
         }
      });
   }

   /**
    * Returns all DerivedResponses with the given name, across all users.
    */
   public DerivedResponse[] getDerivedResponses(final String name) {
      // Array form of the cross-user set; empty when no user has a response with this name.
      return getDerivedResponseSet(name).toArray(new DerivedResponse[0]);
   }

   /**
    * Walks every user, creating a user's inner map on the spot when missing, and collects the
    * response each user holds under the name.
    */
   protected Set<DerivedResponse> getDerivedResponseSet(final String name) {
      return transactionWrapped(new Callable<Set<DerivedResponse>>() {
         @Override
         public Set<DerivedResponse> call() throws Exception {
            // Iterates every known user, not just the current one.
            Iterator<User> userIter = getContext().getUsersIterator();
            ooMap drMap = getDerivedResponsesooMap();
            Set<DerivedResponse> result = new HashSet<>();
            while (userIter.hasNext()) {
               User current = userIter.next();
               ooMap userDRMap = null;
               // As in getDerivedResponsesooMap, ObjyRuntimeException from lookup means the user
               // has no inner map yet.
               try {
                  userDRMap = (ooMap) drMap.lookup(current.getUuid());
               } catch (ObjyRuntimeException e) {
                  // Creating a missing inner map requires write access, so the transaction is
                  // upgraded before building it.
                  getContext().upgradeToReadWrite();
                  userDRMap = addAllDerivedResponsesForUser(current);
                  drMap.add(userDRMap, current.getUuid());
               }
               try {
                  // Users without this name throw on lookup and contribute nothing to the result.
                  result.add((DerivedResponse) userDRMap.lookup(name));
               }
               catch (ObjyRuntimeException e) {
                  // this user has no derived response with this name
               }
            }
            return result;
         }
      });
   }

   /**
    * Union of every user's association set for this epoch, read through the association maps
    * rather than the name maps.
    */
   protected Set<DerivedResponse> getDerivedResponseSet() {
      return transactionWrapped(new Callable<Set<DerivedResponse>>() {
         @Override
         public Set<DerivedResponse> call() throws Exception {
            Iterator<User> userIter = getContext().getUsersIterator();
            Set<DerivedResponse> result = new HashSet<>();
            while (userIter.hasNext()) {
               User current = userIter.next();
               Set<DerivedResponse> s = current.getDerivedResponsesAssociationMap().get(Epoch.this);
               if (s != null) {
                  result.addAll(s);
               }
            }
            return result;
         }
      });
   }

   /**
    * Appends the protocol ID, then tab-indented sorted stimulus and response device names to the
    * parent's text. Example: with stimulus "LED" and no responses, the tail reads "Protocol:
    * P\nStimuli: \n\tLED\n".
    */
   @Override
   public String toString() {
      String s = super.toString();
      s += "Protocol: " + getProtocolID();
      String[] stimuli = getStimuliNames();
      if (stimuli.length != 0) {
         s += "\nStimuli: \n";

         for (String stimulus : stimuli) {
            s += "\t" + stimulus + "\n";
         }
      } else {
         s += "\n";
      }
      String[] responses = getResponseNames();
      if (responses.length != 0) {
         s += "Responses: \n";
         for (String r : responses) {
            s += "\t" + r + "\n";
         }
      }
      return s;
   }

   /**
    * Current user's derived-response names, sorted alphabetically.
    */
   public String[] getMyDerivedResponseNames() {
      List<String> names = getDerivedResponseNames(getContext().currentAuthenticatedUser());
      Collections.sort(names);
      return names.toArray(new String[0]);
   }

   /**
    * Lists the keys of the given user's inner map, or an empty list when the user has no entry.
    */
   protected List<String> getDerivedResponseNames(final User u) {
      return transactionWrapped(new Callable<List<String>>() {
         @Override
         public List<String> call() throws Exception {
            List<String> names = new ArrayList<>();
            // Checks membership first so a missing user does not go through the exception path,
            // and nothing is created here.
            if (getDerivedResponsesooMap().isMember(u.getUuid())) {
               Iterator<String> namesIterator = ((ooMap)getDerivedResponsesooMap().lookup(u.getUuid())).keys();
               while (namesIterator.hasNext()) {
                  names.add(namesIterator.next());
               }
            }
            return names;
         }
      });
   }

   /**
    * Get the names of all DerivedResponses associated with this Epoch.
    *
    * @return all DerivedResponses names
    */
   public String[] getDerivedResponseNames() {
      List<String> names = new ArrayList<>(getDerivedResponseNamesSet());
      Collections.sort(names);
      return names.toArray(new String[0]);
   }

   /**
    * Union of all users' derived-response names, so a name used by two users appears once.
    */
   Set<String> getDerivedResponseNamesSet() {
      return transactionWrapped(new Callable<Set<String>>() {
         @Override
         public Set<String> call() throws Exception {
            Set<String> names = new HashSet<>();
            Iterator<User> i = getContext().getUsersIterator();
            while (i.hasNext()) {
               names.addAll(getDerivedResponseNames(i.next()));
            }
            return names;
         }
      });
   }

   /**
    * Get the names of all protocol Stimuli associated with this Epoch.
    *
    * @return all stimuli names
    */
   public String[] getStimuliNames() {
      List<String> names = new ArrayList<>(getStimuliNamesSet());
      Collections.sort(names);
      return names.toArray(new String[0]);
   }

   /**
    * Collects the device-name keys of the stimuli map, building the map if needed.
    */
   protected Set<String> getStimuliNamesSet() {
      return transactionWrapped(new Callable<Set<String>>() {
         @Override
         public Set<String> call() throws Exception {
            Set<String> names = new HashSet<>();
            ooMap m = getStimuliooMap();
            Iterator<String> i = m.keys();
            while (i.hasNext()) {
               names.add(i.next());
            }
            return names;
         }
      });
   }

   /**
    * Get all protocol Response names
    *
    * @return all response names
    */
   public String[] getResponseNames() {
      List<String> names = new ArrayList<>(getResponseNamesSet());
      Collections.sort(names);
      return names.toArray(new String[0]);
   }

   /**
    * Collects the device-name keys of the responses map, building the map if needed.
    */
   protected Set<String> getResponseNamesSet() {
      return transactionWrapped(new Callable<Set<String>>() {
         @Override
         public Set<String> call() throws Exception {
            Set<String> names = new HashSet<>();
            ooMap m = getResponsesooMap();
            Iterator<String> i = m.keys();
            while (i.hasNext()) {
               names.add(i.next());
            }
            return names;
         }
      });
   }

   /**
    * validate checks for required properties of Epoch. A Epoch is valid iff:
    * <ul>
    * <li>TimelineElement constraints are met</li>
    * <li>protocolID is non-nil and non-empty</li>
    * <li>the EpochGroup exists and is valid</li>
    * <li>endTime is non-nil</li>
    * <li>Any <code>nextEpoch</code> has a start time equal or after the current
    * Epoch's endTime</li>
    * <li>Any <code>previousEpoch</code> has an end time equal or before the current
    * Epoch's startTime</li>
    * </ul>
    */
   @Override
   public ValidationResult validate() {
      return transactionWrapped(new Callable<ValidationResult>() {
         @Override
         public ValidationResult call() {
            // Starts from the parent's result and adds one entry per failed rule, keyed by a
            // label.
            ValidationResult m = Epoch.super.validate();
            if (getProtocolID() == null || getProtocolID().isEmpty()) {
               m.put("ProtocolID", getProtocolID());
            }
            // A missing group and an invalid group are reported differently: null for missing, the
            // group with a flag for invalid.
            if (getEpochGroupRelationship().exists()) {
               if (!getEpochGroup().isValid()) {
                  m.put("EpochGroup", getEpochGroup(), true);
               }
            } else {
               m.put("EpochGroup", null);
            }
            if (getEndTime() == null) {
               m.put("EndTime", getEndTime());
            }
            // Timestamps are compared in milliseconds; for example, a next epoch starting at 5000
            // while this one ends at 6000 is reported.
            if (getNextEpoch() != null && getNextEpoch().getStartTimestamp().getTime() < getEndTimestamp().getTime()) {
               m.put("Next Epoch", getNextEpoch(), "The next Epoch's start time" +
                                                   " should be after the current Epoch's end time");
            }
            // Mirrors the next-epoch rule: a previous epoch ending at 7000 when this one starts at
            // 6000 is reported.
            if (getPreviousEpoch() != null && getPreviousEpoch().getEndTimestamp().getTime() > getStartTimestamp().getTime()) {
               m.put("Previous Epoch", getPreviousEpoch(), "Previous Epoch's end time should be before " +
                                                           "the current Epoch's start time");
            }
            return m;
         }
      });
   }

   public Epoch getPreviousEpoch() {
      return transactionWrapped(new Callable<Epoch>() {
         @Override
         public Epoch call() throws Exception {
            if (!getPreviousEpochRelationship().exists()) {
               return null;
            }

            return (Epoch) getPreviousEpochRelationship().get();
         }
      });
   }

   /**
    * Any existing link is cleared before the new one is formed, so the epoch has at most one
    * previous epoch.
    */
   public void setPreviousEpoch(final Epoch prev) {
      writeTransactionWrapped(new Runnable() {
         @Override
         public void run() {
            // form is called only after the clear, because a relationship that already exists
            // cannot simply be formed again.
            if (getPreviousEpochRelationship().exists()) {
               getPreviousEpochRelationship().clear();
            }
            getPreviousEpochRelationship().form(prev);
         }
      });

   }

   public Epoch getNextEpoch() {
      return transactionWrapped(new Callable<Epoch>() {
         @Override
         public Epoch call() throws Exception {
            if (!getNextEpochRelationship().exists()) {
               return null;
            }

            return (Epoch) getNextEpochRelationship().get();
         }
      });
   }

   /**
    * Same clear-then-form replacement as setPreviousEpoch, for the forward link.
    */
   public void setNextEpoch(final Epoch next) {
      writeTransactionWrapped(new Runnable() {
         @Override
         public void run() {
            if (getNextEpochRelationship().exists()) {
               getNextEpochRelationship().clear();
            }
            getNextEpochRelationship().form(next);
         }
      });

   }

   /**
    * Pushes every linked object onto the visitor after the parent's pushes; followAllLinks is
    * passed only to the parent.
    */
   @Override
   protected void accept(final SolvelorVisitor v, boolean followAllLinks) {
      super.accept(v, followAllLinks);
      // Pushes null when the epoch has no protocol parameters.
      v.push(getProtocolParametersooMap());
      for (Stimulus s : getStimulusSet()) {
         v.push(s);
      }
      for (Response r : getResponseSet()) {
         v.push(r);
      }
      // Derived responses from all users are pushed, not only the current user's.
      for (DerivedResponse dr : getDerivedResponseSet()) {
         v.push(dr);
      }
      for (AnalysisRecord a : getAnalysisRecords()) {
         v.push(a);
      }
      v.push(getEpochGroup());
   }


   /**
    * Raw stored parameter map, or null when none exists; used by hasProtocolParameter and accept.
    */
   ooMap getProtocolParametersooMap() {
      return transactionWrapped(new Callable<ooMap>() {
         @Override
         public ooMap call() throws Exception {
            if (!getProtocolParametersRelationship().exists()) {
               return null;
            }

            return (ooMap)getProtocolParametersRelationship().get();
         }
      });

   }

   /**
    * Nests the epoch under its group's location; for example, a group at "/g" gives "/g/Epoch_"
    * followed by this epoch's UUID.
    */
   @Override
   public String getSerializedLocation() {
      return getEpochGroup().getSerializedLocation() + "/Epoch_" + getUuid();
   }

   /**
    * Adds protocol ID and ISO start and end strings as a dataset, then parameters and child sets
    * as attributes on top of the parent's serialization.
    */
   @Override
   public SerializedObject tohdf5() {
      SerializedObject s = super.tohdf5();
      // Raw HashMap, since the dataset mixes string values with no stricter type.
      Map data = new HashMap();
      data.put("protocolID", getProtocolID());
      data.put("start", getStartTime().toString());
      data.put("end", getEndTime().toString());

      s.addToObjectDataset(data);
      // Protocol parameters may be null here when none were ever set.
      s.addAttribute(getProtocolParameters(), "protocol_parameters");
      s.addAttribute(getStimulusSet(), "stimuli");
      s.addAttribute(getResponseSet(), "responses");
      s.addAttribute(getDerivedResponseSet(), "derived_responses");
      return s;
   }

   /**
    * Takes a snapshot of the current device names and resolves each one to a Response lazily
    * during iteration.
    */
   public Iterable<Response> getResponseIterable() {
      return getResponseIterable(getResponseNamesSet());
   }

   public Iterable<Stimulus> getStimulusIterable() {
      return getStimulusIterable(getStimuliNamesSet());
   }

   /**
    * Iterates derived responses of all users, grouped by name from the snapshot of the union of
    * names.
    */
   public Iterable<DerivedResponse> getDerivedResponseIterable() {
      return getDerivedResponseIterable(getDerivedResponseNamesSet());
   }

   /**
    * Each name is mapped by the func to getDerivedResponseSet(name), and Iterables.concat flattens
    * the resulting iterables into one.
    */
   private Iterable<DerivedResponse> getDerivedResponseIterable(final Set<String> names) {
      return Iterables.concat(new NamedDistributedAssociationIterable(names,
                    new NamedDistributedAssociationFunc<DerivedResponse>() {
         @Override
         public Iterable<DerivedResponse> get(String name) {
            return getDerivedResponseSet(name);
         }
      }));
   }

   /**
    * Returns a re-iterable view: each iterator() call walks the same captured name set afresh.
    */
   private Iterable<Stimulus> getStimulusIterable(final Set<String> names) {
      return new Iterable<Stimulus>() {
         @Override
         public Iterator<Stimulus> iterator() {
            // Each name is turned into a Stimulus only when the iterator reaches it, by calling
            // getStimulus.
            return new NamedAssociationIterator<>(names.iterator(), new NamedAssociationGetter<Stimulus>() {
                    @Override
                    public Stimulus get(String name) {
                       return getStimulus(name);
                    }
                 });
         }
      };
   }

   /**
    * Same lazy per-name resolution as getStimulusIterable, through getResponse.
    */
   private Iterable<Response> getResponseIterable(final Set<String> names) {
      return new Iterable<Response>() {
         @Override
         public Iterator<Response> iterator() {
            return new NamedAssociationIterator<>(names.iterator(), new NamedAssociationGetter<Response>() {
                           @Override
                           public Response get(String name) {
                              return getResponse(name);
                           }
                        });
         }
      };
   }
}
