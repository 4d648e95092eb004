/*
 * Checks resources attached to a project: from bytes, from a file path with the type guessed from
 * the extension or given, and from a URL, then reading, listing, removing and editing through a
 * local copy. Refused inputs, such as unknown extensions, missing files, taken names, bad URLs or
 * empty data, leave the existing resources unchanged.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResourceTest extends StoreTestBase {

    /** The files this process holds open (Linux). */
    static List<String> openFiles() throws Exception {
        // Each entry under /proc/self/fd is a link to an open file, and getCanonicalPath resolves
        // it to that file's path.
        List<String> paths = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            paths.add(fd.getCanonicalPath());
        }
        return paths;
    }

    @Test
    void addsReadsAndRemovesResources() throws Exception {
        Project p = ctx.insertProject("Rsrc", "purpose", START);
        Resource raw = p.addResource("public.data", "raw", new byte[] { 1, 2 });
        File pdf = tempFile(".pdf", new byte[] { 3 });
        Resource fromPath = p.addResource(pdf.getPath());
        // Adding from a path must not leave the file open.
        assertFalse(openFiles().contains(pdf.getCanonicalPath()));
        File other = tempFile(".xyz", new byte[] { 4 });
        Resource typed = p.addResource("my.type", other.getPath());
        File target = tempFile(".txt", "hello".getBytes());
        Resource link = p.addURLResource("public.text", "link", target.toURI().toString());

        // The pdf extension maps to com.adobe.pdf, and with an explicit type the unknown xyz
        // extension is accepted.
        assertEquals("com.adobe.pdf", fromPath.getUti());
        // A resource added from a path is named after the file.
        assertArrayEquals(new byte[] { 3 }, p.getResource(pdf.getName()).getData());
        assertEquals("my.type", typed.getUti());
        assertArrayEquals(new byte[] { 4 }, typed.getData());
        // The URL resource reads its data through the file URI.
        assertArrayEquals("hello".getBytes(), link.getData());
        assertArrayEquals(new byte[] { 1, 2 }, p.getResource("raw").getData());
        List<String> names = new ArrayList<>(List.of("raw", pdf.getName(), other.getName(), "link"));
        // Names come back sorted in natural order.
        names.sort(null);
        assertEquals(names, List.of(p.getResourceNames()));
        List<Resource> all = new ArrayList<>();
        p.getResourcesIterable().forEach(all::add);
        // The iterable yields the same four resources.
        assertEquals(Set.of(raw, fromPath, typed, link), Set.copyOf(all));

        p.removeResource(raw);
        assertNull(p.getResource("raw"));
        assertFalse(List.of(p.getResourceNames()).contains("raw"));
    }

    @Test
    void editsSyncsAndReleasesTheLocalFile() throws Exception {
        Project p = ctx.insertProject("Edit", "purpose", START);
        Resource r = p.addResource("public.data", "edited", new byte[] { 1 });
        // edit hands out a local copy, ending in .bin here, holding the current data.
        File f = r.edit(false);
        assertTrue(f.getName().endsWith(".bin"));
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(f.toPath()));
        Files.write(f.toPath(), new byte[] { 7, 8 });
        // The other user cannot sync, and the stored data stays at 1 until the owner syncs.
        asUser("bob", () -> assertThrows(SolvelorException.class, r::sync));
        assertArrayEquals(new byte[] { 1 }, r.getData());
        r.sync();
        assertArrayEquals(new byte[] { 7, 8 }, p.getResource("edited").getData());
        // Releasing deletes the local copy, after which sync throws.
        r.releaseLocalFile();
        assertFalse(f.exists());
        assertThrows(SolvelorException.class, r::sync);
    }

    @Test
    void refusedResourcesLeaveNothingBehind() throws Exception {
        // Lookup ignores case and a leading dot, and an unknown extension gives null.
        assertEquals("public.tiff", Resource.UTIForExtension(".TIF"));
        assertEquals("com.mathworks.workspace", Resource.UTIForExtension("mat"));
        assertNull(Resource.UTIForExtension("xyz"));

        Project p = ctx.insertProject("Refused", "purpose", START);
        p.addResource("public.data", "taken", new byte[] { 1 });
        String unknown = tempFile(".xyz", new byte[] { 1 }).getPath();
        // Without an explicit type an unknown extension is refused, and a missing file is refused
        // even with a type.
        assertThrows(SolvelorException.class, () -> p.addResource(unknown));
        assertThrows(SolvelorException.class, () -> p.addResource("public.data", unknown + ".missing"));
        // A taken name is refused for byte and URL resources alike, and so is a string that is not
        // a URL.
        assertThrows(SolvelorException.class, () -> p.addResource("public.data", "taken", new byte[] { 2 }));
        assertThrows(SolvelorException.class, () -> p.addURLResource("public.url", "taken", "http://example.org/"));
        assertThrows(SolvelorException.class, () -> p.addURLResource("public.url", "bad", "not a url"));
        // Empty data fails validation.
        assertThrows(EntityValidationException.class, () -> p.addResource("public.data", "empty", new byte[0]));
        // Only the first resource remains, with its original bytes.
        assertArrayEquals(new String[] { "taken" }, p.getResourceNames());
        assertArrayEquals(new byte[] { 1 }, p.getResource("taken").getData());
    }
}
