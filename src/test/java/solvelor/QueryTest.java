/*
 * Checks lookups across the store: text queries by class or entity name, lookups by uuid and URI,
 * saved queries per user with replace and synchronization flags, and validation at commit. Invalid
 * changes throw and are undone unless incomplete data is allowed, in which case the entity keeps
 * the change but is marked incomplete until complete() is called on valid data.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calratec.ebuilder.expression.AttributeExpression;
import com.calratec.ebuilder.expression.ExpressionTree;
import com.calratec.ebuilder.expression.LiteralValueExpression;
import com.calratec.ebuilder.expression.OperatorExpression;

class QueryTest extends StoreTestBase {

    /**
     * Drains an iterator into a list so results can be compared in order.
     */
    static List<Object> all(Iterator<?> i) {
        List<Object> l = new ArrayList<>();
        i.forEachRemaining(l::add);
        return l;
    }

    /**
     * Builds the tree form of name == value over Project, matching the text queries.
     */
    static ExpressionTree nameIs(String name) {
        return new ExpressionTree("Project", new OperatorExpression("==",
                new AttributeExpression("name"), new LiteralValueExpression(name)));
    }

    @Test
    void queriesAndLookups() {
        Project alpha = ctx.insertProject("Alpha", "p", START);
        ctx.insertProject("Beta", "p", START);
        Project thistle = ctx.insertProject("thistle", "p", START);
        assertEquals(List.of(alpha), all(ctx.query(Project.class, "name == 'Alpha'")));
        assertEquals(List.of(thistle), all(ctx.query(Project.class, "name == 'thistle'")));
        assertEquals(List.of(alpha), all(ctx.query("Project", "name == 'Alpha'")));
        // An unknown entity name throws rather than returning nothing.
        assertThrows(SolvelorException.class, () -> ctx.query("NoSuchEntity", "true"));

        assertEquals(alpha, ctx.objectWithUUID(alpha.getUuid()));
        // An unknown uuid gives null, while a URI from outside the store throws.
        assertNull(ctx.objectWithUUID("no-such-uuid"));
        assertEquals(alpha, ctx.objectWithURI(alpha.getURI()));
        assertEquals(alpha, ctx.objectWithURI(alpha.getURIString()));
        assertThrows(SolvelorException.class, () -> ctx.objectWithURI("http://example.org/x"));
    }

    @Test
    void savedQueries() throws Exception {
        Project gamma = ctx.insertProject("Gamma", "p", START);
        Project delta = ctx.insertProject("Delta", "p", START);
        ctx.insertQuery("q", nameIs("Gamma"), false);
        // A second query under a taken name throws unless the replace flag is set, as it is on the
        // later insert.
        assertThrows(SolvelorException.class, () -> ctx.insertQuery("q", nameIs("Delta"), false));
        SavedQuery q = ctx.getMyQuery("q");
        assertEquals(1, ctx.getQueries("q").length);
        assertNull(ctx.getMyQuery("none"));
        // Running a saved query and running a tree directly both yield the matching project.
        assertEquals(List.of(gamma), all(ctx.query(q)));
        assertEquals(List.of(delta), all(ctx.query(nameIs("Delta"))));

        ctx.insertQuery("q", nameIs("Delta"), true);
        assertEquals(List.of(delta), all(ctx.query(ctx.getMyQuery("q"))));
        // The handle fetched before the replace now reports the Delta tree, equal to that of a
        // fresh q2.
        assertArrayEquals(ctx.insertQuery("q2", nameIs("Delta"), false).getExpressionTreeData(), q.getExpressionTreeData());
        assertFalse(q.isSynchronizationQuery());
        assertTrue(ctx.insertSynchronizationQuery("sync", nameIs("Gamma"), false).isSynchronizationQuery());
        // Replacing through insertSynchronizationQuery turns q into a synchronization query.
        assertTrue(ctx.insertSynchronizationQuery("q", nameIs("Delta"), true).isSynchronizationQuery());
        // Saved queries are per user, so the other user finds no q.
        asUser("bob", () -> assertNull(ctx.getMyQuery("q")));
    }

    @Test
    void invalidEntitiesRefusedAtCommitUnlessIncompleteAllowed() {
        // An end before the start is refused at commit, and the project is not kept.
        assertThrows(EntityValidationException.class, () -> ctx.insertProject("Late", "p", START, START.minusDays(1)));
        assertEquals(0, ctx.getProjects("Late").length);

        Project p = ctx.insertProject("Valid", "p", START);
        assertTrue(p.validate().isValid());
        // The failed rename is undone, so the name stays Valid and the project is not marked
        // incomplete.
        assertThrows(EntityValidationException.class, () -> p.setName(""));
        assertEquals("Valid", p.getName());
        assertFalse(p.isIncomplete());

        ctx.setAllowsIncompleteData(true);
        // The finally restores strict validation even if the rename throws, so later steps are
        // checked again.
        try {
            p.setName("");
        } finally {
            ctx.setAllowsIncompleteData(false);
        }
        assertFalse(p.validate().isValid());
        assertTrue(p.isIncomplete());
        // complete() on still-invalid data keeps the mark, and only after a valid name does it
        // clear.
        p.complete();
        assertTrue(p.isIncomplete());
        p.setName("Fixed");
        p.complete();
        assertFalse(p.isIncomplete());
    }
}
