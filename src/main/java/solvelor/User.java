package solvelor;

import com.google.common.annotations.VisibleForTesting;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.util.ooHashMapX;
import com.objy.db.util.ooMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A login account. Name and password hash are stored on the object. Tags, annotations and other
 * per-user associations live in a separate database named by the user's uuid.
 */
public class User extends TaggableEntityBase {

	private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";
	private static final String KEYWORDS_ASSOCIATION_NAME = "keywords";
	private static final String PROPERTIES_ASSOCIATION_NAME = "properties";
	private static final String DERIVED_RESPONSES_ASSOCIATION_NAME = "derivedResponses";
	private static final String ANALYSIS_RECORDS_ASSOCIATION_NAME = "analysisRecords";
	private static final String ANNOTATIONS_ASSOCIATION_NAME = "annotations";

	private static final String KEYWORDS_CONTAINER = "tags_container";
	private static final String ANNOTATIONS_CONTAINER = "annotations_container";

	protected ToManyRelationship groups;
	private String userName;
	private byte[] _passwordHash;
	private static final int RSA_PKCS5_ITERATIONS = 1000;

	/**
	 * Users are named in scope by username, so the name acts as the lookup key. A failed lookup
	 * returns null instead of throwing.
	 */
	static User userWithName(ooDBObj scope, String name) {
		try {
			return (User) scope.lookupObj(name);
		}
		catch (final ObjyRuntimeException e) {
			return null;
		}
	}

	@SuppressWarnings("unused")
	private User() {}

	/**
	 * getUuid() must already be non-null when the hash is computed, or construction throws. The
	 * object is named after the username so that userWithName can find it.
	 */
	User(ooDBObj scope, String username, String password) {
		scope.cluster(this);
		setUserName(username);
		set_passwordHash(getPasswordHash(password));
		scope.nameObj(this, username);
	}

	/**
	 * @return the relationship for groups
	 */
	@SuppressWarnings("unused")
	private static ManyToMany groups_Relationship() {
		return new ManyToMany("groups", "solvelor.Group", "users", (byte) 1, (byte) 2, false, false, (byte) 0);
	}


	private ToManyRelationship getGroups() {
		this.fetch();
		return groups;
	}


