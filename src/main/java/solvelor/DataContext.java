/*
 * Wraps one database session as a per-session context through which entity reads and writes pass.
 * Work is bracketed in nestable begin/commit transactions, and entities marked dirty are validated
 * before an outermost commit. Scans run on pooled threads, each in a second context from the
 * coordinator, and stream object ids through a bounded queue to an iterator the caller already
 * holds. The context registers itself in its session's data so getContextForSession and
 * currentContext can find it, and keeps the logged-in user there as well. It stores the central
 * partition name in federated preferences and moves database images and their weights between the
 * boot partition and that partition in goOffline and goOnline. close must be called to stop the
 * pool and hand the session back; afterwards isClosed is true and beginTransaction refuses to run.
 */
package solvelor;

import com.google.common.annotations.VisibleForTesting;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ExceptionInfo;
import com.objy.db.app.Session;
import com.objy.db.app.ooAPObj;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.ooSessionDataNotFound;
import com.calratec.ebuilder.expression.ExpressionTree;
import com.calratec.solvelor.expression.utils.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * <p>
 * All access to the data store is done through a DataContext. A DataContext for
 * a given user is open if and only if that user is logged in.
 * </p>
 * <p>
 * All Contexts must be closed. Be sure each context is closed in a finally
 * block, otherwise unexpected behavior may occur.
 * </p>
 * <p>
 * A DataContext uses a session in order to perform objectivity API operations
 * on the underlying database. This session can be obtained using
 * getSession(). Additionally, a DataContext object uses a
 * DataStoreCoordinator object in order to coordinate the opening of other
 * DataContexts and the acquisition of sessions. For more information, see
 * DataStoreCoordinator.
 * </p>
 * 
 * @see DataContextException
 * @see DataStoreCoordinator
 */
public class DataContext {

    /**
     * Preference key for the central partition's name in the federated database preferences node.
     * setAPForPrefNode writes it and getCentralPartition reads it.
     */
    private static final String SOLVELOR_CENTRAL_PARTITION_KEY = "SOLVELOR_CENTRAL_PARTITION";
    /**
     * Session behind every transaction of this context. close sets it to null, and setSession
     * replaces it.
     */
    private Session objySession;
    /**
     * Supplies the worker contexts used by background scans and takes this context back in close.
     * A null value here is exactly what isClosed tests.
     */
    private DataStoreCoordinator coordinator;
    /**
     * Entities passed to markDirty since the last full commit. validateDirtyObjects checks them
     * before an outermost commit. The set is emptied once a commit leaves no transaction open, and
     * on every abort.
     */
    private Set<EntityBase> dirtyObjects;
    /**
     * Session-data key of the UserSessionData holding the logged-in user. The query runnables
     * reuse it to copy this context's user into their worker context.
     */
    static final String OVSessionAuthenticatedUserKey = "OVSessionAuthenticatedUser";
    /**
     * Session-data key of the DataContextSessionData that links a session back to its context.
     */
    private static final String OVDataContextKey = "OVDataContextKey";
    private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";
    private static final String ProjectsDatabaseName = "OVProjects";
    private static final String SourcesDatabaseName = "OVProjects";
    private static final String LargeObjectsDatabaseName = "LargeObjectsMaps";
    /**
     * When true, validateDirtyObjects flags writable entities that fail validation as incomplete
     * instead of rejecting the commit. The constructor sets it to false.
     */
    private boolean lenientMode;
    /**
     * Created lazily by dbUtils on first use.
     */
    private DatabaseUtils dbLayout;
    /**
     * Cached thread pool that runs the query runnables submitted by query(Runnable, ...). close
     * shuts it down.
     */
    private ExecutorService executorService;
    /**
     * Capacity of each scan's hand-off queue. A worker blocks in put once 1000 ids are waiting
     * unread, so a slow consumer throttles the scan instead of buffering the whole result.
     */
    private static final int QUERY_QUEUE_SIZE = 1000;
    
    /**
     * Synchronized because pool threads running query runnables call it as well as the owning
     * thread, through isClosed and close.
     */
    synchronized DataStoreCoordinator getCoordinator() {
        return coordinator;
    }

    public Session getSession() {
        return objySession;
    }
    
    /**
     * Reached only through getContext. Fields are set first and registration comes last, so the
     * session data never points to a half-built context.
     */
    private DataContext(Session session, DataStoreCoordinator coordinator) {
        this.objySession = session;
        this.coordinator = coordinator;
        this.dirtyObjects = new HashSet<EntityBase>();
        this.executorService = Executors.newCachedThreadPool();
        // Contexts start in strict validation mode.
        this.setAllowsIncompleteData(false);
        // Overwrites any context an earlier call stored in this session's data, so
        // getContextForSession now returns this instance.
        registerContextWithSession(this.getSession());
        
    }

    /**
     * Swaps the session without re-registering. resetSession calls registerContextWithSession
     * afterwards so the new session's data points back here.
     */
    void setSession(Session s){
        this.objySession = s;
    }
    
    /**
     * Returns a context for the given session. If such a context already exist,
     * it is returned. Otherwise a new one is created and returned.
     * 
     * @param session
     * @param dsc
     *            the DataStoreCoordinator that will manage this context
     * @return the DataContext
     */
    static DataContext getContext(Session session,
                                  DataStoreCoordinator dsc, boolean doCheckOnline) {
        // When the session already has a registered context, that context is returned as is, and
        // dsc and doCheckOnline are ignored.
        if (DataContext.getContextForSession(session) != null) {
            return DataContext.getContextForSession(session);
        } else {
            DataContext dc = new DataContext(session, dsc);
            // If the boot partition is flagged online but the central partition is not accessible,
            // the flag is cleared here. Later inserts then fail early with OfflineInsertException
            // rather than trying to reach the central partition.
            if (doCheckOnline) {
                dc.beginWriteTransaction();
                try {
                    // getAP and checkOnline each open and commit their own nested transaction
                    // inside this write transaction.
                    if (dc.getAP().isOnline() && !dc.checkOnline()) {
                        dc.getAP().setOnline(false);
                    }
                    dc.commitTransaction();
                } catch (Exception e) {
                    // On failure the transaction is still committed rather than aborted, and then
                    // the original exception is rethrown wrapped.
                    dc.commitTransaction();
                    throw new SolvelorException(e.getMessage(), e);
                }
            }
            return dc;
        }
    }

    /**
     * Returns null in two cases: no data is stored under the key, or the stored data holds no
     * context (for example after unregisterWithSession).
     */
    static DataContext getContextForSession(Session session) {
        DataContextSessionData d = null;
        try {
            d = (DataContextSessionData)session
                            .getSessionData(OVDataContextKey);
        } catch (ooSessionDataNotFound e) {
            Solvelor.getLogger().debug(e.getMessage());
            return null;
        }
        if (d == null)
            return null;
        else
            return d.getContext();
    }

    /**
     * Reuses the existing session-data object when there is one, so a session never holds more
     * than one DataContextSessionData under this key.
     */
    private void registerContextWithSession(Session session) {
        DataContextSessionData sessionData;
        try {
            sessionData = (DataContextSessionData)session
                            .getSessionData(OVDataContextKey);
            sessionData.setContext(this);
        } catch (ooSessionDataNotFound e) {
            sessionData = new DataContextSessionData(this);
            session.setSessionData(OVDataContextKey, sessionData);
        }
    }

    /**
     * Retrieve the context associated with the current ooLocalSession.
     * 
     * @return context for the current ooLocalSession, or NULL if one does not
     *         exist.
     */
    static DataContext currentContext() {
        // Looks the context up from the calling thread's current session. Returns null when no
        // context was registered for it.
        return getContextForSession(Session.getCurrent());
    }

    /**
     * Lazy and unsynchronized. The first call creates a DatabaseUtils bound to this context, and
     * later calls reuse it.
     */
    DatabaseUtils dbUtils() {
        if (dbLayout == null) {
            dbLayout = new DatabaseUtils(this);
        }
        return dbLayout;
    }

