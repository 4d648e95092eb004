/*
 * Owns one database Connection and hands out a DataContext per thread, each backed by its own
 * Session configured the same way and cached in a ConcurrentHashMap keyed by Thread. getContext
 * returns the calling thread's cached context or builds a new one; resetSessionOnContext swaps a
 * context's session for a freshly configured one, and closeContext tears a context down and drops
 * every map entry that points at it. close releases the calling thread's context before closing
 * the connection.
 */
package solvelor;

import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreCoordinator
{

    private Connection connection;
    private ConcurrentHashMap<Thread, DataContext> sessionMap;
    private static final String OV_SESSION_POOL = "OV_SESSION_POOL";

    private static void registerPackage(Connection connection)
    {
    }
    
    /**
     * Static, so the flag is shared by every coordinator in the JVM even though it is set through
     * an instance method.
     */
    private static boolean missingCentralPartitionErrorDisplayed = true;
    
    /**
     * Resolves the path to its canonical form, wrapping an IOException in SolvelorException, then
     * opens the connection with schema class creation and change switched off and field access
     * control enforced.
     */
    public static DataStoreCoordinator coordinatorWithConnectionFile(String connectionFilePath)
            throws DatabaseOpenException, DatabaseNotFoundException
    {
    	String connectionCanonicalPath = null;
    	try {
    		connectionCanonicalPath = new File(connectionFilePath).getCanonicalPath();
    	} catch (IOException e) {
    		throw new SolvelorException("Unable to find connection file.", e);
    	}
        Connection connection = Connection.open(connectionCanonicalPath, 2);
        connection.getSchemaPolicy().setCreateClassAllowed(false);
        connection.getSchemaPolicy().setChangeClassAllowed(false);
        connection.getSchemaPolicy().setFieldAccessControlEnforced(true);
        connection.setThreadPolicy(1);
        connection.setAMSUsage(1);
        connection.setPermitReadAhead(false);
        return new DataStoreCoordinator(connection);
    }

    DataStoreCoordinator(Connection connection) throws DatabaseOpenException, DatabaseNotFoundException
    {
        setConnection(connection);
        setSessionMap(new ConcurrentHashMap<Thread, DataContext>());
        registerPackage(this.connection);
    }
    
    void setMissingCentralPartitionErrorDisplayed(boolean displayed) {
    	missingCentralPartitionErrorDisplayed = displayed;
    }

    private synchronized Connection getConnection()
    {
        return connection;
    }

    private synchronized void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    private ConcurrentHashMap<Thread, DataContext> getSessionMap()
    {
        return sessionMap;
    }

    private void setSessionMap(ConcurrentHashMap<Thread, DataContext> sessionMap)
    {
        this.sessionMap = sessionMap;
    }

    public synchronized DataContext getContext()
    {
        return getContext(true);
    }

    /**
     * Synchronized so two threads cannot both miss the map and build sessions at once; a thread's
     * first call fixes its context until closeContext removes it. The session settings are
     * repeated in resetSessionOnContext, so keep the two in step.
     */
    protected synchronized DataContext getContext(boolean doCheckOnline)
    {
        if (getSessionMap().containsKey(Thread.currentThread())) return getSessionMap().get(
                Thread.currentThread());
        Session session = new Session();
        session.setRecoveryAutomatic(true);
		session.setSafeIteratorPolicy(true);
		session.setMrowMode(8);	
		session.setOpenMode(1);
		session.setWaitOption(180);
		session.setIndexMode(2);
		session.setClusterStrategy(new EncryptedDatabaseClusterStrategy());
        DataContext ctx = DataContext.getContext(session, this,doCheckOnline);
        getSessionMap().put(Thread.currentThread(), ctx);
        return ctx;
    }

    /**
     * Terminates the old session before the context gets a new one, leaving the context on a
     * session set up exactly as getContext sets one up.
     */
    protected synchronized void resetSessionOnContext(DataContext ctx) {
    	ctx.getSession().terminate();
    	Session session = new Session();
    	session.setRecoveryAutomatic(true);
    	session.setSafeIteratorPolicy(true);
    	session.setMrowMode(8);
    	session.setOpenMode(1);
    	session.setWaitOption(180);
    	session.setIndexMode(2);
    	session.setClusterStrategy(new EncryptedDatabaseClusterStrategy());
    	ctx.setSession(session);
    }
    
    /**
     * The thread list is read before logout and unregistering, and the session is terminated only
     * when exactly one thread was attached to it. Removing entries while iterating is allowed by
     * ConcurrentHashMap, and every key mapped to this context is dropped.
     */
    synchronized void closeContext(DataContext ctx)
    {
        Session s = ctx.getSession();
        Vector threads = s.threads();
        ctx.logout();
        ctx.unregisterWithSession(s);
        if (threads.size() == 1) s.terminate();
        for (Map.Entry<Thread, DataContext> e : getSessionMap().entrySet())
        {
            if (e.getValue() == ctx) getSessionMap().remove(e.getKey());
        }
    }

    /**
     * A DatabaseClosedException from an already closed connection is ignored, and the field is
     * nulled so later close or finalize calls skip it.
     */
    void close()
    {
        if (getSessionMap().containsKey(Thread.currentThread())) closeContext(getSessionMap()
                .get(Thread.currentThread()));
        if (getConnection() != null) try
        {
            getConnection().close();
        }
        catch (DatabaseClosedException e) {}
        setConnection(null);
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (getConnection() != null) getConnection().close();
        super.finalize();
    }

	boolean missingCentralPartitionErrorDisplayed() {
		return missingCentralPartitionErrorDisplayed;
	}

}
