package solvelor;

import com.objy.db.app.ClusterStrategy;

/**
 * Cluster strategy installed on every Session. New databases get their key id
 * from DatabaseUtils.newDB, so nothing else is needed here.
 */
class EncryptedDatabaseClusterStrategy implements ClusterStrategy {
}
