/*
 * Persistent base for graph objects stored through the ooObj database API. Each instance carries a
 * random UUID, an owner link, a resources relationship with a name-keyed map built on first use,
 * and per-user properties kept in each User's association map. Nearly every public accessor runs
 * its body inside a DataContext transaction for the object's session, committing on success and
 * aborting on any exception. Read and write checks guard fetch and markModified, so persistent
 * fields are reached only through getters that fetch first. Relationship contents can also be
 * streamed from a background thread that feeds object ids through a bounded queue.
 */
package solvelor;

import com.google.common.base.Function;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.iapp.IooObj;
import com.objy.db.ooSessionDataNotFound;
import com.objy.db.util.ooMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses reach storage through the transaction wrappers below; delete() is refused here, and
 * subclasses that allow deletion call deleteObject instead.
 */
class EntityBase extends ooObj implements IEntityBase {

    /**
     * Name under which the shared property-map container is registered inside this object's
     * container; getMapContainer creates it on first use and finds it afterwards.
     */
    private static final String MAP_CONTAINER_NAME = "SolvelorEntityBaseMapContainer";

    private static final transient boolean precompile = false;
    private transient String javadocPath;
    /**
     * Capacity of the queue between a background relationship reader and its consumer; the reader
     * blocks on put once this many ids wait unread.
     */
    private static final int RELATIONSHIP_ITERATOR_QUEUE_SIZE = 1000;

    // Relationships
    private ToOneRelationship owner;
    /**
     * Relationship fields are read only through the private getters below, which call fetch()
     * first so persistent state is loaded and read permission is checked.
     */
    private ToManyRelationship writeGroups;
    private ToManyRelationship resources;
    private ToOneRelationship properties;
    /**
     * Random UUID string assigned in every constructor; getUuid reads it with fetch(false), so it
     * is readable without read permission.
     */
    private String uuid;
    /**
     * Name-keyed ooMap of resources, formed on first call to getResourcesooMap from the contents
     * of the resources relationship.
     */
    private ToOneRelationship resourcesMap;
    /**
     * Cleared by complete() once validate() reports the object valid.
     */
    private boolean incomplete;
    /**
     * Transient pool that runs background relationship readers for getRelationshipIterable; shut
     * down in finalize.
     */
    private transient ExecutorService executorService;

    /**
     * super.markModified() calls ooObj's version directly, skipping this class's write check; a
     * new object has no owner yet, so userCanWrite would return false and the overriding
     * markModified would throw.
     */
    protected EntityBase() {
        super();
        super.markModified();
        this.uuid = UUID.randomUUID().toString();
        this.executorService = Executors.newCachedThreadPool();
    }

    protected EntityBase(Session s) {
        super();
        super.markModified();
        this.uuid = UUID.randomUUID().toString();
        this.executorService = Executors.newCachedThreadPool();
    }

    /**
     * Chains to the default constructor, then links the owner; getOwnerRelationship calls fetch(),
     * which throws unless the context has an authenticated user.
     */
    protected EntityBase(User owner) {
        this();
        this.getOwnerRelationship().form(owner);
    }

    /**
     * cluster places the new object near scope in storage before the owner link is formed.
     */
    protected EntityBase(ooObj scope, User owner) {
        this();
        scope.cluster(this);
        this.getOwnerRelationship().form(owner);
    }

    /**
     * Same setup as the default constructor plus clustering near scope; no owner is formed here.
     */
    protected EntityBase(ooObj scope, Session s) {
        super();
        super.markModified();
        this.uuid = UUID.randomUUID().toString();
        this.executorService = Executors.newCachedThreadPool();
        scope.cluster(this);
    }

    /**
     * Lets the pool finish queued readers for up to 3 seconds, then forces shutdown; an interrupt
     * ends the wait silently and super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {

        ExecutorService e = this.getExecutorService();
        try {
            if (e != null) {
                e.shutdown();
                if (!e.awaitTermination(3, TimeUnit.SECONDS)) {
                    e.shutdownNow();
                }
            }
        } catch (InterruptedException ex) {
        }

        super.finalize();
    }

    protected String uuid() {
        return this.uuid;
    }

    @Override
    public void markModified() {
        this.markModified(true);
    }

    /**
     * Order matters: permission check, upgrade of the context to read-write, ooObj marking, then
     * dirty registration. Passing false skips only the write check, as setUuid does.
     */
    protected void markModified(boolean doCheckWrite) {
        if (doCheckWrite) {
            try {
                this.checkWrite();
            } catch (UserAccessException e) {
                // UserAccessException is checked; wrapping it lets markModified keep a signature
                // without a throws clause.
                throw new RuntimeException(e);
            }
        }
        // Without this upgrade a read-only transaction would be marked modified but could not
        // write.
        this.getContext().upgradeToReadWrite();
        super.markModified();
        // Registers with DataContext.currentContext() rather than the session lookup used by
        // getContext().
        this.markDirty();
    }

    @Override
    public void fetch() throws RuntimeException {
        this.fetch(true);
    }

    /**
     * With doCheckRead true, state is loaded only when canRead() holds, so every getter that calls
     * fetch() needs an authenticated user; false loads unconditionally.
     */
    protected void fetch(boolean doCheckRead) throws RuntimeException {
        if (doCheckRead) {
            if (!this.canRead()) {
                throw new RuntimeException(
                        "User doesn't have read permissions for object "
                                + this.getClass().getName() + " " + this.uuid);
            }
        }
        super.fetch();
    }