    /**
     * Sets the partition in the "Federated Database Preferences" node to name.
     * 
     * @param name
     * @throws SolvelorException
     *             if name is empty or the partition is not accessible.
     */
    public void setCentralPartition(String name) {
        // A null or empty name is rejected before any transaction is opened.
        if (name == null || name.isEmpty())
            throw new SolvelorException("Name cannot be empty! Please try again.");
        this.beginTransaction();
        this.upgradeToReadWrite();
        try {
            Preferences p = Preferences.federatedDatabasePreferences();
            // -1 is the unused number argument. With a name given, setAPForPrefNode only checks
            // with lookupAP that the partition exists, then stores the name.
            setAPForPrefNode(p, name, -1);
            this.commitTransaction();
        } catch (Exception e) {
            // commitTransaction(msg) puts the message into its DataContextException only when no
            // transaction is open. The rethrown exception carries e's cause, not e itself.
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Numeric variant that runs without upgrading to read-write. getCentralPartition calls it from
     * inside its own transaction, so here it runs as a nested transaction.
     */
    void setCentralPartition(long number) {
        this.beginTransaction();
        try {
            Preferences p = Preferences.federatedDatabasePreferences();
            setAPForPrefNode(p, null, number);
            this.commitTransaction();
        } catch (Exception e) {
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage());
        }
    }
    
    /**
     * Set partition name for number in the given preferences node.
     * 
     * This method requires an open transaction.
     * 
     * @param node Preferences node in which to set the partition name
     * @param nameOrNull Partition name or NULL to infer from number
     * @param number Partition number or -1 if not applicable
     */
    protected void setAPForPrefNode(Preferences node, String nameOrNull, long number) {
        // With a null name, the partitions are scanned for the first whose number matches. For
        // example, number 3 among partitions 1, 3 and 5 picks partition 3's name, and a number
        // with no match throws. With a name, lookupAP serves only as an existence check, and any
        // failure there is rethrown as a SolvelorException.
        String pName = nameOrNull;
        if (null == pName) {
            @SuppressWarnings("unchecked")
            Iterator<ooAPObj> i = (Iterator<ooAPObj>) getFD().containedAPs();
            while (i.hasNext()) {
                ooAPObj ap = i.next();
                if (ap.getNumber() == number) {
                    pName = ap.getName();
                    break;
                }
            }
            if (null == pName)
                throw new SolvelorException("Could not retrieve the partition name with number "
                                   + number + ". Please make sure you are physically connected to this partition.");
        } else {
            try {
                getFD().lookupAP(pName);
            } catch (Exception e) {
                throw new SolvelorException("Partition "
                                   + pName
                                   + " does not exist or is not accessible. Please make sure you are physically connected to this partition.", e);
            }
        }
        // The name, not the number, is stored, so getCentralPartition later resolves the partition
        // with lookupAP.
        node.setStringForKey(SOLVELOR_CENTRAL_PARTITION_KEY, pName);
    }
    
    
    public void changePassword(String oldPassword, String newPassword,
                               String newPasswordRepeat)
                    throws UserAuthenticationException {
        // The new password and its repeat are compared first, before any database access or
        // re-authentication.
        if (!newPassword.equals(newPasswordRepeat))
            throw new SolvelorException("New passwords do not match");
        User current = this.currentAuthenticatedUser();
        // Re-authenticates the current user with the old password through authenticateUser, which
        // opens its own transactions. This must happen before the change transaction begins.
        if (!authenticateUser(current.getUsername(), oldPassword))
            throw new SolvelorException("Wrong password for user "
                               + this.currentAuthenticatedUser().getUsername());
        // On failure the change is aborted rather than committed, so the stored password stays as
        // it was.
        this.beginTransaction();
        try {
            current.setPassword(newPassword);
            this.commitTransaction();
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Unable to change password. "
                               + e.getMessage());
        }
    }


    /**
     * Authenticates the given user and makes it the session's authenticated
     * user.
     * 
     * @param username
     *            the username of the user to authenticate
     * @param password
     *            the password of the user to authenticate
     * @return true if the user was authenticated
     * @throws UserAuthenticationException
     */
    public boolean authenticateUser(String username, String password)
                    throws UserAuthenticationException {
        // First checks, in a short transaction of its own, that the users-and-groups database is
        // present. If it is missing, the caller gets a message saying the central server must be
        // reachable.
        this.beginTransaction();
        if (!this.getSession().getFD().hasDB(UserAndGroupsDatabaseName)) {
            this.commitTransaction();
            throw new SolvelorException(
                               "User does not exist. You must be online and connected to the central server to add a new user.");
        }
        this.commitTransaction();
        // Called between transactions because getUser opens and commits its own.
        User u = getUser(username);
        this.beginTransaction();
        try {
            if (u.checkPassword(password)) {
                this.setAuthenticatedUser(u);
                this.commitTransaction();
            } else {
                // This UserAuthenticationException is caught just below and rethrown as a
                // SolvelorException with the same message, so callers see "Incorrect password" as
                // a SolvelorException.
                throw new UserAuthenticationException("Incorrect password");
            }
        } catch (Exception e) {
            // Failure commits with the error message rather than aborting.
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage());
        }

