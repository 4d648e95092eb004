package solvelor;

import com.objy.db.app.ooDBObj;

/**
 * Records encryption key ids on databases (the stand-in keeps the id, no cipher).
 */
final class EncryptionKeyUtilities {

	private EncryptionKeyUtilities() {
	}

	/**
	 * Only passes keyId to db; this method does no encryption itself.
	 */
	static void setDefaultEncryptionKey(ooDBObj db, String keyId) {
		db.setEncryptionKeyId(keyId);
	}
}
