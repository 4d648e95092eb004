package solvelor;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Each test class opens its own store (a new connection file) and logs in as the first user,
 * created the way a new store's first user is: with the package's addUserUnauthenticated.
 */
abstract class StoreTestBase {

    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static final DateTime START = new DateTime(2012, 3, 4, 10, 0, 0, 0);

    static DataStoreCoordinator coordinator;
    static DataContext ctx;

    @BeforeAll
    static void openStore() throws Exception {
        // A fresh temp file gives each test class its own empty store.
        File boot = File.createTempFile("solvelor", ".boot");
        boot.deleteOnExit();
        coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(boot.getPath());
        ctx = coordinator.getContext();
        // The new store has no users yet, so the first one must be added before anyone can log in.
        ctx.addUserUnauthenticated(USER, PASSWORD);
        ctx.authenticateUser(USER, PASSWORD);
    }

    @AfterAll
    static void closeStore() {
        ctx.logout();
    }

    /** Logs in as another user (created on first use), runs the block, and logs back in as the first user. */
    static void asUser(String name, Runnable block) throws Exception {
        // The other user is created once per store and then reused with the same PASSWORD.
        if (ctx.getUser(name) == null) {
            ctx.addUser(name, PASSWORD);
        }
        ctx.logout();
        ctx.authenticateUser(name, PASSWORD);
        try {
            block.run();
        } finally {
            ctx.logout();
            ctx.authenticateUser(USER, PASSWORD);
        }
    }

    static File tempFile(String suffix, byte[] content) throws IOException {
        File f = File.createTempFile("solvelor", suffix);
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), content);
        return f;
    }
}
