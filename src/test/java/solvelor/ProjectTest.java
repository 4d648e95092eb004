/*
 * Checks project insertion, lookup by name, renaming and deletion, and that only the owner may
 * rename or delete and only an empty project can be deleted. Empty or null names are refused
 * without adding a project, and generated names for the project and its resources are built from
 * the class name and uuid.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProjectTest extends StoreTestBase {

    /**
     * True when the full project listing contains p.
     */
    static boolean listed(Project p) {
        return Arrays.asList(ctx.getProjects()).contains(p);
    }

    @Test
    void insertsRenamesAndDeletesProjects() throws Exception {
        Project p = ctx.insertProject("Alpha", "purpose", START);
        assertEquals("Alpha", p.getName());
        assertTrue(listed(p));
        assertArrayEquals(new Project[] { p }, ctx.getProjects("Alpha"));
        p.setName("Beta");
        // Renaming updates the name lookup, so the old name finds nothing.
        assertEquals(0, ctx.getProjects("Alpha").length);
        assertArrayEquals(new Project[] { p }, ctx.getProjects("Beta"));

        asUser("bob", () -> {
            // Inside the asUser block, renaming and deleting both throw and the name stays Beta.
            assertThrows(SolvelorException.class, () -> p.setName("Stolen"));
            assertThrows(SolvelorException.class, p::delete);
        });
        assertEquals("Beta", p.getName());

        Project full = ctx.insertProject("Full", "purpose", START);
        full.insertExperiment("exp", START);
        assertFalse(full.isEmpty());
        // A project holding an experiment is not empty and cannot be deleted.
        assertThrows(SolvelorException.class, full::delete);
        assertTrue(listed(full));

        assertTrue(p.isEmpty());
        p.delete();
        assertFalse(listed(p));
        assertEquals(0, ctx.getProjects("Beta").length);
    }

    @Test
    void emptyNameRefusedAndLeavesNothingBehind() {
        // Counting before and after shows the refused names add no project.
        int n = ctx.getProjects().length;
        assertThrows(SolvelorException.class, () -> ctx.insertProject("", "purpose", START));
        assertThrows(SolvelorException.class, () -> ctx.insertProject(null, "purpose", START));
        assertEquals(n, ctx.getProjects().length);
        assertEquals(0, ctx.getProjects("").length);
    }

    @Test
    void generatedNamesUseTheClassName() {
        Project p = ctx.insertProject("Named", "purpose", START);
        // The serialized name joins class name and uuid with an underscore, while a URL resource's
        // default name joins them with a dot.
        assertEquals("Project_" + p.getUuid(), p.getSerializedName());
        Resource r = p.addURLResource("public.url", "http://example.org/x");
        assertEquals("Project." + r.getUuid(), r.getName());
        assertArrayEquals(new String[] { r.getName() }, p.getResourceNames());
    }
}