	/**
	 * Get the username of the user
	 * @return the userName field
	 */
	public String getUsername() {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch(false);
				return userName;
			}
		});
	}

	/**
	 * Set the username associated with the user
	 * @param value the userName value
	 */
	private void setUserName(String value) {
		markModified(false);
		userName = value;
	}

	/**
	 * Get the password hash associated with the user.
	 * @return the _passwordHash field
	 */
	byte[] get_passwordHash() {
		return transactionWrapped(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				fetch(false);
				return _passwordHash;
			}
		});
	}

	/**
	 * Set the password hash field of the user.
	 * @param value the password hash
	 */
	private void set_passwordHash(byte[] value) {
		transactionWrapped(new Runnable() {

			@Override
			public void run() {
				markModified(false);
				_passwordHash = value;
			}
		});
	}

	/**
	 * Returns the database that holds user specific data (keywords, notes, etc..)
	 * If a database doesn't exist at the time of the call, it will be created.
	 * @return The user specific database
	 */
	ooDBObj getUserDB() {
		return transactionWrapped(new Callable<ooDBObj>() {

			@Override
			public ooDBObj call() throws Exception {
				// The user database is named by the user's uuid and is created on first call,
				// which needs the context upgraded to read-write.
				if (!getContext().getFD().hasDB(getUuid())) {
					getContext().upgradeToReadWrite();
					getContext().dbUtils().newDB(getUuid(), null);
				}

				try {
					return getContext().getFD().lookupDB(getUuid());
				}
				catch (final ObjyRuntimeException e) {
					throw new SolvelorException("Unable to find user database.", e);
				}
			}
		});
	}

	/**
	 * Validate a plain text password against the saved _passwordHash for the user
	 * @param password
	 * @return True iff the passwords match.
	 */
	boolean checkPassword(final String password) {
		return transactionWrapped(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A null hash means SHA-256 or UTF-8 was unavailable. That counts as a mismatch,
				// never a match.
				final byte[] hashedPassword = getPasswordHash(password);
				if (hashedPassword == null)
					return false;
				else
					getPasswordDigest();
				// MessageDigest.isEqual compares every byte, so timing does not show how much of
				// the hash matched.
				return MessageDigest.isEqual(hashedPassword, get_passwordHash());
			}
		});
	}

	/**
	 * Get the SHA-256 hash value of the password salted with the user's uuid
	 * @param password
	 * @return The hash value of the salted password
	 */
	private byte[] getPasswordHash(String password) {
		if (getUuid() == null)
			throw new SolvelorException("User's uuid is null!");
		// The uuid is appended as salt, so two users with the same password get different hashes.
		final String saltedPassword = password + getUuid();
		return calculateSHA256Hash(saltedPassword);
	}

	static byte[] calculateSHA256Hash(String saltedString) {
		try {
			final MessageDigest digest = User.getPasswordDigest();
			// One digest of the UTF-8 bytes, then 1000 more over each previous 32-byte result:
			// 1001 rounds in all. Changing the count makes every stored hash fail checkPassword.
			byte[] result = digest.digest(saltedString.getBytes("UTF-8"));
			for (int i = 0; i < RSA_PKCS5_ITERATIONS; i++)
				result = digest.digest(result);
			return result;
		}
		catch (final NoSuchAlgorithmException e) {
			return null;
		}
		catch (final UnsupportedEncodingException e) {
			return null;
		}
	}

	synchronized static MessageDigest getPasswordDigest() throws NoSuchAlgorithmException{
		// A new MessageDigest on every call, since instances hold state between updates.
		return MessageDigest.getInstance("SHA-256");
	}

	@Override
	public ValidationResult validate() {
		final ValidationResult m = new ValidationResult(this);

		if (getUuid() == null || getUuid().isEmpty())
			m.put("Uuid", getUuid());

		if (getUsername() == null || getUsername().isEmpty())
			m.put("Username", getUsername());

		// An empty hash counts as no password.
		if (get_passwordHash().length == 0)
			m.put("Password", null);

		return m;
	}

	@Override
	public String toString() {
		return getUsername();
	}

	protected void setPassword(String password) {
		set_passwordHash(getPasswordHash(password));
	}

	/**
	 * Each map lives in a container of the user database named mapName, holding one ooHashMapX
	 * also named mapName. It is created on first request. Synchronized so that two threads using
	 * one User do not both find the container missing.
	 */
	protected synchronized <K extends EntityBase, V extends EntityBase> Map<K, Set<V>> getAssociationMap(final String mapName)
	{
		return transactionWrapped(new Callable<Map<K, Set<V>>>() {

			@Override
			public Map<K, Set<V>> call() throws Exception {
				final ooDBObj db = getUserDB();
				if (!db.hasContainer(mapName))
				{
					getContext().upgradeToReadWrite();
					final ooContObj newMapContainer = new ooContObj();
					db.addContainer(newMapContainer, mapName, 1, 0, 0);

					final ooHashMapX associationMap = new ooHashMapX();
					newMapContainer.cluster(associationMap);

					db.nameObj(associationMap, mapName);
				}
				return (Map<K, Set<V>>) db.lookupObj(mapName);
			}
		});

	}

	/**
	 * Returns the map containing all entities to the one to many association of {@link EntityBase}s and {@link Property}'s set of a given {@link User}.
	 * @return The association of an entity to the set of properties.
	 */
	synchronized Map<EntityBase, ooMap> getPropertiesAssociationMap() {
	    // Same lazy creation as getAssociationMap under "properties", but the values are ooMap
	    // rather than sets.
	    return transactionWrapped(new Callable<Map<EntityBase, ooMap>>() {

	       @Override
	       public Map<EntityBase, ooMap> call() throws Exception {
	          final ooDBObj db = getUserDB();
	          if (!db.hasContainer(PROPERTIES_ASSOCIATION_NAME))
	          {
	             getContext().upgradeToReadWrite();
	             final ooContObj newMapContainer = new ooContObj();
	             db.addContainer(newMapContainer, PROPERTIES_ASSOCIATION_NAME, 1, 0, 0);

	             final ooHashMapX propertiesMap = new ooHashMapX();
	             newMapContainer.cluster(propertiesMap);

	             db.nameObj(propertiesMap, PROPERTIES_ASSOCIATION_NAME);
	          }
	          return (Map<EntityBase, ooMap>) db.lookupObj(PROPERTIES_ASSOCIATION_NAME);
	       }
	    });

	 }

	/**
	 * The four association names differ, so each map gets its own container. Renaming a constant
	 * creates a new empty map and leaves the stored data under the old name.
	 */
	Map<TaggableEntityBase, Set<KeywordTag>> getKeywordsAssociationMap() {

		return getAssociationMap(KEYWORDS_ASSOCIATION_NAME);
	}

	Map<AnnotatableEntityBase, Set<Annotation>> getAnnotationsAssociationMap() {

		return getAssociationMap(ANNOTATIONS_ASSOCIATION_NAME);
	}

	Map<Epoch, Set<DerivedResponse>> getDerivedResponsesAssociationMap()
	{
		return getAssociationMap(DERIVED_RESPONSES_ASSOCIATION_NAME);
	}

	Map<Project, Set<AnalysisRecord>> getAnalysisRecordsAssociationMap()
	{
		return getAssociationMap(ANALYSIS_RECORDS_ASSOCIATION_NAME);
	}

	/**
	 * Returns a container for storing KeywordTags for this User
	 * @return The Container to store KeywordTags in
	 */
	ooContObj getTagsContainer()
	{
		// Created on demand in the user database, like the association containers.
		final ooDBObj db = getUserDB();
		if (!db.hasContainer(KEYWORDS_CONTAINER))
		{
			final ooContObj newMapContainer = new ooContObj();
			db.addContainer(newMapContainer, KEYWORDS_CONTAINER, 1, 0, 0);
		}
		return db.lookupContainer(KEYWORDS_CONTAINER);
	}

	/**
	 * Returns a container for storing Annotations for this User
	 * @return The Container to store Annotations in
	 */
	ooContObj getAnnotationsContainer()
	{
		final ooDBObj db = getUserDB();
		if (!db.hasContainer(ANNOTATIONS_CONTAINER))
		{
			final ooContObj newMapContainer = new ooContObj();
			db.addContainer(newMapContainer, ANNOTATIONS_CONTAINER, 1, 0, 0);
		}
		return db.lookupContainer(ANNOTATIONS_CONTAINER);
	}

	@VisibleForTesting
	String getOidString() {
		return transactionWrapped( new Callable<String>() {
			@Override
			public String call() throws Exception {
				return getOid().getString();
			}});
	}
}