    /**
     * @return {@link solvelor.ValidationResult} object
     */
    @Override
    public ValidationResult validate() {

        // Records each failing field under its name: a missing owner as null under "Owner", an
        // owner failing isValid as that owner, and a null or empty UUID under "Uuid".
        return transactionWrapped(new Callable<ValidationResult>() {

            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = new ValidationResult(EntityBase.this);

                if (EntityBase.this.getOwnerRelationship().exists()) {
                    if (!EntityBase.this.getOwner().isValid()) {
                        m.put("Owner", EntityBase.this.getOwner());
                    }
                } else {
                    m.put("Owner", null);
                }

                if ((EntityBase.this.getUuid() == null) || (EntityBase.this.getUuid().isEmpty())) {
                    m.put("Uuid", EntityBase.this.getUuid());
                }

                return m;
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Transaction wrappers">
    protected <T> T transactionWrapped(Callable<T> block) {
        // Read transaction on this object's session; the block decides whether to upgrade.
        return transactionWrappedReturn(this.getSession(), block, false);
    }

    protected <T> T writeTransactionWrapped(Callable<T> block) {
        return transactionWrappedReturn(this.getSession(), block, true);
    }

    /**
     * Begins a transaction, optionally upgrades it, runs the block, commits and returns its
     * result. Any exception aborts; EntityValidationException is rethrown unchanged, others are
     * wrapped, e.g. an IOException("disk") becomes SolvelorException "Operation failed. disk".
     */
    static <T> T transactionWrappedReturn(Session s, Callable<T> block, boolean update) {
        DataContext ctx = DataContext.getContextForSession(s);

        ctx.beginTransaction();
        if (update) {
            ctx.upgradeToReadWrite();
        }
        try {
            T result = block.call();
            ctx.commitTransaction();
            return result;
        } catch (EntityValidationException e) {
            ctx.abortTransaction();
            throw e;
        } catch (Exception e) {

            ctx.abortTransaction();

            throw new SolvelorException("Operation failed. " + e.getMessage(),
                    e);
        }

    }

    /**
     * Adds obj under key in a write transaction; an ObjyRuntimeException from the add is only
     * logged at debug level, so the caller sees no failure.
     */
    void addObjectToMap(final ooMap m, final String key, final EntityBase obj) {
        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                try {
                    m.add(obj, key);
                } catch (ObjyRuntimeException e) {
                    Solvelor.getLogger().debug(
                            "Adding object to map: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Turns integrity maintenance off before adding, and the flag stays off afterwards; any
     * ObjyRuntimeException from the add is discarded without logging.
     */
    void addObjectToMapWithoutIntegrity(final ooMap m, final String key,
            final EntityBase obj) {

        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                try {
                    if (m.isIntegrityMaintained()) {
                        m.setIntegrityMaintained(false);
                    }
                    m.add(obj, key);
                } catch (ObjyRuntimeException e) {
                }
            }
        });
    }

    /**
     * Static Runnable form with no read-write upgrade; writes in the block rely on calls such as
     * markModified to upgrade the context.
     */
    static <T> void transactionWrapped(Session s, Runnable block) {

        DataContext ctx = DataContext.getContextForSession(s);

        ctx.beginTransaction();

        try {
            block.run();
            ctx.commitTransaction();
        } catch (EntityValidationException e) {

            ctx.abortTransaction();
            throw e;
        } catch (Exception e) {

            ctx.abortTransaction();
            throw new SolvelorException("Operation failed. " + e.getMessage(), e);
        }

    }

    protected void transactionWrapped(Runnable block) {
        this.transactionWrapped(block, false);
    }

    protected void writeTransactionWrapped(Runnable block) {
        this.transactionWrapped(block, true);
    }

    /**
     * Same commit and abort handling as transactionWrappedReturn, but the wrapped message uses a
     * colon after "Operation failed".
     */
    protected void transactionWrapped(Runnable block,
            boolean update) {

        DataContext ctx = DataContext.getContextForSession(this.getSession());

        ctx.beginTransaction();
        if (update) {
            ctx.upgradeToReadWrite();
        }
        try {
            block.run();
            ctx.commitTransaction();
        } catch (EntityValidationException e) {
            ctx.abortTransaction();
            throw e;
        } catch (Exception e) {

            ctx.abortTransaction();
    
            throw new SolvelorException("Operation failed: " + e.getMessage(), e);
        }
    }

// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Relationship Helpers">
    protected Set setFromToManyRelationship(ToManyRelationship toMany) {

        // Copies every member into a HashSet and returns an unmodifiable view of that copy; later
        // changes to the relationship do not show in it.
        Iterator<EntityBase> itr = toMany.iterator();

        Set<EntityBase> result = new HashSet<EntityBase>();
        while (itr.hasNext()) {
            result.add(itr.next());
        }

        return Collections.unmodifiableSet(result);
    }

    protected Set setFromToManyRelationship(ToManyRelationship toMany, String pql) {

        // scan applies the pql string to select members before copying.
        Iterator<EntityBase> itr = toMany.scan(pql);

        Set<EntityBase> result = new HashSet<EntityBase>();
        while (itr.hasNext()) {
            result.add(itr.next());
        }

        return Collections.unmodifiableSet(result);
    }

    protected Set<? extends EntityBase> setFromToManyRelationship(ToManyRelationship toMany, Class filterByClass) {

        // isInstance keeps members of filterByClass and of its subclasses; the rest are skipped.
        Iterator<EntityBase> itr = toMany.iterator();
        Set<EntityBase> result = new HashSet<EntityBase>();
        while (itr.hasNext()) {
            EntityBase next = itr.next();
            if (filterByClass.isInstance(next)) {
                result.add(next);
            }
        }

        return Collections.unmodifiableSet(result);
    }

    protected <T extends EntityBase> SortedSet<T> sortedSetFromToManyRelationship(ToManyRelationship toMany, Comparator<? super T> comparator) {

        Iterator<T> itr = toMany.iterator();
        // TreeSet keeps one member per comparator-equal group: if two entities compare as 0, only
        // the first iterated stays.
        SortedSet<T> result = new TreeSet<T>(comparator);

        while (itr.hasNext()) {
            result.add(itr.next());
        }

        return Collections.unmodifiableSortedSet(result);
    }

    protected <T extends EntityBase> SortedSet<T> sortedSetFromToManyRelationship(ToManyRelationship toMany, Comparator<? super T> comparator, String pql) {

        // Same as above, but only members selected by the pql scan are sorted.
        Iterator<T> itr = toMany.scan(pql);
        SortedSet<T> result = new TreeSet<T>(comparator);

        while (itr.hasNext()) {
            result.add(itr.next());
        }

        return Collections.unmodifiableSortedSet(result);
    }

// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Permissions">
    /**
     * Expected use: <pre><code>
     *
     * if(foo.canRead()){
     * .. code here executes only if reading is allowed
     * }
     * </code></pre>
     *
     * @return true if current user has permissions to read this object
     */
    @Override
    public boolean canRead() {
        // Grants read to any authenticated user; ownership is not consulted.
        return transactionWrapped(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return EntityBase.this.getContext().currentAuthenticatedUser() != null;
            }
        });
    }

    /**
     * Expected use: <pre><code>
     *
     * if(foo.canWrite()){
     *  .. code here executes only if writing is allowed
     *
     * } </code></pre>
     *
     * @return true if current user has permissions to write to this object
     */
    @Override
    public boolean canWrite() {
        // Delegates to userCanWrite with the context's current authenticated user.
        return EntityBase.userCanWrite(this.getContext().currentAuthenticatedUser(), this);
    }

    /**
     * Only the owner may write, matched by UUID. A null user or an object without owner gives
     * false; user "u1" on an object owned by "u1" gives true.
     */
    protected static boolean userCanWrite(User u, IEntityBase o) {
        if (u == null || o.getOwner() == null) {
            return false;
        }
        return u.getUuid().equals(o.getOwner().getUuid());
    }

    /**
     * <p>
     * Expected use: <pre><code>
     *
     * try{
     *  foo.checkWrite();
     * }catch(UserAccessException e){
     *  .. code here executes only if writing is not allowed </code></pre>
     *
     * @throws UserAccessException thrown if current user does not have
     * permissions to write to this object
     * @see {@link solvelor.IEntityBase#canWrite()}
     */
    @Override
    public void checkWrite() throws UserAccessException {
        // Turns the canWrite result into an exception for callers that prefer try/catch.
        if (!this.canWrite()) {
            throw new UserAccessException();
        }
    }

    /**
     *
     * <pre><code>
     *
     * try{
     *  foo.checkRead();
     * }catch(UserAccessException e){
     *  .. code here executes only if reading is not allowed
     *
     * } </code></pre>
     *
     * @throws UserAccessException thrown if current user does not have
     * permission to read this object
     * @see {@link solvelor.IEntityBase#canRead()}
     */
    @Override
    public void checkRead() throws UserAccessException {
        if (!canRead()) {
            throw new UserAccessException();
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Properties">
    /**
     * Retrieves the object's properties attributed by any user in the same
     * {@link solvelor.DataStoreCoordinator}.
     *
     * @return A map (Map<String, Object[]>) from property keys to arrays of values.
     */
    @Override
    public Map<String, Object[]> getProperties() {
        // Converts each merged value set to an array; element order follows HashSet iteration and
        // is not defined.
        final Map<String, Set<Object>> props = this.getPropertiesMap();
        Map<String, Object[]> result = new HashMap<String, Object[]>(props.size());

        for (Map.Entry<String, Set<Object>> e : props.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new Object[e.getValue().size()]));
        }

        return result;
    }

    Map<String, Set<Object>> getPropertiesMap() {
        // Merges every user's properties for this entity into one map of key to value set, e.g.
        // user A color=red and user B color=blue give {"color": {red, blue}}; equal values from
        // two users collapse into one.
        return transactionWrapped(new Callable<Map<String, Set<Object>>>() {

            @Override
            public Map<String, Set<Object>> call() throws Exception {
                Map<String, Set<Object>> result = new HashMap<String, Set<Object>>();

                Iterator<User> userIterator = EntityBase.this.getContext().getUsersIterator();
                while (userIterator.hasNext()) {
                    // Each user holds a map from entities to that user's own ooMap of properties.
                    Map<EntityBase, ooMap> propsMap = userIterator.next().getPropertiesAssociationMap();
                    if (propsMap.containsKey(EntityBase.this)) {
                        Map<String, Object> cProps = mapFromooMap(propsMap.get(EntityBase.this));

                        for (Map.Entry<String, Object> e : cProps.entrySet()) {
                            // The value set for a key is created the first time any user
                            // contributes that key.
                            if (!result.containsKey(e.getKey())) {
                                result.put(e.getKey(), new HashSet<Object>());
                            }
                            result.get(e.getKey()).add(e.getValue());
                        }
                    }
                }

                // The outer map is unmodifiable, but the inner sets are plain HashSets shared with
                // callers such as getPropertySet.
                return Collections.unmodifiableMap(result);
            }
        });
    }

    /**
     * Retrieves the current authenticated user's properties for this object.
     *
     * @return A map (Map<String, Object>) of the user's properties.
     */
    @Override
    public Map<String, Object> getMyProperties() {
        // Reads only the current user's contribution; when that user has no map for this entity,
        // an empty mutable HashMap is returned.
        return transactionWrapped(new Callable<Map<String, Object>>() {

            @Override
            public Map<String, Object> call() throws Exception {
                Map<EntityBase, ooMap> propsMap = EntityBase.this.getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
                if (propsMap.containsKey(EntityBase.this)) {
                    return mapFromooMap(propsMap.get(EntityBase.this));
                } else {
                    return new HashMap<String, Object>();
                }
            }
        });
    }

    /**
     * Converts a stored ooMap of String keys to MapValueBase wrappers into a plain unmodifiable
     * map of unwrapped values.
     */
    protected Map<String, Object> mapFromooMap(ooMap map) {
        Map<String, Object> result = new Hashtable<String, Object>();
        Iterator mapItr = map.keys();
        while (mapItr.hasNext()) {
            String key = (String) mapItr.next();
            // Hashtable refuses null values, so each getObjectValue must return non-null for the
            // copy to succeed.
            MapValueBase v = (MapValueBase) map.lookup(key);
            result.put(key, v.getObjectValue());
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Adds a property with the given key and value
     *
     * @param key   the key for the property
     * @param value the value of the property
     */
    @Override
    public void addProperty(final String key, final Object value) {
        // Writes into the current authenticated user's association map, inside a write
        // transaction.
        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                EntityBase.this.writeProperty(key, value, EntityBase.this.getContext().currentAuthenticatedUser().getPropertiesAssociationMap());
            }
        });
    }

