/*
 * Checks the serialized export of a project: the dataset carries its name, uuid and location, and
 * the attributes hold its properties, tags and note location. Exporting from a collection follows
 * links to related entities without emitting any of them twice, and starting from a tag reaches
 * the tagged project but not that project's experiments.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExportTest extends StoreTestBase {

    /**
     * Keys each exported attribute by its Name detail so a test can look one up directly.
     */
    static Map<String, Object> attributes(SerializedObject s) {
        Map<String, Object> result = new HashMap<>();
        for (MetaData m : s.getAttributes())
            result.put((String) m.getDetails().get("Name"), m.getData());
        return result;
    }

    static Set<String> names(SerializedObject[] exported) {
        Set<String> result = new HashSet<>();
        // Fails if the same Name appears twice, so exporting linked entities must emit each of
        // them once.
        for (SerializedObject s : exported)
            assertTrue(result.add((String) s.getObjectDatasetDetails().get("Name")), "exported twice");
        return result;
    }

    /**
     * Builds the expected set from each entity's serialized name.
     */
    static Set<String> names(EntityBase... entities) {
        Set<String> result = new HashSet<>();
        for (EntityBase e : entities)
            result.add(e.getSerializedName());
        return result;
    }

    @Test
    void exportsAnEntityAndWhatItLinksTo() {
        Project p = ctx.insertProject("Export", "purpose", START);
        Experiment e = p.insertExperiment("exp", START);
        KeywordTag tag = p.addTag("exported");
        Note note = (Note) p.addNote("a note");
        Resource r = p.addResource("public.data", "raw", new byte[] { 1 });
        p.addProperty("k", "v");

        SerializedObject s = p.tohdf5();
        assertEquals("Export", s.getObjectDataset().get("name"));
        assertEquals(p.getUuid(), s.getObjectDataset().get("uuid"));
        assertEquals(p.getSerializedLocation(), s.getObjectDatasetDetails().get("Location"));
        Map<String, Object> attributes = attributes(s);
        assertEquals(Map.of("k", "v"), attributes.get("properties"));
        // A single tag is exported as its plain string.
        assertEquals("exported", attributes.get("tags"));
        assertEquals(note.getSerializedLocation(), attributes.get("annotations"));

        Set<String> reached = names(p, e, tag, note, r);
        // Array input skips the string that is not an entity, and starting from e alone, through
        // an iterator, reaches the same five entities by way of its project.
        assertEquals(reached, names(ctx.tohdf5(new Object[] { p, e, "not an entity" })));
        assertEquals(reached, names(ctx.tohdf5(List.of(e).iterator())));
        // from a tag, the tagged project is reached without following its experiments
        assertEquals(names(p, tag, note, r), names(ctx.tohdf5(new Object[] { tag })));
    }
}
