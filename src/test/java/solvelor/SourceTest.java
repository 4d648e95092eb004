/*
 * Checks the source tree: children by label, leaf descendants and the root of any node, exact
 * lookup of labels holding quotes and backslashes, links between sources and experiments, and the
 * cases where deleting a source is refused. Each test uses labels of its own because all tests
 * share the store opened once for the class. The experiment helper makes a project and an
 * experiment under one name. The last test confirms that a refused insert leaves no source behind.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Sources. */
class SourceTest extends StoreTestBase {

    static Experiment experiment(String name) {
        return ctx.insertProject(name, "purpose", START).insertExperiment(name, START);
    }

    @Test
    void sourceHierarchy() {
        Source mouse = ctx.insertSource("mouse");
        Source cell = mouse.insertSource("cell");
        // Two children may share a label, and getChildren returns both.
        Source cell2 = mouse.insertSource("cell");
        Source patch = cell.insertSource("patch");
        Source slice = mouse.insertSource("slice");
        assertEquals(Set.of(cell, cell2), Set.of(mouse.getChildren("cell")));
        assertEquals(0, mouse.getChildren("patch").length);
        // cell has a child, so only its child patch counts; cell2 and slice have no children and
        // are leaves themselves.
        assertEquals(Set.of(patch, cell2, slice), Set.of(mouse.getChildLeafDescendants()));
        assertEquals(mouse, patch.getParentRoot());
        // A root is its own parent root.
        assertEquals(mouse, mouse.getParentRoot());
        assertArrayEquals(new Source[] {mouse}, ctx.getSources("mouse"));
        assertTrue(Arrays.asList(ctx.getSources()).containsAll(List.of(mouse, cell, cell2, patch, slice)));
    }

    @Test
    void labelsWithQuotesAndBackslashesMatchExactly() {
        // As Java text this is o'brien \ 5" rod, holding a single quote, a backslash and a double
        // quote.
        String odd = "o'brien \\ 5\" rod";
        Source root = ctx.insertSource(odd);
        Source child = root.insertSource(odd);
        // A sibling whose label is only a prefix must not match.
        root.insertSource("o'brien");
        assertArrayEquals(new Source[] {child}, root.getChildren(odd));
        // getSources finds the label at any depth, here both the root and its child.
        assertEquals(Set.of(root, child), Set.of(ctx.getSources(odd)));
    }

    @Test
    void sourcesAndTheirExperiments() {
        Project p = ctx.insertProject("src-exp", "purpose", START);
        Experiment e1 = p.insertExperiment("one", START);
        Experiment e2 = p.insertExperiment("two", START.plusDays(1));
        // A source inserted through an experiment is linked to it and listed by its sources.
        Source slice = e1.insertSource("slice-x");
        assertArrayEquals(new Experiment[] {e1}, slice.getExperiments());
        assertArrayEquals(new Source[] {slice}, e1.getSources("slice-x"));
        assertArrayEquals(new Source[] {slice}, e1.getSources());

        Source animal = ctx.insertSource("animal");
        Source neuron = animal.insertSource("neuron");
        e2.insertEpochGroup(neuron, "g", START.plusDays(1));
        assertArrayEquals(new Experiment[] {e2}, animal.getExperiments()); // linked to the root
        assertArrayEquals(new Experiment[] {e2}, neuron.getExperiments()); // through its group
        e1.addSource(neuron);
        // Once neuron is also added to e1, its root reports both experiments.
        assertEquals(Set.of(e1, e2), Set.of(animal.getAllExperiments()));
    }

    @Test
    void deleteIsRefusedWhileReferencedOrNotOwned() throws Exception {
        Experiment e = experiment("src-del");
        Source root = ctx.insertSource("del-root");
        Source used = root.insertSource("del-used");
        Source leaf = root.insertSource("del-leaf");
        Source linked = e.insertSource("del-linked");
        e.insertEpochGroup(used, "g", START);
        // Refused for a source an epoch group uses, for a source with children and for a source
        // linked to an experiment.
        assertThrows(SolvelorException.class, used::delete);
        assertThrows(SolvelorException.class, root::delete);
        assertThrows(SolvelorException.class, linked::delete);
        // Another user may not delete a source it does not own.
        asUser("bob", () -> assertThrows(SolvelorException.class, leaf::delete));
        assertTrue(leaf.isValid());
        // After the refusals the owner deletes the unreferenced leaf, which invalidates the
        // handle.
        leaf.delete();
        assertFalse(leaf.isValid());
        // Only the referenced child remains under the root.
        assertEquals(Set.of(used), Set.of(root.getChildren()));
        assertEquals(0, ctx.getSources("del-leaf").length);
        assertTrue(used.isValid() && root.isValid() && linked.isValid());
    }

    @Test
    void unlabelledSourceIsRefusedAndLeavesNothingBehind() {
        Experiment e = experiment("src-bad");
        Source root = ctx.insertSource("lbl-root");
        // An empty or null label is refused on each of the three insert paths.
        assertThrows(EntityValidationException.class, () -> ctx.insertSource(""));
        assertThrows(EntityValidationException.class, () -> root.insertSource(null));
        assertThrows(EntityValidationException.class, () -> e.insertSource(""));
        assertEquals(0, root.getChildren().length);
        assertEquals(0, e.getSources().length);
        // No empty-labelled source was stored by the refused inserts.
        assertEquals(0, ctx.getSources("").length);
    }
}