    @Override
    public void addProperty(char key, Object value) {
        // The char becomes a one-character key, e.g. 'x' becomes "x".
        this.addProperty(String.valueOf(key), value);
    }

    /**
     * Removes the property (if it exists) for the given key.
     *
     * @param key the key of the property to remove
     */
    @Override
    public void removeProperty(final String key) {
        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                // Only the current user's contribution is removed; other users' values for the key
                // remain.
                EntityBase.this.removePropertyFromDistributedPropertiesMap(key, EntityBase.this.getContext().currentAuthenticatedUser().getPropertiesAssociationMap());
            }
        });
    }

    /**
     * Nothing happens when this entity has no map in the given association map.
     */
    protected void removePropertyFromDistributedPropertiesMap(String key, Map<EntityBase, ooMap> propertiesMap) {
        if (propertiesMap.containsKey(this)) {
            ooMap props = propertiesMap.get(this);
            props.remove(key);
        }
    }

    /**
     * Creates this entity's ooMap on first write, then wraps the value and adds or replaces it
     * under key.
     */
    protected void writeProperty(String key, Object value, Map<EntityBase, ooMap> propertiesMap) {

        if (!propertiesMap.containsKey(this)) {
            // The new map is clustered with the association map object, cast to IooObj for that
            // call, so both are stored together.
            ooMap props = new ooMap();
            ((IooObj) propertiesMap).cluster(props);
            propertiesMap.put(this, props);
        }

        ooMap props = propertiesMap.get(this);

        // mapValueForValue returns null for values it cannot wrap, which surfaces as
        // PropertyConversionException.
        MapValueBase v = MapValueBase.mapValueForValue(value, props);
        if (v == null) {
            throw new PropertyConversionException();
        }

        // add is used for a new key and replace for an existing one.
        if (!props.isMember(key)) {
            props.add(v, key);
        } else {
            props.replace(v, key);
        }
    }

    /**
     * Relationship-backed variant: on first write the ooMap is created in the shared named map
     * container and linked through the relationship.
     */
    protected void writeProperty(String key, Object value, ToOneRelationship map) {
        ooMap props;

        if (!map.exists()) {
            props = new ooMap();
            this.getMapContainer().cluster(props);
            map.form(props);
        } else {
            props = (ooMap) map.get();
        }

        MapValueBase v = MapValueBase.mapValueForValue(value, props);
        if (v == null) {
            throw new PropertyConversionException();
        }

        if (!((ooMap) map.get()).isMember(key)) {
            ((ooMap) map.get()).add(v, key);
        } else {
            ((ooMap) map.get()).replace(v, key);
        }
    }

    /**
     * Writes several entries into one relationship-backed map; a conversion failure throws
     * part-way, after earlier entries of this call have been written.
     */
    protected void writeProperties(Map<String, Object> properties, ToOneRelationship map) {
        ooMap props;
        if (!map.exists()) {
            props = new ooMap();
            this.getMapContainer();
            this.getMapContainer().cluster(props);
            map.form(props);
        } else {
            props = (ooMap) map.get();
        }

        for (String key : properties.keySet()) {
            MapValueBase v = MapValueBase.mapValueForValue(properties.get(key), props);
            if (v == null) {
                throw new PropertyConversionException();
            }

            if (!((ooMap) map.get()).isMember(key)) {
                ((ooMap) map.get()).add(v, key);
            } else {
                ((ooMap) map.get()).replace(v, key);
            }
        }
    }

    protected ooContObj getMapContainer() {
        return this.getMapContainer(MAP_CONTAINER_NAME);
    }

    /**
     * Returns the container named name inside this object's container, creating, clustering and
     * naming it on first request.
     */
    protected ooContObj getMapContainer(String name) {
        ooContObj c = this.getContainer();
        ooContObj mapContainer;
        try {
            // lookupObj throws ObjyRuntimeException when no object has that name; the catch branch
            // creates the container.
            mapContainer = (ooContObj) c.lookupObj(name);
        } catch (ObjyRuntimeException e) {
            mapContainer = new ooContObj();
            c.cluster(mapContainer);
            c.nameObj(mapContainer, name);
        }
        return mapContainer;
    }

    /**
     * A key is removed only when the map relationship has been formed.
     */
    protected void removePropertyFromMapRelationship(String key, ToOneRelationship map) {
        if (map.exists()) {
            ((ooMap) map.get()).remove(key);
        }
    }

