/*
 * Tests the DataContext lifecycle and account handling. This covers opening a store from a
 * connection file and refusing a missing one, logging in and out, refusing bad credentials, adding
 * users, changing passwords, setting the central partition and the default encryption key, and
 * calling help. Most tests use the shared ctx from StoreTestBase and log back in inside finally
 * blocks, so later tests still run as USER.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import com.objy.db.DatabaseNotFoundException;

class DataContextTest extends StoreTestBase {

    /** Runs the block on a thread of its own, so another store's session never becomes this thread's. */
    static <T> T inThread(Callable<T> block) throws Exception {
        // get() blocks until the block finishes and rethrows any failure wrapped in an
        // ExecutionException, so a failed assertion inside the thread still fails the test.
        FutureTask<T> f = new FutureTask<>(block);
        new Thread(f).start();
        return f.get();
    }

    @Test
    void opensStoreAndRefusesMissingConnectionFile() throws Exception {
        // An empty temporary file is accepted as a connection file, and the store is opened from
        // it.
        String path = tempFile(".boot", new byte[0]).getPath();
        assertTrue(inThread(() -> {
            DataStoreCoordinator c = DataStoreCoordinator.coordinatorWithConnectionFile(path);
            DataContext first = c.getContext();
            // The coordinator hands back the same context on each call.
            assertSame(first, c.getContext());
            // Adding the user needs no login. A second coordinator on another thread then
            // authenticates as that user, which shows the account was stored.
            first.addUserUnauthenticated("u", "pw");
            first.close();
            return first.isClosed();
        }));
        assertTrue(inThread(() -> DataStoreCoordinator.coordinatorWithConnectionFile(path)
                .getContext().authenticateUser("u", "pw")));

        File missing = tempFile(".boot", new byte[0]);
        // The file is deleted so the path names nothing, and opening a store from it throws
        // DatabaseNotFoundException.
        assertTrue(missing.delete());
        assertThrows(DatabaseNotFoundException.class,
                () -> DataStoreCoordinator.coordinatorWithConnectionFile(missing.getPath()));
    }

    @Test
    void logsInAndOutAndRefusesBadCredentials() throws Exception {
        assertEquals(USER, ctx.currentAuthenticatedUser().getUsername());
        // Neither a wrong password nor an unknown user changes the current login, as the check at
        // 1084 confirms.
        assertThrows(SolvelorException.class, () -> ctx.authenticateUser(USER, "wrong"));
        assertThrows(SolvelorException.class, () -> ctx.authenticateUser("nobody", PASSWORD));
        assertEquals(USER, ctx.currentAuthenticatedUser().getUsername());
        Project p = ctx.insertProject("Before logout", "p", START);
        ctx.logout();
        try {
            assertNull(ctx.currentAuthenticatedUser());
            // After logout, reading an entity fails with a message about read permissions.
            // Exporting, listing projects and adding users also fail, and no transaction is left
            // open.
            assertTrue(assertThrows(SolvelorException.class, p::getName).getMessage().contains("read permissions"));
            assertThrows(SolvelorException.class, p::tohdf5);
            assertFalse(ctx.isActiveTransaction());
            assertThrows(SolvelorException.class, () -> ctx.getProjects());
            assertThrows(SolvelorException.class, () -> ctx.addUser("mallory", PASSWORD));
        } finally {
            // Placed in finally so that a failed assertion does not leave the shared context
            // logged out for the rest of the class.
            assertTrue(ctx.authenticateUser(USER, PASSWORD));
        }
        // The addUser refused while logged out did not create the account.
        assertFalse(Arrays.asList(ctx.getUsernames()).contains("mallory"));
        // An empty name fails validation, and the check at 1099 shows the old name is kept.
        assertThrows(EntityValidationException.class, () -> p.setName(""));
        assertEquals("Before logout", p.getName());
    }

    @Test
    void addsUsersAndChangesPasswords() throws Exception {
        assertEquals("bob", ctx.addUser("bob", "pw1").getUsername());
        // A second account with an existing username is refused.
        assertThrows(SolvelorException.class, () -> ctx.addUser("bob", "other"));
        List<String> names = new ArrayList<>();
        ctx.getUsersIterator().forEachRemaining(u -> names.add(u.getUsername()));
        // The iterator's order is not relied on, so the names are sorted first; the comparison
        // that follows shows getUsernames returns them in that sorted order.
        Collections.sort(names);
        assertEquals(List.of(USER, "bob"), names);
        assertEquals(names, Arrays.asList(ctx.getUsernames()));
        assertFalse(ctx.currentAuthenticatedUser().canWrite());

        ctx.logout();
        try {
            ctx.authenticateUser("bob", "pw1");
            // A mismatched new password and confirmation is refused, and so is a wrong old
            // password; only the matching form changes it.
            assertThrows(SolvelorException.class, () -> ctx.changePassword("pw1", "pw2", "pw3"));
            assertThrows(SolvelorException.class, () -> ctx.changePassword("wrong", "pw2", "pw2"));
            ctx.changePassword("pw1", "pw2", "pw2");
            assertThrows(SolvelorException.class, () -> ctx.authenticateUser("bob", "pw1"));
            assertTrue(ctx.authenticateUser("bob", "pw2"));
        } finally {
            // Logs the second user out and the test's own user back in, even when an assertion
            // above fails.
            ctx.logout();
            ctx.authenticateUser(USER, PASSWORD);
        }
    }

    @Test
    void storeSettings() throws Exception {
        // Unknown and empty partition names are refused. The boot partition's name, which is read
        // inside a transaction, is accepted.
        assertThrows(SolvelorException.class, () -> ctx.setCentralPartition("no-such-partition"));
        assertThrows(SolvelorException.class, () -> ctx.setCentralPartition(""));
        ctx.beginTransaction();
        String boot = ctx.getSession().getFD().getBootAP().getName();
        ctx.commitTransaction();
        ctx.setCentralPartition(boot);

        // While the default key is set, the project databases and an experiment database created
        // after it carry that key id.
        ctx.setDefaultEncryptionKey("key-1");
        Project kept = ctx.insertProject("Kept", "p", START);
        kept.addURLResource("public.url", "http://example.org/x");
        Experiment keyed = kept.insertExperiment("keyed", START);
        ctx.beginTransaction();
        try {
            for (String db : new String[] { "OVProjects", "OVProjects-rsrc" })
                assertEquals("key-1", ctx.getSession().getFD().lookupDB(db).getEncryptionKeyId(), db);
        } finally {
            ctx.commitTransaction();
        }

        // Clearing the key leaves existing databases keyed, creates new ones with no key id, and
        // removes the stored preference.
        ctx.setDefaultEncryptionKey(null);
        Experiment plain = kept.insertExperiment("plain", START);
        ctx.beginTransaction();
        try {
            assertEquals("key-1", keyed.getExperimentDB().getEncryptionKeyId());
            assertNull(plain.getExperimentDB().getEncryptionKeyId());
            assertNull(Preferences.federatedDatabasePreferences().getStringForKey("SOLVELOR_DEFAULT_ENCRYPTION_KEY_ID"));
        } finally {
            ctx.commitTransaction();
        }
    }

    @Test
    void helpDoesNotThrowHeadless() {
        Project p = ctx.insertProject("Help", "p", START);
        // Calling help on both an entity and the context must not throw.
        assertDoesNotThrow(() -> { p.help(); ctx.help(); });
    }
}
