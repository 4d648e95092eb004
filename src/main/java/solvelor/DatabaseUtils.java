/*
 * Looks up the store's fixed databases and containers by name and creates any that are missing,
 * running each step through EntityBase.transactionWrappedReturn on the context's session.
 * getProjectsContainer and getSourcesContainer first fetch or create their database, then fetch or
 * create the named container inside it. A new database takes the projects database's encryption
 * key id unless it is given one.
 */
package solvelor;

import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooFDObj;

import java.util.concurrent.Callable;

/**
 * Layout of the store: the users-and-groups database and the projects/sources
 * database with their containers, created on first use.
 */
class DatabaseUtils {

	private static final String USERS_AND_GROUPS_DB = "OVDBUsersAndGroups";
	private static final String PROJECTS_DB = "OVProjects";
	private static final String SOURCES_DB = "OVProjects";
	private static final String PROJECTS_CONTAINER = "projects_container";
	private static final String SOURCES_CONTAINER = "sources_container";

	private final DataContext ctx;

	DatabaseUtils(DataContext ctx) {
		this.ctx = ctx;
	}

	ooDBObj getUsersAndGroupsDB() {
		return getDB(USERS_AND_GROUPS_DB, null);
	}

	ooDBObj getProjectsDB() {
		return getDB(PROJECTS_DB, null);
	}

	// keyId is applied only when the database is created here
	ooDBObj getProjectsDB(String keyId) {
		return getDB(PROJECTS_DB, keyId);
	}

	boolean hasProjectsDB() {
		return transactionWrapped(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Only checks whether the database is present; unlike getProjectsDB, it never
				// creates it.
				return ctx.getFD().hasDB(PROJECTS_DB);
			}
		});
	}

	ooContObj getProjectsContainer() {
		return getContainer(getProjectsDB(), PROJECTS_CONTAINER);
	}

	ooDBObj getSourcesDB() {
		return getDB(SOURCES_DB, null);
	}

	ooContObj getSourcesContainer() {
		return getContainer(getSourcesDB(), SOURCES_CONTAINER);
	}

	ooDBObj newDB(String name) {
		return newDB(name, null);
	}

	// A null keyId falls back to the key id recorded on the projects database
	ooDBObj newDB(final String name, final String keyId) {
		return transactionWrapped(new Callable<ooDBObj>() {
			@Override
			public ooDBObj call() throws Exception {
				ooFDObj fd = ctx.getFD();
				String key = keyId;
				// Example: newDB("X", null) while OVProjects exists copies the OVProjects key id
				// to X, while creating OVProjects itself with no key sets no default key.
				if (key == null && !PROJECTS_DB.equals(name) && fd.hasDB(PROJECTS_DB)) {
					key = fd.lookupDB(PROJECTS_DB).getEncryptionKeyId();
				}
				// Creating a database needs write access, so the transaction is upgraded first.
				ctx.upgradeToReadWrite();
				ooDBObj db = fd.newDB(name);
				if (key != null) {
					EncryptionKeyUtilities.setDefaultEncryptionKey(db, key);
				}
				return db;
			}
		});
	}

	private ooDBObj getDB(final String name, final String keyId) {
		return transactionWrapped(new Callable<ooDBObj>() {
			@Override
			public ooDBObj call() throws Exception {
				// A missing database is created with keyId applied, and an existing one is
				// returned as it is.
				if (!ctx.getFD().hasDB(name)) {
					return newDB(name, keyId);
				}
				return ctx.getFD().lookupDB(name);
			}
		});
	}

	private ooContObj getContainer(final ooDBObj db, final String name) {
		return transactionWrapped(new Callable<ooContObj>() {
			@Override
			public ooContObj call() throws Exception {
				if (!db.hasContainer(name)) {
					// Write access is requested only when the container has to be added.
					ctx.upgradeToReadWrite();
					db.addContainer(new ooContObj(), name, 1, 0, 0);
				}
				return db.lookupContainer(name);
			}
		});
	}

	private <T> T transactionWrapped(Callable<T> block) {
		return EntityBase.transactionWrappedReturn(ctx.getSession(), block, false);
	}
}