        return true;
    }


    /**
     * Stores u in the existing UserSessionData, or creates one when the key is absent. An
     * ObjyRuntimeException from these session-data calls is reported as an already authenticated
     * user.
     */
    void setAuthenticatedUser(User u) throws UserAuthenticationException {
        try {
            UserSessionData sessionData = (UserSessionData)this.getSession()
                            .getSessionData(this.OVSessionAuthenticatedUserKey);
            sessionData.setUser(u);
        } catch (ooSessionDataNotFound e) {
            this.getSession().setSessionData(this.OVSessionAuthenticatedUserKey,
                                             new UserSessionData(u));
        } catch (ObjyRuntimeException e) {
            throw new UserAuthenticationException(
                               "A user is already authenticated");
        }
    }

    /**
     * Two-step lookup. First User.userWithName runs in one transaction; if that finds nothing, a
     * PQL scan of the users database for a matching userName runs in a second. The result is the
     * first match or null, and the finally block commits the second transaction on return and on
     * throw.
     */
    User getUser(String username) {
        this.beginTransaction();
        User u = User.userWithName(dbUtils().getUsersAndGroupsDB(), username);
        this.commitTransaction();
        if (u != null){
            return u;
        }else{
            this.beginTransaction();
            try{
                // pqlStringLiteral quotes and escapes the name, so a name such as O'Neil becomes
                // the literal 'O\'Neil' and stays a single string inside the predicate.
                Iterator<User> itr = dbUtils().getUsersAndGroupsDB().scan("solvelor.User", "userName == " + pqlStringLiteral(username));
                if (itr.hasNext()){
                    return itr.next();
                }else{
                    return null;
                }
            }catch(Exception e){
                throw new SolvelorException("Unable to scan for user. " + e.getMessage());
            }finally{
                this.commitTransaction();
            }
        }
    }


    public User currentAuthenticatedUser() {

        // Returns null in three cases: no session data under the key, the session itself is null
        // (after close, getSession returns null and the NullPointerException is caught), or the
        // stored data is null. Otherwise it returns whatever user the data holds, which is null
        // after logout.
        UserSessionData d = null;
        try {
            d = (UserSessionData)this.getSession().getSessionData(this.OVSessionAuthenticatedUserKey);
        } catch (ooSessionDataNotFound e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        if (d == null) {
            return null;
        } else
            return d.getUser();
    }

    public void logout() {
        if (this.currentAuthenticatedUser() != null) {
            // Clears the user inside the existing session data instead of removing it, so a later
            // setAuthenticatedUser reuses the same object.
            UserSessionData sessionData = (UserSessionData)this.getSession()
                            .getSessionData(this.OVSessionAuthenticatedUserKey);
            sessionData.setUser(null);
        }
    }

    ooFDObj getFD() {
        return this.getSession().getFD();
    }

    public SavedQuery getMyQuery(String name) {
        // Background query over the current user's database for saved queries with this name. It
        // returns the first one the scan yields, and null when there is none or a
        // SolvelorException was thrown, which is logged at debug level.
        try {
            Iterator<SavedQuery> i = this
                            .query(this.currentAuthenticatedUser().getUserDB(),
                                SavedQuery.class, "name == " + pqlStringLiteral(name));
            if (!i.hasNext())
                return null;
            else
                return i.next();
            
        } catch (SolvelorException e) {
            Solvelor.getLogger().debug(e.getMessage());
        }
        
        return null;
    }
    
    public SavedQuery[] getQueries(String name){
        // Same scan as getMyQuery but collects every match. The array is empty when nothing
        // matches or the query failed.
        ArrayList<SavedQuery> queries = new ArrayList<SavedQuery>();
        try {
            Iterator<SavedQuery> i = this
                            .query(this.currentAuthenticatedUser().getUserDB(),
                                SavedQuery.class, "name == " + pqlStringLiteral(name));
            while(i.hasNext())
                queries.add(i.next());
            
        } catch (SolvelorException e) {
            Solvelor.getLogger().debug(e.getMessage());
        }

        return queries.toArray(new SavedQuery[0]);
    }

    public SavedQuery insertQuery(String name, ExpressionTree expressionTree, boolean overwrite) {
        return insertQuery(name, expressionTree, overwrite, false);
    }

    /**
     * Serializes the tree into a byte array, turns its root expression into PQL and takes the
     * class under qualification as the result type. These three values then go to the six-argument
     * insertQuery.
     */
    private SavedQuery insertQuery(String name, ExpressionTree expressionTree, boolean overwrite, boolean synchronization) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            expressionTree.writeExpressionTree(objectOutputStream);
            return insertQuery(name,
                    expressionTree.getClassUnderQualification(),
                    core.generatePQL(expressionTree.getRootExpression()),
                    outputStream.toByteArray(),
                    overwrite,
                    synchronization);
        } catch (IOException e) {
            // Serialization IOExceptions are wrapped with the cause kept.
            throw new SolvelorException("Unable to serialize ExpressionTree: " + e.getMessage(), e);
        }
    }

    public SavedQuery insertSynchronizationQuery(String name, ExpressionTree expressionTree, boolean overwrite) {
        // The true flag marks the saved query so that runSynchronizedQueries runs it during
        // goOffline.
        return insertQuery(name, expressionTree, overwrite, true);
    }

    @Deprecated
    public SavedQuery insertQuery(String name, String resultType, String pql,
                                  byte[] expressionTreeData) {
        // The deprecated byte-array overloads all end in the six-argument insertQuery. Where not
        // given, overwrite and synchronization default to false.
        return this.insertQuery(name, resultType, pql, expressionTreeData,
                                false);
    }

    @Deprecated
    public SavedQuery insertQuery(String name, String resultType, String pql,
                                  byte[] expressionTreeData, boolean overwrite) {
        return this.insertQuery(name, resultType, pql, expressionTreeData, overwrite,
                false);
    }


    @Deprecated
    public SavedQuery insertSynchronizationQuery(String name, String resultType, String pql, byte[] expressionTreeData) {
        return insertSynchronizationQuery(name, resultType, pql, expressionTreeData, false);
    }

    @Deprecated
    public SavedQuery insertSynchronizationQuery(String name, String resultType, String pql, byte[] expressionTreeData, boolean overwrite) {
        return insertQuery(name, resultType, pql, expressionTreeData, overwrite, true);
    }

    SavedQuery insertQuery(String name, String resultType, String pql,
                           byte[] expressionTreeData, boolean overwrite, boolean synchronization) {
        // getMyQuery runs before the write transaction opens because it starts its own background
        // scan. After that there are three cases: no existing query inserts a new one in the
        // user's default container; an existing query with overwrite set and canWrite true is
        // updated in place; anything else throws. For example, an existing name with overwrite
        // false ends as "Failed to insert query" wrapping the "already exists" message.
        SavedQuery s = this.getMyQuery(name);
        this.beginWriteTransaction();
        try {
            if (s == null) {
                this.upgradeToReadWrite();
                return SavedQuery.insertSavedQuery(this.currentAuthenticatedUser().getUserDB().getDefaultContainer(), this.currentAuthenticatedUser(), name, resultType, pql, expressionTreeData, synchronization);
            } else {
                if (overwrite) {
                    if (s.canWrite()) {
                        s.setResultType(resultType);
                        s.setPredicateString(pql);
                        s.setExpressionTreeData(expressionTreeData);
                        s.setSynchronization(synchronization);
                        return s;
                    } else {
                        throw new SolvelorException("Permission denied to overwrite SavedQuery");
                    }
                } else {
                    throw new SolvelorException(
                            "A query with the name '" + name
                                    + "' already exists.");
                }
            }
        } catch (EntityValidationException e) {
            // Validation exceptions pass through unwrapped so callers still get the set of invalid
            // entities.
            this.abortTransaction();
            throw e;
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Failed to insert query", e);
        } finally {
            // Only paths that did not abort still have an open transaction. This commit validates
            // dirty objects, so in-place updates are checked here, after the return value was
            // chosen, and a validation failure thrown from here replaces that return.
            if (this.isActiveTransaction()) {
                this.commitTransaction();
            }
        }
    }


    public <T extends EntityBase> Iterator<T> query(SavedQuery s) {

        // The stored result type is mapped to a class with the "solvelor." prefix. For example,
        // "Project" resolves to solvelor.Project, and the stored predicate is then run through the
        // class-based query.
        String entityName = s.getResultType();
        String prefixedEntityName = prefixedQueryEntity(entityName);
        
        Class<? extends IEntityBase> entity;
        try {
            entity = (Class<? extends IEntityBase>) Class.forName(prefixedEntityName);
        } catch (ClassNotFoundException e) {            
            throw new SolvelorException(
                    entityName + " does not exist in the Solvelor database.");
        }
        
        return this.query(entity, s.getPredicateString());
    }

    public <T extends EntityBase> Iterator<T> query(ExpressionTree expressionTree) {
        // Same resolution as query(SavedQuery), but the PQL is generated fresh from the tree, so
        // nothing needs to be saved first.
        String entityName = expressionTree.getClassUnderQualification();
        String prefixedEntityName = prefixedQueryEntity(entityName);

        Class<? extends IEntityBase> entity;
        try {
            entity = (Class<? extends IEntityBase>) Class.forName(prefixedEntityName);
        } catch (ClassNotFoundException e) {
            throw new SolvelorException(
                    entityName + " does not exist in the Solvelor database.");
        }

        return this.query(entity, core.generatePQL(expressionTree.getRootExpression()));
    }

    /**
     * Adds "solvelor." only when missing: "Source" becomes "solvelor.Source", while
     * "solvelor.Source" stays unchanged.
     */
    private String prefixedQueryEntity(String entityName) {
        String prefixedEntityName;

        if(entityName.startsWith("solvelor.")) {
            prefixedEntityName = entityName;
        } else {
            prefixedEntityName = "solvelor." + entityName;
        }
        return prefixedEntityName;
    }

    @SuppressWarnings("rawtypes")
    @Deprecated
    public <T extends IEntityBase> Iterator<T> query(String entityName,
                                             String predicatePQL) {        
        
        // Deprecated name-based entry point. It resolves the class the same way and defers to
        // query(Class, String).
        String prefixedEntityName = prefixedQueryEntity(entityName);
        
        Class<? extends IEntityBase> entity;
        try {
            entity = (Class<? extends IEntityBase>) Class.forName(prefixedEntityName);
        } catch (ClassNotFoundException e) {            
            throw new SolvelorException(
                    entityName + " does not exist in the Solvelor database.");
        }
        
        return this.query(entity, predicatePQL);
    }

    public <T extends IEntityBase> Iterator<T> query(Class<? extends IEntityBase> entity,
                                          String predicatePQL) {

        // Chooses the scope from the entity type. Project scans the projects database and Source
        // the sources database. Experiment unions each project's filtered experiment list into a
        // HashSet, so duplicates collapse and order is lost. EpochGroup chains one container scan
        // per experiment database. Any other type scans the whole federation. isAssignableFrom
        // sends subclasses down the same branch, and the first matching check wins.
        if (Project.class.isAssignableFrom(entity))
            return (Iterator<T>)this.query(dbUtils().getProjectsDB(), entity, predicatePQL);
        else if (Source.class.isAssignableFrom(entity))
            return (Iterator<T>)this.query(dbUtils().getSourcesDB(), entity, predicatePQL);
        else if (Experiment.class.isAssignableFrom(entity)) {
            Set<Experiment> exps = new HashSet<Experiment>();
            for (Project p : this.getProjectList())
                exps.addAll(p.getExperimentList(predicatePQL));
            return (Iterator<T>)exps.iterator();
        }
        else if (EpochGroup.class.isAssignableFrom(entity)) {
            // Here the experiments are gathered without the predicate; it is applied only inside
            // each per-experiment container scan.
            Set<Experiment> exps = new HashSet<Experiment>();
            for (Project p : this.getProjectList())
                exps.addAll(p.getExperimentList());
            AggregateIterator i = new AggregateIterator<T>();
            for (Experiment exp : exps) {
                ooDBObj db = null;
                // The experiment's database is read in a short transaction; the scan launched
                // afterwards runs in its own worker context.
                this.beginTransaction();
                try {
                    db = exp.getExperimentDB();
                } finally {
                    this.commitTransaction();
                }
                i.addIterator(this.query(EpochGroup.container(db), entity,
                                    predicatePQL));
            }
            return (Iterator<T>) i;
        } else
            return (Iterator<T>) this.query(getFD(), entity, predicatePQL);
    }

    String getAuthenticatedUserKey() {
        return OVSessionAuthenticatedUserKey;
    }

    <T1 extends IEntityBase, T2> Iterator<T1> query(final T2 scope,
                                              final Class<? extends IEntityBase> entity,
                                              final String predicatePQL) {

        // Anonymous users are refused before anything is submitted. The federation, a database or
        // a container are the only accepted scopes; any other object throws with its toString in
        // the message.
        if(null == currentAuthenticatedUser())
        {
            throw new SolvelorException("Unauthenticated users can't read from the database");
        }
        if (scope instanceof ooFDObj || scope instanceof ooDBObj
                        || scope instanceof ooContObj) {
            // Each call gets its own bounded queue: the worker puts ids into it and the returned
            // QueryIterator reads them.
            final BlockingQueue<ooId> queue = new LinkedBlockingQueue<ooId>(
                            QUERY_QUEUE_SIZE);
            // A database or container scope is reduced to its oid in this context's transaction,
            // so the worker can reopen it through objectFrom in its own session. For a federation
            // scope the oid stays null and is not used.
            ooId localOID = null;
            this.beginTransaction();
            try {
                if (scope instanceof ooDBObj) {

                    localOID = ((ooDBObj)scope).getOid();

                } else if (scope instanceof ooContObj) {

                    localOID = ((ooContObj)scope).getOid();

                }
                this.commitTransaction();
            } catch (Exception e) {
                this.commitTransaction(e.getMessage());
                throw new SolvelorException(e.getMessage(), e);
            }
            final ooId oid = localOID;
            // Transformed once on the calling thread, using this context's authenticated user for
            // the my* rewrites in transformPQL.
            final String transformedPredicatePQL = transformPQL(predicatePQL);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The worker uses a separate context from the coordinator. This context's user
                    // is copied into the worker's session data, reusing or creating the
                    // UserSessionData, so the worker is authenticated as the caller.
                    DataContext ctx = getCoordinator().getContext();
                    try {
                        UserSessionData sessionData = (UserSessionData)ctx
                                        .getSession().getSessionData(
                                                        OVSessionAuthenticatedUserKey);
                        sessionData.setUser(currentAuthenticatedUser());
                    } catch (ooSessionDataNotFound e) {
                        ctx.getSession().setSessionData(
                                        OVSessionAuthenticatedUserKey,
                                        new UserSessionData(
                                                        currentAuthenticatedUser()));
                    }
                    ctx.beginTransaction();
                    try {
                        com.objy.db.app.Iterator itr = null;
                        // The branch follows the caller's scope kind. Database and container
                        // scopes are reopened from the oid inside the worker's own federation
                        // handle.
                        if (scope instanceof ooFDObj) {
                            itr = ctx.getSession().getFD()
                                            .scan(entity.getName(),
                                                  transformedPredicatePQL);
                        } else if (scope instanceof ooDBObj) {
                            ooDBObj dbScope = (ooDBObj)ctx.getSession().getFD()
                                            .objectFrom(oid);
                            itr = dbScope.scan(entity.getName(),
                                               transformedPredicatePQL);
                        } else if (scope instanceof ooContObj) {
                            ooContObj contScope = (ooContObj)ctx.getSession()
                                            .getFD().objectFrom(oid);
                            itr = contScope.scan(entity.getName(),
                                                 transformedPredicatePQL);
                        }
                        // Only oids cross threads, never the objects themselves. put blocks when
                        // the queue is full, and a notifyAll on the queue's monitor follows each
                        // put to wake threads waiting on it.
                        while (itr.hasNext()) {
                            ooId oid1 = ((ooObj)itr.next()).getOid();
                            queue.put(oid1);
                            synchronized (queue) {
                                queue.notifyAll();
                            }
                        }
                        // One last notifyAll after the scan ends, so a waiting thread is woken
                        // even when no ids or no further ids arrive.
                        synchronized (queue) {
                            queue.notifyAll();
                        }
                    } catch (ObjyRuntimeException e) {
                        // Database errors go through convertExceptionVector, which throws unless
                        // every entry is at level 1.
                        convertExceptionVector(e);
                    } catch (Exception e) {
                        throw new SolvelorException(e.getMessage());
                    } finally {
                        // The worker context is committed and closed on every path, which hands
                        // its session back to the coordinator.
                        ctx.commitTransaction();
                        ctx.close();
                    }

                }
            };
            // The iterator is returned right away, while the submitted worker may still be
            // scanning and filling the queue.
            QueryIterator i = new QueryIterator(this, queue);
            return this.query(r, i);
        } else
            throw new SolvelorException(
                    scope
                            + " cannot be used as a query scope.");

    }


    static void convertExceptionVector(ObjyRuntimeException e) {

        // The message starts with the exception's own message, then adds "Error <id>" and that
        // entry's message, each on its own line. If every entry is at level 1 the method returns
        // quietly; a single entry at another level, or a null vector, makes it throw with all
        // entries listed.
        Vector errors = e.errors();
        String msg = e.getMessage() + "\n";
        boolean onlyWarnings = true;
        if (errors != null) {
            Enumeration errs = errors.elements();
            ExceptionInfo ei = null;
            while (errs.hasMoreElements()) {
                ei = (ExceptionInfo)errs.nextElement();
                if (ei.getLevel() != 1)
                    onlyWarnings = false;
                msg = msg + "Error " + ei.getId() + "\n" + ei.getMessage()
                                + "\n";
            }
        }
        if (!onlyWarnings || errors == null)
            throw new SolvelorException(msg);

    }

    <T1 extends EntityBase, T2> Iterator<T1> query(Runnable r,
                                             DataContextQueryIterator<T1> queryIterator) {
        // The Future from the pool submission is handed to the iterator through setQueryTask, and
        // the iterator is returned before the runnable has finished.
        queryIterator.setQueryTask(getExecutorService().submit(r));
        return queryIterator;
    }

    Runnable getAuthenticateUserRunnable(final String username,
                                         final BlockingQueue<ooId> queue,
                                         final DataStoreCoordinator coordinator) {
        // Builds a runnable that scans the users database for a username on a context from the
        // given coordinator. It pushes each matching user's oid into the caller's queue, following
        // the same put and notify pattern as the generic query runnable.
        return new Runnable() {
            @Override
            public void run() {
                DataContext ctx = coordinator.getContext();
                try {
                    UserSessionData sessionData = (UserSessionData)ctx
                                    .getSession().getSessionData(
                                                    OVSessionAuthenticatedUserKey);
                    // currentAuthenticatedUser here refers to the enclosing context, whose user is
                    // copied into the worker context.
                    sessionData.setUser(currentAuthenticatedUser());
                } catch (ooSessionDataNotFound e) {
                    ctx.getSession().setSessionData(
                                    OVSessionAuthenticatedUserKey,
                                    new UserSessionData(currentAuthenticatedUser()));
                }
                ctx.beginTransaction();
                try {
                    com.objy.db.app.Iterator itr = ctx.dbUtils()
                                    .getUsersAndGroupsDB()
                                    .scan("solvelor.User", "userName == " + pqlStringLiteral(username));
                    while (itr.hasNext()) {
                        ooId oid = ((ooObj)itr.next()).getOid();
                        queue.put(oid);
                        synchronized (queue) {
                            queue.notifyAll();
                        }
                    }
                    synchronized (queue) {
                        queue.notifyAll();
                    }
                } catch (ObjyRuntimeException e) {
                    convertExceptionVector(e);
                } catch (Exception e) {
                    throw new SolvelorException(e.getMessage());
                } finally {
                    ctx.commitTransaction();
                    ctx.close();
                }
            }
        };
    }

    public IEntityBase objectWithURI(String uri) {
        try {
            // A malformed string is wrapped in a SolvelorException that keeps the original text
            // and the URISyntaxException as cause.
            return objectWithURI(new URI(uri));
        } catch (URISyntaxException e) {
            throw new SolvelorException(uri
                            + " is an invalid URI string", e);
        }
    }

    public IEntityBase objectWithURI(URI uri) {
        // Only the "solvelor" scheme is accepted, compared without case. The fragment prefixed
        // with "#" is used as an oid string. The path without its first and last character is
        // taken as the UUID, so a path of "/abc-123/" gives "abc-123".
        if (!uri.getScheme().equalsIgnoreCase("solvelor"))
            throw new SolvelorException(uri
                            + " does not represent an entity in the Solvelor database.");
        IEntityBase result = null;
        String uuid = null;
        this.beginTransaction();
        try {
            String oidString = "#" + uri.getFragment();
            uuid = uri.getPath().substring(1, uri.getPath().length() - 1);
            try {
                // A lookup that fails leaves result null instead of throwing, so the UUID fallback
                // below takes over.
                result = (EntityBase)this.getSession().getFD()
                                .objectFrom(oidString);
            } catch (ObjyRuntimeException e) {
                // could not be found! Bad URI
                result = null;
            }
        } finally {
            this.commitTransaction();
        }
        // The UUID search over the whole federation runs when the oid found nothing or found an
        // object whose UUID differs from the URI's.
        if (result == null || !result.getUuid().equals(uuid))
            result = objectWithUUID(uuid);
        return result;
    }


    public IEntityBase objectWithUUID(String uuid) {
        EntityBase result = null;
        // Scans the federation for entities with this UUID. None gives null, and a second match
        // throws instead of picking one.
        Iterator<EntityBase> itr = this.query(EntityBase.class, "uuid == "
                        + pqlStringLiteral(uuid));
        if (!itr.hasNext())
            return null;
        else {
            result = itr.next();
            if (itr.hasNext())
                throw new SolvelorException(
                                "More than one object instance has UUID " + uuid);
        }
        return result;
    }


    public void beginTransaction() {
        // A closed context cannot start work. Open mode 1 is set only when no transaction is
        // active, so a nested begin keeps the mode an outer transaction set, for example after
        // upgradeToReadWrite.
        if (this.isClosed())
            throw new SolvelorException(
                            "Context is closed. Cannot begin transaction");
        if (!this.isActiveTransaction())
            this.getSession().setOpenMode(1);
        // Each begin must be matched by a commit or abort, because the session counts nesting
        // levels (see isNestedTransaction). Every begin also enables non-quorum reads.
        this.getSession().begin();
        this.getSession().setAllowNonQuorumRead();
    }

    public void commitTransaction() {
        this.commitTransaction(true, "");
    }

    void commitTransaction(String msg) {
        this.commitTransaction(true, msg);
    }

    void commitTransaction(boolean validate) {
        this.commitTransaction(validate, "");
    }

    void commitTransaction(boolean validate, String errorMsg) {
        // Throws when no transaction is open, with errorMsg appended to the message.
        if (!this.isActiveTransaction())
            throw new DataContextException("No active transaction! " + errorMsg);
        try {            
            // Validation runs only on the outermost commit, so inner commits made by helpers such
            // as getAP or isOnline do not check changes that are still half-made.
            if (validate && !this.isNestedTransaction()) {
                validateDirtyObjects();
            }
            this.getSession().commit();
            // After an inner commit the session is still open, so the dirty set survives until the
            // outermost commit has validated it.
            if (!this.isActiveTransaction()) {
                clearDirtyObjects();
            }
        } catch (RuntimeException e) {
            this.abortTransaction();
            clearDirtyObjects();
            throw e;
        }
    }

    protected void clearDirtyObjects() {
        this.getMutableDirtyObjects().clear();
    }


    /**
     * Every dirty entity is validated. A failing one is either flagged incomplete (lenient mode
     * and writable) or collected. One EntityValidationException then reports all collected errors,
     * one per line, along with the invalid set; for example, two invalid entities in strict mode
     * produce a single exception with two lines.
     */
    private void validateDirtyObjects() {
        Set<EntityBase> invalid = new HashSet<EntityBase>();
        String msg = "";
        for (EntityBase e : this.getDirtyObjects()) {
            ValidationResult errors = e.validate();
            if (!errors.isValid()) {
                if (this.allowsIncompleteData() && e.canWrite()) {
                    e.setIncomplete(true);
                }
                else {
                    msg += errors.getErrors() + "\n";
                    invalid.add(e);
                }
            }
        }
        if (!invalid.isEmpty())
            throw new EntityValidationException(msg, invalid);
    }

    public void abortTransaction() {
        // Does nothing when no transaction is open. Otherwise the dirty set is cleared before the
        // session aborts.
        if (this.isActiveTransaction()) {
            this.clearDirtyObjects();
            this.getSession().abort();
        }
    }

    public boolean isActiveTransaction() {
        // The session's open state is taken to mean that a transaction is active.
        return this.getSession().isOpen();
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes a context the caller forgot to close. After close, getSession returns null, so
        // this guard skips closing twice.
        if (this.getSession() != null) {
            this.close();
        }
        super.finalize();
    }

    /**
     * Closes a data context. Should be called once users are finished with the
     * context. Must be called to close the context correctly and so it can be
     * reopened.
     */
    public void close() {
        // isClosed checks for a null coordinator, so repeated calls to close return at once.
        if (this.isClosed())
            return;
        ExecutorService e = this.getExecutorService();
        try {
            if (e != null) {
                e.shutdown();
                // Running query workers get up to three seconds to finish before shutdownNow
                // interrupts them. An InterruptedException is ignored and cleanup continues.
                if (!e.awaitTermination(3, TimeUnit.SECONDS))
                    e.shutdownNow();
            }
        } catch (InterruptedException ex) {
        }
        this.clearDirtyObjects();
        // The coordinator takes the context back before the fields are cleared. After that,
        // isClosed is true and getSession returns null.
        this.getCoordinator().closeContext(this);
        this.objySession = null;
        this.coordinator = null;
    }


    public boolean isClosed() {
        return this.getCoordinator() == null;
    }

    void unregisterWithSession(Session session) {
        // Clears the context inside this context's own session data, not the session passed in.
        // The data object stays, so getContextForSession then returns null.
        DataContextSessionData sessionData = (DataContextSessionData)this
                        .getSession().getSessionData(OVDataContextKey);
        sessionData.setContext(null);
    }
    
    /**
     * Create a new Project with the associated name and purpose.
     * @return The new Project
     */
    public Project insertProject(String name, String purpose, DateTime start) {
        // Delegates with no end date.
        return insertProject(name, purpose, start, null);
    }

    /**
     * Create a new Project with the associated name and purpose and,
     * optionally, an end date.
     * @return The new Project
     */
    public Project insertProject(String name, String purpose, DateTime start, DateTime end) {
        // The online check runs its own transaction before the write transaction begins.
        if (!this.isOnline())
            throw new OfflineInsertException();
        this.beginWriteTransaction();
        try {
            // Project.insertProject takes purpose before name, which is the reverse of this
            // method's parameter order.
            Project result = Project.insertProject(
                    dbUtils().getProjectsContainer(),
                    this.currentAuthenticatedUser(),
                    purpose,
                    name,
                    start,
                    end);
            this.commitTransaction();
            return result;
        } catch (SolvelorException e) {
            this.abortTransaction();
            throw e;
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Unable to insert project", e);
        }
    }

    public Source insertSource(String label) {
        if (!this.isOnline())
            throw new OfflineInsertException();
        this.beginWriteTransaction();
        try {
            // Same pattern as insertProject: refuse when offline, insert into the sources
            // container inside a write transaction, commit, and abort on failure.
            Source s = Source.insertSource(dbUtils().getSourcesContainer(),
                                           this.currentAuthenticatedUser(),
                                           label);
            this.commitTransaction();
            return s;
        } catch (SolvelorException e) {
            this.abortTransaction();
            throw e;
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }


    public User addUser(String username, String password)
                    throws SolvelorException {
        // Adding a user through the public API requires a logged-in user. Package callers can use
        // addUserUnauthenticated to skip that check.
        if (this.currentAuthenticatedUser() == null)
            throw new SolvelorException(
                               "You must be authenticated to add a user.");
        return addUserUnauthenticated(username, password);
    }


    User addUserUnauthenticated(String username, String password){
        this.upgradeToReadWrite();
        if (!this.isOnline()) {
            throw new OfflineInsertException();
        }
        User result = null;
        this.beginWriteTransaction();
        try {
            // A duplicate name is rejected inside the write transaction. That exception is then
            // caught and rewrapped as "Unable to add user."; the finally block commits only when
            // nothing aborted.
            if (User.userWithName(dbUtils().getUsersAndGroupsDB(), username) != null)
                throw new SolvelorException("User " + username
                                   + " already exists.");
            result = new User(dbUtils().getUsersAndGroupsDB(), username, password);

        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Unable to add user. " + e.getMessage(), e);
        }finally{
            if(this.isActiveTransaction()){
                this.commitTransaction();
            }
        }
        return result;
    }


    public Iterator<User> getUsersIterator() {
        // The predicate "true" matches every user in the users-and-groups database, and the scan
        // runs in the background.
        return this.query(dbUtils().getUsersAndGroupsDB(), User.class,
                      "true");
    }

    /**
     * Names are collected inside one transaction and then sorted in String natural order, where
     * uppercase letters come before lowercase.
     */
    public String[] getUsernames() {
        ArrayList<String> names = new ArrayList<String>();
        this.beginTransaction();
        try {
            Iterator<User> i = this.getUsersIterator();
            while (i.hasNext()) {
                names.add(i.next().getUsername());
            }
        } finally {
            this.commitTransaction();
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    Collection<EntityBase> getDirtyObjects() {
        // Read-only view for validation. The set changes only through markDirty and
        // clearDirtyObjects.
        return Collections.unmodifiableCollection(dirtyObjects);
    }
    
    private Set<EntityBase> getMutableDirtyObjects() {
        return dirtyObjects;
    }
    
    void markDirty(EntityBase o) {
        // Entities register themselves here when they change. Set semantics mean an entity marked
        // twice is still validated once.
        this.getMutableDirtyObjects().add(o);
    }
    
    public boolean allowsIncompleteData() {
        return lenientMode;
    }

    public void setAllowsIncompleteData(boolean allow) {
        this.lenientMode = allow;
    }

    boolean isNestedTransaction() {
        // True when the session is inside another transaction. For example, getAP's begin during a
        // write transaction gives a nest count of 2.
        return this.getSession().nestCount() > 1;
    }

    public Project[] getProjects(String projectName){
        return this.getProjectList(projectName).toArray(new Project[0]);
    }
    
    protected List<Project> getProjectList(String projectName) {
        return scanProjects("name == " + pqlStringLiteral(projectName));
    }

    private List<Project> scanProjects(String pql) {
        // Background query over the projects database, with each result checked with isValid in a
        // short transaction. Null and invalid projects are dropped, and the rest are sorted by
        // start time and returned unmodifiable. The empty predicate used by getProjectList()
        // returns every project.
        Iterator<Project> itr = this.query(
                                dbUtils().getProjectsDB(),
                                Project.class, pql);

        List<Project> result = new LinkedList<Project>();
        while(itr.hasNext()){
            Project current = itr.next();
            this.beginTransaction();
            if (null != current && current.isValid()){
                result.add(current);
            }
            this.commitTransaction();
        }
        Collections.sort(result, TimelineElement.startTimeComparator());
        return Collections.unmodifiableList(result);
    }

    public Source[] getSources() {
        return scanSources("").toArray(new Source[0]);
    }

    public Source[] getSources(String sourceLabel) {
        return getSourceList(sourceLabel).toArray(new Source[0]);
    }

    protected List<Source> getSourceList(String SourceLabel) {
        return scanSources("label == " + pqlStringLiteral(SourceLabel));
    }

    private List<Source> scanSources(String pql) {
        // Same as scanProjects for sources, but results use Source's natural order. Here the
        // transaction opens before next() is called.
        Iterator<EntityBase> itr = this.query(
                                dbUtils().getSourcesDB(),
                                Source.class, pql);
        List<Source> result = new LinkedList<Source>();
        while(itr.hasNext()){
            this.beginTransaction();
            Source current = (Source)itr.next();
            if (null != current && current.isValid()){
                result.add(current);
            }
            this.commitTransaction();
        }
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    public Project[] getProjects() {
        return getProjectList().toArray(new Project[0]);
    }

    protected List<Project> getProjectList(){
        return scanProjects("");
    }

    public KeywordTag[] getTags() {
        ArrayList<KeywordTag> l = new ArrayList<KeywordTag>(this.getTagCollection());
        return l.toArray(new KeywordTag[0]);
    }
    
    protected Collection<KeywordTag> getTagCollection() {
        this.beginTransaction();
        try {
        HashMap<String, KeywordTag> taglist = new HashMap<String, KeywordTag>();
        // Scans only the current user's database. Tags are keyed by their text, so two tags with
        // the same text collapse to whichever the scan yields last.
        com.objy.db.app.Iterator itr = this.currentAuthenticatedUser().getUserDB().scan("solvelor.KeywordTag","");
        while(itr.hasNext()){
            KeywordTag tag = (KeywordTag)itr.next();
            taglist.put(tag.getTag(), tag);
        }
        this.commitTransaction();
        return taglist.values();
        } catch (Exception e) {
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    public IAnnotation[] getAnnotationsWithTag(String label) {
        return this.getAnnotationSet(label).toArray(new Annotation[0]);
    }
    
    Set<IAnnotation> getAnnotationSet(String label) {
        this.beginTransaction();
        try {
            Set<IAnnotation> annotations = new HashSet<IAnnotation>();
            // Searches the whole federation for tags with this text through the deprecated
            // name-based query, and unions the Annotation objects each tag is attached to.
            Iterator<KeywordTag> tagItr = this.query("solvelor.KeywordTag", "tag == " + pqlStringLiteral(label));
            while (tagItr.hasNext()){
                KeywordTag annotationLabel = tagItr.next();
                annotations.addAll((Collection<? extends IAnnotation>) annotationLabel.getTaggedSet(Annotation.class));
            }
            return annotations;
        } finally {
            this.commitTransaction();
        }
    }

    public IAnnotation[] getMyAnnotationsWithTag(String label) {
        return this.getMyAnnotationSet(label).toArray(new Annotation[0]);
    }
    
    Set<IAnnotation> getMyAnnotationSet(String label) {
        this.beginTransaction();
        try {
            // Uses only the current user's own tag with this text, looked up through
            // KeywordTag.keywordTagWithTag.
            KeywordTag annotationLabel = KeywordTag.keywordTagWithTag(label, currentAuthenticatedUser());
            return (Set<IAnnotation>) annotationLabel.getTaggedSet(Annotation.class);
        } finally {
            this.commitTransaction();
        }
    }

    public ITaggableEntityBase[] getTaggedObjects(String tag) {
        return this.getTaggedObjectSet(tag).toArray(new TaggableEntityBase[0]);
    }

    protected Set<ITaggableEntityBase> getTaggedObjectSet(String tag) {
        this.beginTransaction();
        Set<ITaggableEntityBase> objects = new HashSet<ITaggableEntityBase>();
        try {
            // Unlike getAllTaggedObjectsSet, this scans only the current user's database, directly
            // on this thread rather than through a background query.
            Iterator<KeywordTag> itr = this.currentAuthenticatedUser().getUserDB().scan("solvelor.KeywordTag", "tag == " + pqlStringLiteral(tag));
            while(itr.hasNext()){
                KeywordTag t = itr.next();
                objects.addAll(t.getTaggedSet());
            }
            this.commitTransaction();
            return objects;
        } catch (Exception e) {
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
    }
    
    public ITaggableEntityBase[] getAllTaggedObjects(String tag) {
        return this.getAllTaggedObjectsSet(tag).toArray(new TaggableEntityBase[0]);
    }
    
    protected Set<ITaggableEntityBase> getAllTaggedObjectsSet(String tag) {
        // Federation-wide search with no transaction opened here; the result is the union of
        // everything tagged by each matching tag.
        Iterator<KeywordTag> itr = this.query(
                    "solvelor.KeywordTag", "tag == " + pqlStringLiteral(tag));
        Set<ITaggableEntityBase> objects = new HashSet<ITaggableEntityBase>();
        while(itr.hasNext()){
            KeywordTag t = itr.next();
            objects.addAll(t.getTaggedSet());
        }
        return objects;
    }

    public String[] getAllStringTags() {
        // Unique tag texts across all users, in HashMap key order.
        return this.getAllTagsMap().keySet().toArray(new String[0]);
    }

    public String[] getMyStringTags() {
        return this.getMyTagStringSet(this.currentAuthenticatedUser()).toArray(new String[0]);
    }

    public String[] getMyTags() {
        // Returns the same result as getMyStringTags.
        return this.getMyTagStringSet(this.currentAuthenticatedUser()).toArray(new String[0]);
    }

    public KeywordTag[] getAllTags() {
        ArrayList<KeywordTag> l = new ArrayList<KeywordTag>(this.getAllTagsCollection());
        return l.toArray(new KeywordTag[0]);
    }
    

    protected Collection<KeywordTag> getAllTagsCollection() {
        return this.getAllTagsMap().values();
    }

    protected Map<String, KeywordTag> getAllTagsMap(){
        HashMap<String, KeywordTag> taglist = new HashMap<String, KeywordTag>();
        this.beginTransaction();
        // The outer transaction stays open while each user's tags container is scanned in the
        // background. Tags are merged by text, so the last user scanned wins for a given text.
        Iterator<User> useritr = this.getUsersIterator();
        try{
        while(useritr.hasNext()){
            Iterator<KeywordTag> itr = this.query(useritr.next().getTagsContainer(),KeywordTag.class,"");
            while(itr.hasNext()){
                KeywordTag tag = itr.next();
                taglist.put(tag.getTag(), tag);
            }
        }
        }finally{
            this.commitTransaction();
        }
        return taglist;
    }
    
    protected Set<KeywordTag> getMyTagsSet(User u) {
        Set<KeywordTag> tagSet = new HashSet<KeywordTag>();
        this.beginTransaction();
        try {
            // Collects the tag objects from the given user's tags container, not necessarily the
            // logged-in user's.
            Iterator<KeywordTag> itr = this.query(
                        u.getTagsContainer(),
                        KeywordTag.class, "");
            while(itr.hasNext()){
                tagSet.add(itr.next());
            }
        }finally{
            this.commitTransaction();
        }
        return tagSet;
    }

    protected Set<String> getMyTagStringSet(User u) {
        Set<String> tagSet = new HashSet<String>();
        this.beginTransaction();
        try {
            // Same scan as getMyTagsSet, but keeps only the tag texts.
            Iterator<KeywordTag> itr = this.query(
                        u.getTagsContainer(),
                        KeywordTag.class, "");
            while(itr.hasNext()){
                tagSet.add(itr.next().getTag());
            }
        }finally{
            this.commitTransaction();
        }
        return tagSet;
    }

    ExecutorService getExecutorService() {
        return executorService;
    }

    public SerializedObject[] tohdf5(Object[] list) {
        hdf5Visitor v = new hdf5Visitor();
        for(Object o : list){
            // Only database objects are pushed to the visitor, with flag true; other elements are
            // skipped without error. The result array follows the visitor's set order.
            if(o instanceof ooObj){
                v.push((ooObj)o,true);
            }
        }
        Set<SerializedObject> set = v.getResultSet();
        return set.toArray(new SerializedObject[0]);
    }

    public SerializedObject[] tohdf5(Iterator i) {
        hdf5Visitor v = new hdf5Visitor();
        while(i.hasNext()){
            Object o = i.next();
            if(o instanceof ooObj){
                v.push((ooObj)o,true);
            }
        }
        Set<SerializedObject> set = v.getResultSet();
        return set.toArray(new SerializedObject[0]);
    }

    public void help() {
        ApiHelpLoader.BrowseClassJavaDoc(getClass());
    }
    
    protected boolean isOnline() {
        this.beginTransaction();
        boolean isOnline = false;
        try{
            // Reads the boot partition's online flag; getAP nests its own transaction inside this
            // one.
            isOnline = this.getAP().isOnline();
            this.commitTransaction();
            return isOnline;
        }catch(Exception e){
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    protected boolean checkOnline() {
        // Being online is judged by whether the central partition is accessible.
        // getCentralPartition may first pick and store a default partition.
        return getCentralPartition().isAccessible();
    }

    protected void resetSession() {
        // The coordinator swaps this context's session. The context is then registered with the
        // new session, whose data does not yet point back here.
        getCoordinator().resetSessionOnContext(this);
        registerContextWithSession(this.getSession());
    }
    
    protected void goOffline(boolean includeResources, boolean includeResponses) {
        ooDBObj userDB = this.currentAuthenticatedUser().getUserDB();
        DBVisitor v = new DBVisitor(this, includeResources, includeResponses);
        goOffline(v, userDB);
    }

    protected void goOffline() {
        // Default: resources are excluded and responses are included.
        goOffline(false, true);
    }

    protected void goOffline(DBVisitor v, ooDBObj userDB) {

        // Returns at once when already offline. When the boot partition differs from the central
        // one, the steps are: the synchronization queries collect databases, replicas move to this
        // partition, the user database's weight moves local, and local images outside the set are
        // removed. The partition is then flagged offline, and the user is reloaded in a fresh
        // session.
        if (!this.isOnline())
            return;
        ooAPObj localAP = getAP();
        ooAPObj centralServer = null;
        this.beginTransaction();
        try {
            // If the central partition cannot be reached, an error is logged and the method
            // returns without going offline; the finally block still commits.
            centralServer = this.getCentralPartition();
        } catch (Exception e) {
            Solvelor.getLogger().error("Could not reach the central partition. Local databases were not synced. " + e.getMessage());
            return;
        }finally{
            this.commitTransaction();
        }
        if (!localAP.equals(centralServer)) {
            Solvelor.getLogger().info("Running synchronization queries....");
            runSynchronizedQueries(v, userDB);
            HashSet<ooDBObj> databasesToSynchronize = new HashSet<ooDBObj>();
            this.beginTransaction();
            try {
                databasesToSynchronize = v.getResultSet();
                // add users and groups database
                databasesToSynchronize.add(this.dbUtils().getUsersAndGroupsDB());
                // add OVProjects database
                databasesToSynchronize.add(this.dbUtils().getProjectsDB());
            } finally {
                this.commitTransaction();
            }
            Solvelor.getLogger().info("Downloading data from central server....");
            for (ooDBObj db : databasesToSynchronize) {
                // Each collected database gets an image on the local partition; transferQuorum
                // then sets the central image's weight to 16383 and the local one's to 1.
                replicateDB(db, centralServer, localAP);
                transferQuorum(db, localAP, centralServer);
            }
            // The user database is weighted the other way: the local image gets 16383 and the
            // central image gets 1.
            transferQuorum(userDB, centralServer, localAP);
            databasesToSynchronize.add(userDB);
            Solvelor.getLogger().info("Copying modified local data to central server if any....");
            // Local images of databases outside the set are copied to the central partition when
            // it lacks them, then deleted locally. The user database was just added to the set, so
            // it is kept.
            removeOldDBs(databasesToSynchronize, localAP, centralServer);            
            
        }
        Solvelor.getLogger().info("Setting machine offline....");
        this.beginTransaction();
        try{
            this.upgradeToReadWrite();
            this.getAP().setOnline(false);
            // The RPC timeout is set to 50 here, against 5000 in goOnline.
            this.setTimeout(50);
            this.commitTransaction();
        }catch(Exception e){
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
        this.beginTransaction();
        UserSessionData sessionData = (UserSessionData) this.getSession().getSessionData(OVSessionAuthenticatedUserKey);
        // The user's oid is taken before resetSession, so the same user can be fetched with
        // objectFrom in the new session and stored in that session's data.
        ooId userid = sessionData.getUser().getOid();
        this.commitTransaction();
        this.resetSession();
        this.beginTransaction();
        User u = (User) this.getSession().getFD().objectFrom(userid);
        this.getSession().setSessionData(OVSessionAuthenticatedUserKey, new UserSessionData(u));
        this.commitTransaction();
        Solvelor.getLogger().info("Done");
    }
    
    void setTimeout(long l) {
        this.getSession().setRPCTimeout(l);
    }
    protected String getCentralPartitionName() {
        return getCentralPartition().getName();
    }

    ooAPObj getCentralPartition() {
        ooAPObj centralPartition = null;
        // Reads the stored partition name. When none is set, the lowest-numbered partition is
        // chosen and stored through setCentralPartition(number) as a nested transaction, and a
        // warning is logged once per coordinator.
        this.beginTransaction();
        try {
            String central_partition_name = Preferences.federatedDatabasePreferences().getStringForKey(SOLVELOR_CENTRAL_PARTITION_KEY);
            if (central_partition_name == null) {
                // If the name has not been set, set it to a default
                // partition here.
                // currently defined as the partition with lowest number
                @SuppressWarnings("unchecked")
                Iterator<ooAPObj> i = (Iterator<ooAPObj>)this.getFD().containedAPs();
                long min = Long.MAX_VALUE;
                // The loop stops once the minimum reaches 1 or less. For example, with partitions
                // numbered 4, 1 and 7 in that order it stops after 1, and partition 7 is never
                // read.
                while (i.hasNext() && min > 1) {
                    ooAPObj ap = i.next();
                    if (ap.getNumber() < min) {
                        min = ap.getNumber();
                        centralPartition = ap;
                    }
                }
                this.setCentralPartition(centralPartition.getNumber());
                if (!this.getCoordinator().missingCentralPartitionErrorDisplayed()) {
                    Solvelor.getLogger().warn("Central partition not properly set! Using "
                                           + centralPartition.getName()
                                           + " as central partition. If this is correct, no further action is required. If you need to change the central parition, use setCentralPartition(partitionName) or setCentralPartition(partitionNumber) "
                                           + "while being physically connected to the partition.");
                    this.getCoordinator().setMissingCentralPartitionErrorDisplayed(true);
                }
                
            } else {
                 // A stored name is resolved with lookupAP; a partition that cannot be reached
                 // makes this throw, and the exception is wrapped below.
                 centralPartition = this.getFD().lookupAP(central_partition_name);
            }
            this.commitTransaction();
            return centralPartition;
        } catch (Exception e) {
            this.commitTransaction(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }        
    }
    
    void runSynchronizedQueries(DBVisitor v, ooDBObj userDB) {
        // Scans the user database for saved queries with active == true and throws when there are
        // none. Only those marked as synchronization queries run, and every object they return is
        // pushed to the visitor with flag true. If active queries exist but none is a
        // synchronization query, nothing is pushed and no exception is thrown.
        Iterator<SavedQuery> queryIterator = this.query(userDB, SavedQuery.class,
                "active == true");

        if (!queryIterator.hasNext())
            throw new SolvelorException("Must have at least one synchronization query");

        while (queryIterator.hasNext()) {
            SavedQuery q = queryIterator.next();
            if(!q.isSynchronizationQuery()){
                continue;
            }
            Iterator itr = this.query(q);
            while (itr.hasNext()) {
                ooObj o = (ooObj)itr.next();
                // set objects and their containers to be copied
                v.push(o, true);
            }
        }
    }

    void transferQuorum(ooDBObj db, ooAPObj fromAP, ooAPObj toAP) {
        this.beginWriteTransaction();
        try {
            // The toAP image gets weight 16383 and the fromAP image weight 1, each created with
            // replicate when missing. Then toAP's image is made part of the quorum. For example,
            // transferQuorum(db, local, central) leaves the central image with the heavier weight.
            if (db.hasImageIn(toAP))
                db.setImageWeight(toAP, 16383L);
            else
                db.replicate(toAP, "", "", 16383L);

            if (db.hasImageIn(fromAP))
                db.setImageWeight(fromAP, 1L);
            else
                db.replicate(fromAP, "", "", 1L);
            db.ensureImageInQuorum(toAP);
            this.commitTransaction();
        } catch (SolvelorException e) {
            this.abortTransaction();
            throw e;
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException(e.getMessage(), e.getCause());
        }
    }

    void replicateDB(ooDBObj db, ooAPObj fromAP, ooAPObj toAP) {
        this.beginWriteTransaction();
        try {
            // Creates an image with weight 1 on toAP only when none exists, then makes sure that
            // image is in the quorum.
            if (!db.hasImageIn(toAP))
                db.replicate(toAP, "", "", 1L);
            db.ensureImageInQuorum(toAP);
            this.commitTransaction();
        } catch (SolvelorException e) {
            this.abortTransaction();
            throw e;
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException(e.getMessage(), e.getCause());
        }
    }

    protected void removeOldDBs(HashSet<ooDBObj> newDBs, ooAPObj ap, ooAPObj centralServer) {
        this.beginTransaction();
        try{
            // Goes through every database image held by ap. An image whose database is not in
            // newDBs is copied to centralServer first if the central partition has no image of it,
            // and then the image on ap is deleted. replicateDB runs as a nested write transaction
            // inside this loop.
            Iterator<ooDBObj> i = ap.imagesContainedIn();
            while (i.hasNext()) {
                ooDBObj db = i.next();
                // delete all images that are not in the new DB set
                if (!newDBs.contains(db)) {
                    try {
                        if (!db.hasImageIn(centralServer))
                            replicateDB(db, ap, centralServer);
                        db.deleteImage(ap, false);
                    } catch (Exception e) {
                        this.abortTransaction();
                        throw new SolvelorException(e.getMessage(), e.getCause());
                    }
                }
            }
            this.commitTransaction();
        }catch(Exception e){
            this.abortTransaction();
            throw new SolvelorException(e.getMessage(), e.getCause());
        }
    }
    
    protected ooAPObj getAP() {
        this.beginTransaction();
        try{
            // Returns the federation's boot partition. The finally block commits this possibly
            // nested transaction even on a normal return.
            return this.getSession().getFD().getBootAP();
        }catch(Exception e){
            throw new SolvelorException("Could not get boot autonomous partition. " + e.getMessage(), e);
        }finally{
            this.commitTransaction();
        }
    }

    protected void goOnline() {
        // Does nothing when already online. It first resolves the central partition, setting a
        // default if needed. The boot partition is then flagged online between offline-mode
        // changes to 0 and back to 1, and the RPC timeout is set to 5000.
        if (this.isOnline())
            return;
        this.beginTransaction();
        this.upgradeToReadWrite();
        try {
            this.getCentralPartition();
            this.getSession().setOfflineMode(0);
            this.getAP().setOnline(true);
            this.getSession().setOfflineMode(1);
            this.setTimeout(5000);
            this.commitTransaction();
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Could not go online. " + e.getMessage(), e);
        }
        this.beginTransaction();
        try {
            ooAPObj localAP = this.getAP();
            ooAPObj centralServer = getCentralPartition();
            // In a second transaction, every image on the local partition has its weight moved to
            // the central partition, but only when the boot partition is not itself the central
            // one.
            if (localAP.getNumber() != centralServer.getNumber()) {
                Iterator<ooDBObj> dbitr = localAP.imagesContainedIn();
                while (dbitr.hasNext()) {
                    transferQuorum(dbitr.next(), localAP, centralServer);
                }
            }
            this.commitTransaction();
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Could not go online. " + e.getMessage(), e);
        }
    }

    /*
     * Transform PQL to include the id parameter of 'this'
     * @param original
     * @return 
     *
     */
    @VisibleForTesting
    String transformPQL(String original) { 
        // Rewrites, in three passes. For each of the six names, a call with one quoted argument or
        // no argument gains the argument #0-0-0-0, so keywords('a') becomes keywords('a',#0-0-0-0)
        // and notes() becomes notes(#0-0-0-0). The bare word this outside quoted strings becomes
        // #0-0-0-0. my* calls become the upper-case base name with the current user's oid string
        // added.
        String converted = original;

        String[] distributedTransformations = {
            "keywords",
            "derivedresponses",
            "timelineannotations",
            "notes",
            "analysisrecords",
            "properties"
        };

        // These patterns also match inside the my* names: mykeywords('a') becomes
        // mykeywords('a',#0-0-0-0), which the third pass then completes. Because of (?i) any case
        // matches, but the replacement always writes the name in lower case.
        for(String toReplace : distributedTransformations) {
            converted = converted.replaceAll(
                    "(?i)"+toReplace+"\\((\\'[^,\\)]+\\')\\)",
                    toReplace+"($1,#0-0-0-0)");

            converted = converted.replaceAll(
                    "(?i)"+toReplace+"\\(\\)",
                    toReplace+"(#0-0-0-0)");

        }

        // The lookahead requires the rest of the string to consist of non-quote characters,
        // escapes or complete quoted strings. So this is replaced only outside a literal: in this
        // == 'this', only the first this changes. The match is case-sensitive.
        converted = converted.replaceAll("\\bthis\\b(?=(?:[^'\\\\]|\\\\.|'(?:[^'\\\\]|\\\\.)*+')*+$)", "#0-0-0-0");


        String[] currentUserDistributedTransformations = {
                "mykeywords",
                "myderivedresponses",
                "mytimelineannotations",
                "mynotes",
                "myanalysisrecords",
                "myproperties"
        };

        Map<String, String> currentUserTransformations = new HashMap<String, String>();
        currentUserTransformations.put("mykeywords", "keywords");
        currentUserTransformations.put("myderivedresponses", "derivedresponses");
        currentUserTransformations.put("mytimelineannotations", "timelineannotations");
        currentUserTransformations.put("mynotes", "notes");
        currentUserTransformations.put("myanalysisrecords", "analysisrecords");
        currentUserTransformations.put("myproperties", "properties");

        // Continuing the example, mykeywords('a',#0-0-0-0) becomes KEYWORDS('a',#0-0-0-0,<user
        // oid>), and mynotes(this), already mynotes(#0-0-0-0), becomes NOTES(#0-0-0-0,<user oid>).
        // An optional opening parenthesis before the name is captured and written back.
        for (String toReplace : currentUserDistributedTransformations) {
            converted = converted.replaceAll(
                    "(?i)(\\(?)"+toReplace+"\\(([\\'\"].*[\\'\"]\\,)*?(#\\d+-\\d+-\\d+-\\d+|[\\w\\.]+)\\)",
                    "$1"+currentUserTransformations.get(toReplace).toUpperCase()+"($2$3,"+
                            this.currentAuthenticatedUser().getOidString()+")");
        }
        return converted;
    }

    public static String escapeBackslashCharacter(String pql) {
        // Doubles every backslash, so a\b becomes a\\b.
        return pql.replaceAll("\\\\", "\\\\\\\\");
    }

    private static String pqlStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added in front of a quote. For example, it's becomes 'it\'s', and a null
        // value becomes 'null'.
        return "'" + escapeBackslashCharacter(String.valueOf(value)).replace("'", "\\'") + "'";
    }

    /**
     * Set the default Federated Database encryption key.
     *
     * Setting the default encryption key for the federated database to null
     * explicitly disables encryption by default
     * @param keyId Encryption key identifier or null
     */
    public void setDefaultEncryptionKey(String keyId) {
        this.beginTransaction();
        this.upgradeToReadWrite();
        try {
            // Whether the projects database existed is read before getProjectsDB(keyId) is called.
            // The key is applied with EncryptionKeyUtilities only when that database already
            // existed.
            boolean existing = this.dbUtils().hasProjectsDB();
            ooDBObj projectsDB = this.dbUtils().getProjectsDB(keyId);

            if(existing)
                EncryptionKeyUtilities.setDefaultEncryptionKey(projectsDB, keyId);
            this.commitTransaction();

            // The key id, which may be null, is stored in a second transaction of its own. A
            // failure in either step aborts whatever transaction is open and wraps the error.
            this.beginTransaction();
            Preferences.federatedDatabasePreferences().setStringForKey("SOLVELOR_DEFAULT_ENCRYPTION_KEY_ID", keyId);
            this.commitTransaction();
        } catch (Exception e) {
            this.abortTransaction();
            throw new SolvelorException("Unable to set Federated Database default encryption key: " + e.getMessage(), e);
        }
    }

    void upgradeToReadWrite() {
        // Open mode 2 is set on the session. beginTransaction resets the mode to 1 only when no
        // transaction is active, so an upgrade inside an open transaction also holds for nested
        // begins.
        this.getSession().setOpenMode(2);
    }
    
    void beginWriteTransaction() {
        // Begins first, then upgrades. The reverse order would let beginTransaction's reset to
        // mode 1 undo the upgrade when no transaction was open.
        this.beginTransaction();
        this.upgradeToReadWrite();
    }

}
