/*
 * Checks keyword tags on projects: adding and removing text tags, reading them back for the
 * current user or for all users, finding tagged objects by text, and keeping two users' tags
 * apart. Tag text holding a quote and a backslash must be matched exactly, and adding the same
 * text again gives back the same tag object.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TagTest extends StoreTestBase {

    /**
     * Set.of throws on duplicate elements, so each comparison through this helper also asserts
     * that nothing comes back twice.
     */
    static Set<Object> set(Object[] a) {
        return Set.of(a);
    }

    @Test
    void tagsAndUntagsAProject() {
        Project p = ctx.insertProject("Tagged", "purpose", START);
        KeywordTag red = p.addTag("red");
        p.addTag("blue");
        // blue comes before red although red was added first.
        assertArrayEquals(new String[] { "blue", "red" }, p.getTags());
        assertArrayEquals(new String[] { "blue", "red" }, p.getMyTags());
        assertEquals(set(new Object[] { p }), set(red.getTagged()));
        assertTrue(set(ctx.getTags()).contains(red));
        assertTrue(set(ctx.getAllTags()).contains(red));
        assertTrue(set(ctx.getMyTags()).containsAll(List.of("red", "blue")));
        assertTrue(set(ctx.getAllStringTags()).containsAll(List.of("red", "blue")));
        assertEquals(set(new Object[] { p }), set(ctx.getTaggedObjects("red")));
        assertEquals(set(new Object[] { p }), set(ctx.getAllTaggedObjects("red")));

        p.removeTag("red");
        assertArrayEquals(new String[] { "blue" }, p.getTags());
        assertEquals(0, red.getTagged().length);
        assertEquals(0, ctx.getTaggedObjects("red").length);
    }

    @Test
    void aTagIsSharedAndQuotedTextIsFound() {
        Project p = ctx.insertProject("Shared1", "purpose", START);
        Project q = ctx.insertProject("Shared2", "purpose", START);
        String odd = "it's \\ odd";
        KeywordTag t = p.addTag(odd);
        // Adding the same text again, on this project or another, returns the existing tag.
        assertEquals(t, p.addTag(odd));
        assertEquals(t, q.addTag(odd));
        assertEquals(1, p.getMyKeywordTags().length);
        assertEquals(odd, t.getTag());
        assertEquals(set(new Object[] { p, q }), set(t.getTagged()));
        assertEquals(set(new Object[] { p, q }), set(ctx.getTaggedObjects(odd)));
        assertEquals(set(new Object[] { p, q }), set(ctx.getAllTaggedObjects(odd)));
    }

    @Test
    void tagsOfTwoUsersAreKeptApart() throws Exception {
        Project p = ctx.insertProject("TwoUsers", "purpose", START);
        KeywordTag mine = p.addTag("green");
        asUser("bob", () -> {
            // The second user gets a tag of its own for the same text.
            assertNotEquals(mine, p.addTag("green"));
            p.addTag("bobs");
            assertArrayEquals(new String[] { "bobs", "green" }, p.getMyTags());
            // Removing only affects the current user's tag.
            p.removeTag("green");
            assertArrayEquals(new String[] { "bobs" }, p.getMyTags());
        });
        assertArrayEquals(new String[] { "bobs", "green" }, p.getTags());
        assertArrayEquals(new String[] { "green" }, p.getMyTags());
        // Two tags remain: the first user's green and the second user's bobs.
        assertEquals(2, p.getKeywordTags().length);
        assertFalse(set(ctx.getMyTags()).contains("bobs"));
        assertTrue(set(ctx.getAllStringTags()).contains("bobs"));
        // getTaggedObjects only looks at the current user's tags, while getAllTaggedObjects covers
        // every user's.
        assertEquals(0, ctx.getTaggedObjects("bobs").length);
        assertEquals(set(new Object[] { p }), set(ctx.getAllTaggedObjects("bobs")));

        p.removeTag("bobs"); // not mine: nothing happens
        p.removeTag("green");
        assertArrayEquals(new String[] { "bobs" }, p.getTags());
        assertEquals(0, p.getMyTags().length);
    }
}