// </editor-fold>
    /**
     * Every object in the graph is owned by an owner.
     *
     * @return The owner of the object
     */
    @Override
    public User getOwner() {
        // Null when no owner link exists; otherwise the linked object cast to User.
        return transactionWrapped(new Callable<User>() {
            @Override
            public User call() throws Exception {
                if (!EntityBase.this.getOwnerRelationship().exists()) {
                    return null;
                }
                return (User) EntityBase.this.getOwnerRelationship().get();
            }
        });
    }
    // <editor-fold defaultstate="collapsed" desc="Relationship Descriptions">

    private static OneToOne owner_Relationship() {
        // Static descriptor for the owner field, a one-to-one link to solvelor.User.
        return new OneToOne("owner", "solvelor.User", null, (byte) 3, (byte) 3,
                false, false, (byte) 0);
    }

    /**
     * Descriptor for writeGroups, a one-to-many link to solvelor.Group.
     */
    private static OneToMany writeGroups_Relationship() {
        return new OneToMany("writeGroups", "solvelor.Group", null, (byte) 3,
                (byte) 2, false, false, (byte) 0);
    }

    /**
     * Descriptor for resources, a one-to-many link to solvelor.Resource.
     */
    private static OneToMany resources_Relationship() {
        return new OneToMany("resources", "solvelor.Resource", null, (byte) 3,
                (byte) 2, false, false, (byte) 0);
    }

    /**
     * Descriptor for properties, a one-to-one link to an ooMap.
     */
    private static OneToOne properties_Relationship() {
        return new OneToOne("properties", "com.objy.db.util.ooMap", null,
                (byte) 3, (byte) 3, false, false, (byte) 0);
    }

    /**
     * Descriptor for resourcesMap, a one-to-one link to an ooMap; its sixth argument is true,
     * unlike the others.
     */
    private static OneToOne resourcesMap_Relationship() {
        return new OneToOne("resourcesMap", "com.objy.db.util.ooMap", null,
                (byte) 3, (byte) 3, true, false, (byte) 0);
    }

// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Relationship Getter Methods">
    private ToOneRelationship getOwnerRelationship() {
        // fetch() runs the read check and loads persistent fields before the field is returned.
        this.fetch();
        return owner;
    }

    private ToManyRelationship getWriteGroups() {
        this.fetch();
        return writeGroups;
    }

    private ToManyRelationship getResourcesRelationship() {
        this.fetch();
        return resources;
    }

    private ToOneRelationship getPropertiesRelationship() {
        this.fetch();
        return properties;
    }

    private ToOneRelationship getResourceMapRelationship() {
        this.fetch();
        return resourcesMap;
    }

    ooMap getResourcesooMap() {
        // Runs as a write transaction because the first call may build and link the map. Later
        // calls return the stored map without rebuilding it.
        return this.writeTransactionWrapped(new Callable<ooMap>() {

            @Override
            public ooMap call() throws Exception {
                // Build the name-keyed resource map on first access
                if (!EntityBase.this.getResourceMapRelationship().exists()) {
                    ooMap m = new ooMap();
                    // The map lives in a container named "resourcesMap", separate from the
                    // container under MAP_CONTAINER_NAME.
                    EntityBase.this.getMapContainer("resourcesMap").cluster(m);

                    for (Resource obj : EntityBase.this.getResourcesSet()) {
                        // Each resource is keyed by its name, so lookups by name go through this
                        // map.
                        m.add(obj, obj.getName());
                    }
                    EntityBase.this.getResourceMapRelationship().form(m);
                    return m;
                } else {
                    return (ooMap) EntityBase.this.getResourceMapRelationship().get();
                }

            }
        });
    }

    /**
     * Null when no properties map has been linked; nothing is created here.
     */
    ooMap getPropertiesooMap() {
        return transactionWrapped(new Callable<ooMap>() {

            @Override
            public ooMap call() throws Exception {
                if (!EntityBase.this.getPropertiesRelationship().exists()) {
                    return null;
                } else {
                    return (ooMap) EntityBase.this.getPropertiesRelationship().get();
                }
            }
        });
    }

// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Incomplete methods">
    @Override
    public boolean isIncomplete() {

        // fetch() loads the persistent flag before it is read.
        return transactionWrapped(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                EntityBase.this.fetch();
                return incomplete;
            }
        });
    }

    void setIncomplete(final boolean v) {

        // markModified applies the write check, so only the owner can change the flag, and it
        // upgrades the read transaction so the assignment is stored.
        this.transactionWrapped(new Runnable() {

            @Override
            public void run() {
                EntityBase.this.markModified();
                EntityBase.this.incomplete = v;
            }
        });

    }

    @Override
    public void complete() {

        // Clears the flag only when validate() reports valid; otherwise the object stays
        // incomplete without any error.
        this.transactionWrapped(new Runnable() {

            @Override
            public void run() {
                ValidationResult m = EntityBase.this.validate();
                if (m.isValid()) {
                    EntityBase.this.setIncomplete(false);
                }
            }
        });
    }

// </editor-fold>
    String getKeyForMapName(ooObj object, String mapName) {
        // Always throws here; it names the class of the given object in the message.
        throw new SolvelorException("Method not implemented for object '"
                + object.getClass() + "'");
    }

    // <editor-fold defaultstate="collapsed" desc="Resources">
    @Override
    public String[] getResourceNames() {
        // Names come back in String natural order, e.g. {"b", "a"} gives ["a", "b"].
        List<String> names = new ArrayList<String>(this.getResourceNamesSet());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    Set<String> getResourceNamesSet() {
        return this.transactionWrapped(new Callable<Set<String>>() {

            @Override
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<String>();
                // May build the resource map on first call through the nested write wrapper.
                ooMap m = EntityBase.this.getResourcesooMap();
                Iterator mapItr = m.keys();
                while (mapItr.hasNext()) {
                    String key = (String) mapItr.next();
                    names.add(key);
                }
                return names;
            }
        });

    }

    @Override
    public Resource getResource(final String name) {

        // Returns null both when no resource has the name and when the lookup throws.
        return this.transactionWrapped(new Callable<Resource>() {

            @Override
            public Resource call() throws Exception {
                ooMap m = EntityBase.this.getResourcesooMap();
                Resource r = null;
                try {
                    r = (Resource) m.lookup(name);

                } catch (Exception e) {
                    r = null;
                }
                return r;
            }
        });
    }

    Resource[] getResources() {

        return this.getResourcesSet().toArray(new Resource[0]);

    }

    protected Set<Resource> getResourcesSet() {
        return this.transactionWrapped(new Callable<Set<Resource>>() {

            @Override
            public Set<Resource> call() throws Exception {

                // The cast is unchecked; the relationship holds Resource objects.
                return (Set<Resource>) EntityBase.this.setFromToManyRelationship(EntityBase.this.getResourcesRelationship());
            }
        });
    }

    @Override
    public Iterable<Resource> getResourcesIterable() {
        // Names are taken once, when this method is called.
        return getResourcesIterable(getResourceNamesSet());
    }

    protected Iterable<Resource> getResourcesIterable(final Set<String> names) {
        // Each element is fetched by name through getResource, in its own transaction, as the
        // iterator advances.
        return new Iterable<Resource>() {

            @Override
            public Iterator<Resource> iterator() {
                return new NamedAssociationIterator<Resource>(names.iterator(), new NamedAssociationGetter<Resource>() {

                    @Override
                    public Resource get(String name) {
                        return EntityBase.this.getResource(name);
                    }
                });
            }
        };
    }

// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="UUID Setter/Getter">
    @Override
    public String getUuid() {
        // fetch(false) skips the read check so the UUID stays readable without an authenticated
        // user.
        return this.transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                EntityBase.this.fetch(false);
                return EntityBase.this.uuid;
            }
        });
    }

    /**
     * Marks modified without the write check, then replaces the UUID.
     */
    private void setUuid(String value) {
        this.markModified(false);
        this.uuid = value;
    }

    // </editor-fold>
    @Override
    public Resource addResource(String uti, String path) {
        return this.addResource(uti, new File(path));
    }

    @Override
    public Resource addResource(String path) {
        // Derives the type from the extension, e.g. "scans/photo.png" passes ".png" (dot included)
        // to UTIForExtension; no dot or an unknown extension throws.
        String uti = null;
        int extIndex = path.lastIndexOf('.');
        if (extIndex != -1) {
            uti = Resource.UTIForExtension(path.substring(extIndex));
        }
        if (uti == null) {
            throw new SolvelorException("File at " + path
                    + " is not of a known UTI type. Please use addResource(uti,path).");
        }
        return this.addResource(uti, new File(path));
    }

    private Resource addResource(String uti, File file) {
        // try-with-resources closes the stream on every path, including the size refusal below.
        try (InputStream inStream = new BufferedInputStream(new FileInputStream(
                    file))) {

            // The whole file goes into one byte array, so lengths beyond int range are refused.
            if (file.length() > Integer.MAX_VALUE) {
                throw new SolvelorException(
                        "Unable to store file resources larger than "
                                + Integer.toString(Integer.MAX_VALUE)
                                + " bytes.");
            }
            return this.addResource(uti, inStream, (int) file.length(),
                    file.getName());
        } catch (FileNotFoundException e) {
            throw new SolvelorException("Unable to read resource at "
                    + file.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new SolvelorException("Unable to read resource data", e);
        }
    }

    /**
     * A single read call must fill the whole array; a short read is reported as failure. With
     * numBytes 0, read returns 0 and the check passes.
     */
    protected Resource addResource(String uti, InputStream inStream,
            int numBytes, String name) {
        try {
            byte[] bytes = new byte[numBytes];
            int nBytes = inStream.read(bytes);
            if (nBytes != numBytes) {
                throw new SolvelorException("Unable to read resource data");
            }
            return this.addResource(uti, name, bytes);
        } catch (IOException e) {
            throw new SolvelorException("Unable to read resource data", e);
        }
    }

    Resource addResource(final String uti, final byte[] data) {

        // Unnamed inserts require an online context; otherwise OfflineInsertException.
        if (!this.getContext().isOnline()) {
            throw new OfflineInsertException();
        }

        return this.writeTransactionWrapped(new Callable<Resource>() {

            @Override
            public Resource call() throws Exception {
                return Resource.insertResource(EntityBase.this,
                        EntityBase.this.getContext().currentAuthenticatedUser(), uti, data,
                        null);
            }
        });
    }

    @Override
    public Resource addResource(final String uti, final String name,
            final byte[] data) {
        // The name check runs in its own transaction before the insert transaction starts.
        if (this.getResource(name) != null) {
            throw new SolvelorException(
                    "Resource with the specified name already exists!");
        }
        return this.writeTransactionWrapped(new Callable<Resource>() {

            @Override
            public Resource call() throws Exception {
                return Resource.insertResource(EntityBase.this,
                        EntityBase.this.getContext().currentAuthenticatedUser(), uti, data,
                        name);
            }
        });
    }

    /**
     * Inserts a URL resource with a null name; no name check is made here.
     */
    public Resource addURLResource(final String uti, final String url) {

        return this.writeTransactionWrapped(new Callable<Resource>() {

            @Override
            public Resource call() throws Exception {
                return URLResource.insertURLResource(EntityBase.this,
                        EntityBase.this.getContext().currentAuthenticatedUser(), uti, url,
                        null);
            }
        });
    }

    public Resource addURLResource(final String uti, final String name,
            final String url) {
        // Same name check as the named byte-array overload, then a URL insert in a write
        // transaction.
        if (this.getResource(name) != null) {
            throw new SolvelorException(
                    "Resource with the specified name already exists!");
        }
        return this.writeTransactionWrapped(new Callable<Resource>() {

            @Override
            public Resource call() throws Exception {
                return URLResource.insertURLResource(EntityBase.this,
                        EntityBase.this.getContext().currentAuthenticatedUser(), uti, url,
                        name);
            }
        });
    }

    @Override
    public void addResource(final Resource r) {
        // The return inside run only skips the relationship add; the map update below still runs
        // when r was already linked.
        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                if (EntityBase.this.getResourcesRelationship().includes(r)) {
                    return;
                }
                EntityBase.this.getResourcesRelationship().add(r);
            }
        });

        // Runs in a separate write transaction after the link is committed; a failing add is only
        // logged.
        this.addObjectToMap(this.getResourcesooMap(), r.getName(), r);
    }

    @Override
    public void removeResource(final Resource r) {
        // A null resource is ignored; otherwise the relationship link and the name-map entry are
        // removed in one transaction.
        this.writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                if (r != null) {
                    EntityBase.this.getResourcesRelationship().remove(r);
                    ooMap m = EntityBase.this.getResourcesooMap();
                    m.remove(r.getName());
                }
            }
        });
    }

    @Override
    public String toString() {

        // Only the owner line is produced, and getOwner runs in its own transaction.
        String result = "";

        result += "Owner: " + this.getOwner() + '\n';

        return result;
    }

    // <editor-fold defaultstate="collapsed" desc="Help">
    /**
     * Opens inline help to describe this class
     */
    @Override
    public void help() {
        // Hands the runtime class to ApiHelpLoader, so subclasses show their own documentation.
        ApiHelpLoader.BrowseClassJavaDoc(this.getClass());
    }

    // </editor-fold>
    void markDirty() {
        DataContext.currentContext().markDirty(this);
    }

    @Override
    public URI getURI() {
        return this.transactionWrapped(new Callable<URI>() {

            @Override
            public URI call() throws Exception {
                try {
                    return new URI("solvelor:///" + EntityBase.this.getUuid()
                            + "/"
                            + EntityBase.this.getOid().getStoreString());
                } catch (URISyntaxException e) {
                    throw new SolvelorException(
                            "Unable to generate URI for instance.", e);
                }
            }
        });

    }

    @Override
    public String getURIString() {
        return this.getURI().toString();
    }

    /**
     * Retrieves the property as an array of values.
     *
     * @param key The key identifying the property.
     * @return Property values in an array.  Use getMyProperty to retrieve the property contributed by the current user.
     */
    @Override
    public Object[] getProperty(String key) {
        // Values from all users for the key; getMyProperty returns only the current user's value.
        return getPropertySet(key).toArray();
    }

    Set<Object> getPropertySet(String key) {
        // Returns an empty new set for an unknown key; otherwise the live set from the merged map.
        // The merged map is built twice, once per call.
        if (this.getPropertiesMap().get(key) == null) {
            return new HashSet<Object>();
        }
        return this.getPropertiesMap().get(key);
    }

    @Override
    public Object getMyProperty(String key) {
        // Returns null when the current user has no value for key; each getMyProperties call reads
        // the store again.
        if (getMyProperties() != null && this.getMyProperties().containsKey(key)) {
            return this.getMyProperties().get(key);
        }
        return null;
    }

    /**
     * Delete is disabled for most
     * {@link solvelor.IEntityBase} objects because deletion
     * of objects nested in a graph may not make sense.
     */
    @Override
    public void delete() {
        // Always refused here; subclasses that permit deletion call deleteObject.
        throw new UnsupportedOperationException(
                "Deletion has been disallowed for this object");
    }

    protected void deleteObject() {
        this.deleteObject(true);
    }

    /**
     * Needs write permission. With throwException false, a caller lacking it gets no error and
     * nothing is deleted.
     */
    protected void deleteObject(final boolean throwException) {
        this.transactionWrapped(new Runnable() {

            @Override
            public void run() {
                if (EntityBase.this.canWrite()) {
                    User current = EntityBase.this.getContext().currentAuthenticatedUser();

                    // Authenticates as each user in turn so the "my" accessors return that user's
                    // annotations, tags and property map.
                    Iterator<User> userItr = EntityBase.this.getContext().getUsersIterator();
                    while (userItr.hasNext()){
                        User tmpUser = userItr.next();
                        try {
                            EntityBase.this.getContext().setAuthenticatedUser(tmpUser);
                        } catch (UserAuthenticationException e) {
                            Solvelor.getLogger().error("Cannot connect to user database for User '" + tmpUser.getUsername() + "'");
                            // A user who cannot be authenticated is logged and skipped, leaving
                            // that user's data in place.
                            continue;
                        }

                        // Remove annotations
                        if (EntityBase.this instanceof AnnotatableEntityBase) {
                            AnnotatableEntityBase a = (AnnotatableEntityBase) EntityBase.this;

                            for (IAnnotation ag : a.getMyAnnotationSet()) {
                                a.removeAnnotation((Annotation) ag);
                            }
                        }

                        // Remove tags
                        if (EntityBase.this instanceof TaggableEntityBase) {
                            TaggableEntityBase a = (TaggableEntityBase) EntityBase.this;

                            for (KeywordTag tag : a.getMyTagSet()) {
                                a.removeTag(tag);
                            }
                        }

                        Map propertiesMap = EntityBase.this.getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
                        if (propertiesMap.containsKey(EntityBase.this)) {
                            ooMap m = (ooMap) propertiesMap.get(EntityBase.this);
                            m.delete();
                            propertiesMap.remove(EntityBase.this);
                        }
                    }

                    try {
                        // Restores the caller's identity before deleting; failure to restore
                        // throws and the transaction aborts.
                        EntityBase.this.getContext().setAuthenticatedUser(current);
                    } catch (UserAuthenticationException e) {
                        throw new SolvelorException("Cannot restore the authenticated user '" + current.getUsername() + "'", e);
                    }

                    // EntityBase.super.delete() calls ooObj deletion directly, bypassing the
                    // overriding delete() that always throws.
                    EntityBase.super.delete();
                } else {
                    if (throwException) {
                        throw new SolvelorException(
                                "Write permission was not granted. By default, only the owner of an object can delete it");
                    }
                }
            }
        });
    }

    protected DataContext getContext() {
        // Each call looks the context up from the object's session.
        return DataContext.getContextForSession(this.getSession());
    }

    /**
     * Collects the property ooMap objects themselves, one per user who has any, in a transaction
     * managed by hand.
     */
    protected Set<ooMap> getDistributedPropertiesMaps() {
        Set<ooMap> result = new HashSet<ooMap>();
        this.getContext().beginTransaction();
        try {
            Iterator<User> userIterator = this.getContext().getUsersIterator();
            while (userIterator.hasNext()) {
                Map<EntityBase, ooMap> propsMap = userIterator.next().getPropertiesAssociationMap();
                if (propsMap.containsKey(this)) {
                    result.add(propsMap.get(this));
                }
            }
            this.getContext().commitTransaction();
        } catch (Exception e) {
            this.getContext().abortTransaction();
            throw new SolvelorException("Operation failed. " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Pushes every user's property map for this entity, then every resource, onto the visitor.
     */
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {

        for (ooMap m : getDistributedPropertiesMaps()) {
            v.push(m);
        }

        for (Resource r : this.getResources()) {
            v.push(r);
        }
    }

    /**
     * Fixed value here; subclasses may override it.
     */
    public String getSerializedLocation() {
        return "/";
    }

    /**
     * Fixed value here; subclasses may override it.
     */
    protected String getSerializedType() {
        return "group";
    }

    /**
     * Stores the URI and UUID in the object dataset and attaches the merged properties map as an
     * attribute.
     */
    public SerializedObject tohdf5() {
        Map<String, Object> data;

        SerializedObject s = new SerializedObject(this);
        data = new HashMap<String, Object>();
        data.put("uri", this.getURIString());
        data.put("uuid", this.getUuid());

        s.addToObjectDataset(data);
        s.addAttribute(this.getProperties(), "properties");
        return s;
    }

    public String getSerializedName() {
        // Class.toString() yields "class " plus the qualified name; dropping 15 characters removes
        // "class solvelor.", so User gives "User_" plus the UUID.
        return this.getClass().toString().substring(15) + "_" + this.getUuid();
    }

    void accept(SolvelorVisitor v) {
        this.accept(v, false);
    }

    void debug(String s) {
        Solvelor.getLogger().debug(s);
    }

    /**
     * Pairs the reader thread's own DataContext with the source URI, so the supplied function can
     * resolve the relationship inside that thread's transaction.
     */
    public class RelationshipIterableContext {

        private DataContext context;
        private URI uri;

        public DataContext getContext() {
            return context;
        }

        public URI getURI() {
            return uri;
        }

        public RelationshipIterableContext(DataContext context, URI uri) {
            this.context = context;
            this.uri = uri;
        }
    }

    <T extends EntityBase> Iterable<T> getRelationshipIterable(final URI srcURI, final Function<RelationshipIterableContext, ToManyRelationship> f) {
        // Coordinator and user are captured on the calling thread, because the reader runs on
        // another thread with a fresh context.
        final DataStoreCoordinator dsc = getContext().getCoordinator();
        final User authUser = getContext().currentAuthenticatedUser();
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {

                // Each iterator() call gets its own queue and reader, so iterations run
                // independently.
                final BlockingQueue<ooId> queue = new LinkedBlockingDeque<ooId>(RELATIONSHIP_ITERATOR_QUEUE_SIZE);
                final Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        DataContext ctx = dsc.getContext();

                        try {
                            // Reuses the session's user entry when present and creates it when
                            // ooSessionDataNotFound is thrown, so the reader acts as the caller's
                            // user.
                            UserSessionData sessionData = (UserSessionData) ctx.getSession().getSessionData(DataContext.OVSessionAuthenticatedUserKey);
                            sessionData.setUser(authUser);
                        } catch (ooSessionDataNotFound e) {
                            ctx.getSession().setSessionData(DataContext.OVSessionAuthenticatedUserKey, new UserSessionData(authUser));
                        }

                        ctx.beginTransaction();
                        try {
                            for (Object o : f.apply(new RelationshipIterableContext(ctx, srcURI))) {
                                ooId oid = ((IooObj) o).getOid();
                                // put blocks while the queue holds
                                // RELATIONSHIP_ITERATOR_QUEUE_SIZE ids, pacing the reader to the
                                // consumer.
                                queue.put(oid);
                                // notifyAll wakes a consumer waiting on the queue's monitor; the
                                // call after the loop signals that reading has ended.
                                synchronized (queue) {
                                    queue.notifyAll();
                                }
                            }
                            synchronized (queue) {
                                queue.notifyAll();
                            }

                        } catch (ObjyRuntimeException e) {
                            // Database runtime errors go to DataContext.convertExceptionVector;
                            // other errors are wrapped and end the task.
                            DataContext.convertExceptionVector(e);
                        } catch (Exception e) {
                            throw new SolvelorException("Error iterating relationship", e);
                        } finally {
                            // Commit and close run on every path, so the reader's context is
                            // always released.
                            ctx.commitTransaction();
                            ctx.close();
                        }
                    }
                };

                // QueryIterator reads from the queue using the caller's context, and receives the
                // Future of the reader task.
                return new QueryIterator<T>(EntityBase.this.getContext(), queue, getExecutorService().submit(r));
            }
        };
    }

    ExecutorService getExecutorService() {
        return this.executorService;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks, then closes it.
     */
    ByteArrayOutputStream getByteOutputStream(InputStream is) {
        if (is == null) {
            throw new SolvelorException("InputStream is null.");
        }

        ByteArrayOutputStream bais = new ByteArrayOutputStream();

        try {
            byte[] byteChunk = new byte[4096];
            int n;

            // The loop ends when read returns 0 or -1.
            while ((n = is.read(byteChunk)) > 0) {
                bais.write(byteChunk, 0, n);
            }

            try {
                // The stream is closed only after a complete read; a read error leaves closing to
                // the caller.
                is.close();
            } catch (IOException e) {
                throw new SolvelorException(
                        "Error closing input stream to inputstream", e);

            }

        } catch (IOException e) {
            throw new SolvelorException(
                    "Failed while reading bytes from inputstream", e);

        }

        return bais;

    }
}
