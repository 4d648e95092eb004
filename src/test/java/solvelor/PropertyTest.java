/*
 * Checks properties on a project: each user holds one value per key, replaced on re-add, and
 * removal touches only the caller's own value. getMyProperty and getMyProperties see only the
 * caller's values, while getProperty and getProperties gather every user's. Strings and byte
 * arrays are accepted, and an integer is refused with nothing stored.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PropertyTest extends StoreTestBase {

    @Test
    void addsReplacesAndRemovesProperties() {
        Project p = ctx.insertProject("Props", "purpose", START);
        byte[] bytes = { 1, 2, 3 };
        p.addProperty("s", "text");
        p.addProperty("b", bytes);
        assertEquals("text", p.getMyProperty("s"));
        assertArrayEquals(bytes, (byte[]) p.getMyProperty("b"));
        assertArrayEquals(new Object[] { "text" }, p.getProperty("s"));
        assertEquals(Set.of("s", "b"), p.getProperties().keySet());
        assertEquals(Set.of("s", "b"), p.getMyProperties().keySet());

        // Re-adding replaces the value rather than adding a second one, and the quote and
        // backslash come back unchanged.
        p.addProperty("s", "it's \\ other");
        assertArrayEquals(new Object[] { "it's \\ other" }, p.getProperty("s"));
        p.removeProperty("s");
        assertNull(p.getMyProperty("s"));
        // After removal, getMyProperty gives null and getProperty an empty array.
        assertEquals(0, p.getProperty("s").length);
        assertEquals(Set.of("b"), p.getProperties().keySet());
    }

    @Test
    void valueOfAnotherTypeRefused() {
        Project p = ctx.insertProject("Typed", "purpose", START);
        SolvelorException e = assertThrows(SolvelorException.class, () -> p.addProperty("n", 42));
        // The conversion failure may be thrown directly or wrapped as the cause.
        assertTrue(e instanceof PropertyConversionException || e.getCause() instanceof PropertyConversionException);
        assertNull(p.getMyProperty("n"));
        assertTrue(p.getProperties().isEmpty());
    }

    @Test
    void propertiesOfTwoUsersAreKeptApart() throws Exception {
        Project p = ctx.insertProject("TwoUsers", "purpose", START);
        p.addProperty("k", "a");
        asUser("bob", () -> {
            // The second user's value for k sits beside the owner's instead of replacing it.
            p.addProperty("k", "b");
            p.addProperty("his", "x");
            assertEquals("b", p.getMyProperty("k"));
        });
        assertEquals("a", p.getMyProperty("k"));
        assertEquals(Set.of("a", "b"), Set.of(p.getProperty("k")));
        assertEquals(Set.of("k"), p.getMyProperties().keySet());
        assertEquals(Set.of("k", "his"), p.getProperties().keySet());

        p.removeProperty("his"); // not mine: nothing happens
        // The second user's removal of k drops only that user's value, leaving a.
        asUser("bob", () -> p.removeProperty("k"));
        assertArrayEquals(new Object[] { "x" }, p.getProperty("his"));
        assertArrayEquals(new Object[] { "a" }, p.getProperty("k"));
    }
}
