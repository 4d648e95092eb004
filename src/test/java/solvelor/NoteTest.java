/*
 * Checks note annotations on a project: adding with or without a group tag, finding them per
 * entity, per tag and per user, and removing them one at a time or by tag. With two users, lookups
 * not limited to the caller return everyone's notes, while removal affects only the caller's own.
 * An empty note is refused and leaves nothing behind.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class NoteTest extends StoreTestBase {

    /**
     * Set.of throws on a repeated element, so a duplicate in a result fails the test as well as
     * comparing regardless of order.
     */
    static Set<Object> set(Object[] a) {
        return Set.of(a);
    }

    @Test
    void addsFindsAndRemovesNotes() {
        Project p = ctx.insertProject("Noted", "purpose", START);
        INoteAnnotation plain = p.addNote("plain");
        INoteAnnotation grouped = p.addNote("grouped", "grp");
        assertEquals("grouped", grouped.getText());
        assertEquals(set(new Object[] { plain, grouped }), set(p.getAnnotations()));
        assertEquals(set(new Object[] { plain, grouped }), set(p.getMyAnnotations()));
        assertArrayEquals(new Object[] { grouped }, p.getNoteAnnotations("grp"));
        // Only grp is listed, because the untagged note adds no group tag.
        assertArrayEquals(new String[] { "grp" }, p.getAnnotationGroupTags());
        assertArrayEquals(new Object[] { p }, grouped.getAnnotated());
        assertArrayEquals(new Object[] { grouped }, ctx.getAnnotationsWithTag("grp"));
        assertArrayEquals(new Object[] { grouped }, ctx.getMyAnnotationsWithTag("grp"));

        p.removeAnnotation(plain);
        assertArrayEquals(new Object[] { grouped }, p.getAnnotations());
        // Removing by tag also detaches the note, so getAnnotated is empty afterwards.
        p.removeAnnotations("grp");
        assertEquals(0, p.getAnnotations().length);
        assertEquals(0, grouped.getAnnotated().length);
    }

    @Test
    void notesOfTwoUsers() throws Exception {
        Project p = ctx.insertProject("Shared", "purpose", START);
        INoteAnnotation mine = p.addNote("mine", "both");
        INoteAnnotation[] his = new INoteAnnotation[1];
        // The note is stored through a one-slot array because a lambda can only capture
        // effectively final locals.
        asUser("bob", () -> his[0] = p.addNote("his", "both"));
        asUser("carol", () -> {});
        INoteAnnotation setup = ctx.insertProject("Setup", "purpose", START).addNote("setup", "setup");
        // Captured before the lookups below and compared again after them, so those lookups must
        // leave the tag set unchanged.
        Set<Object> tags = set(ctx.getAllStringTags());

        assertEquals(set(new Object[] { mine, his[0] }), set(p.getAnnotations()));
        // getMyAnnotations keeps only the caller's note, even though both users used the same tag.
        assertArrayEquals(new Object[] { mine }, p.getMyAnnotations());
        assertEquals(set(new Object[] { mine, his[0] }), set(p.getNoteAnnotations("both")));
        assertEquals(set(new Object[] { mine, his[0] }), set(ctx.getAnnotationsWithTag("both")));
        assertArrayEquals(new Object[] { setup }, ctx.getAnnotationsWithTag("setup"));
        assertEquals(tags, set(ctx.getAllStringTags()));
        assertArrayEquals(new Object[] { mine }, ctx.getMyAnnotationsWithTag("both"));

        // Removing the other user's note throws, but removal by tag skips it and deletes only the
        // caller's.
        assertThrows(SolvelorException.class, () -> p.removeAnnotation(his[0]));
        p.removeAnnotations("both");
        assertArrayEquals(new Object[] { his[0] }, p.getAnnotations());
    }

    @Test
    void emptyNoteRefusedAtCommitAndLeavesNothingBehind() {
        Project p = ctx.insertProject("Empty", "purpose", START);
        // An empty text is refused even with a group tag, and neither the project nor the tag
        // lookup keeps it.
        assertThrows(EntityValidationException.class, () -> p.addNote("", "bad"));
        assertEquals(0, p.getAnnotations().length);
        assertEquals(0, ctx.getMyAnnotationsWithTag("bad").length);
    }
}
