/*
 * Exercises epoch groups and the epochs they hold: how groups are ordered and filtered by label
 * from an experiment, reached from sources and their descendant sources, and nested under other
 * groups. Epoch tests cover protocol parameters, analysis exclusion, previous/next chaining with a
 * time-overlap rule, and the experiment-wide epoch iterator. Each refused insert is followed by
 * checks that no partial link was left on the experiment, source or group. The last test shows
 * that inserting an epoch clears the experiment's curated flag even when another user inserts it,
 * while that user still cannot edit the owner's epoch.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Epoch groups and epochs. */
class EpochGroupTest extends StoreTestBase {

    /**
     * Gives each test its own project and experiment under a distinct name, both starting at
     * START.
     */
    static Experiment experiment(String name) {
        return ctx.insertProject(name, "purpose", START).insertExperiment(name, START);
    }

    @Test
    void epochGroupsOfExperimentsAndSources() {
        Experiment e = experiment("eg");
        Source animal = ctx.insertSource("eg-animal");
        Source cell = animal.insertSource("eg-cell");
        EpochGroup late = e.insertEpochGroup(animal, "trial", START.plusHours(1));
        EpochGroup early = e.insertEpochGroup(cell, "trial", START, START.plusMinutes(30));
        EpochGroup rest = e.insertEpochGroup(animal, "rest", START.plusHours(2));
        EpochGroup child = late.insertEpochGroup(cell, "sub", START.plusHours(1));
        // The experiment lists its top-level groups by start time (early at START, late one hour
        // later, rest two hours later), not by insertion order, and the nested child is not among
        // them.
        assertEquals(List.of(early, late, rest), List.of(e.getEpochGroups()));
        // Filtering by label keeps the start order and drops rest.
        assertEquals(List.of(early, late), List.of(e.getEpochGroups("trial")));
        // A source lists only groups inserted directly with it: animal holds late and rest, but
        // only late carries the trial label, and early belongs to cell.
        assertArrayEquals(new EpochGroup[] {late}, animal.getEpochGroups("trial"));
        assertArrayEquals(new EpochGroup[] {child}, cell.getEpochGroups("sub"));
        assertArrayEquals(new EpochGroup[] {child}, late.getChildren());
        assertEquals(e, child.getExperiment());
        // getAllEpochGroups also takes in groups of descendant sources, so animal reaches early
        // and child through cell, while cell sees only its own two.
        assertEquals(Set.of(late, rest, early, child), Set.of(animal.getAllEpochGroups()));
        assertEquals(Set.of(early, child), Set.of(cell.getAllEpochGroups()));
        // animal is linked to the experiment once, even though two groups were inserted with it.
        assertArrayEquals(new Experiment[] {e}, animal.getExperiments());
    }

    @Test
    void invalidEpochGroupIsRefusedAndLeavesNothingBehind() {
        Experiment e = experiment("eg-bad");
        Source s = ctx.insertSource("eg-bad-src");
        // An end one hour before the start fails validation.
        assertThrows(EntityValidationException.class, () -> e.insertEpochGroup(s, "bad", START, START.minusHours(1)));
        // None of the three views may hold a trace of the refused group, not even the
        // source-to-experiment link.
        assertEquals(0, e.getEpochGroups().length);
        assertEquals(0, s.getEpochGroups().length);
        assertEquals(0, s.getExperiments().length);
        EpochGroup g = e.insertEpochGroup(s, "ok", START);
        // A nested group with a null start is refused too, leaving the parent childless and the
        // source still holding only g.
        assertThrows(EntityValidationException.class, () -> g.insertEpochGroup(s, "bad child", null));
        assertEquals(0, g.getChildren().length);
        assertArrayEquals(new EpochGroup[] {g}, s.getEpochGroups());
    }

    @Test
    void epochsAndProtocolParameters() {
        Experiment e = experiment("ep");
        EpochGroup g = e.insertEpochGroup(ctx.insertSource("ep-src"), "g", START);
        // second is inserted first but begins at START plus three seconds, and it has no parameter
        // map.
        Epoch second = g.insertEpoch(START.plusSeconds(3), START.plusSeconds(4), "proto", null);
        Epoch first = g.insertEpoch(START, START.plusMillis(2500), "proto", Map.of("gain", "10"));
        // Epochs come back ordered by start time, not insertion order.
        assertEquals(List.of(first, second), List.of(g.getEpochs()));
        assertEquals(g, first.getEpochGroup());
        // Duration is in seconds: 2500 ms between start and end gives 2.5.
        assertEquals(2.5, first.getDuration(), 1e-9);
        assertEquals("10", first.getProtocolParameter("gain"));
        first.addProtocolParameter("offset", "1");
        // Added parameters merge with those given at insert.
        assertEquals(Map.of("gain", "10", "offset", "1"), first.getProtocolParameters());
        // An existing key cannot be overwritten; the old value 10 stays.
        assertThrows(ExistingParameterException.class, () -> first.addProtocolParameter("gain", "20"));
        assertEquals("10", first.getProtocolParameter("gain"));
        // Reading an absent key throws instead of returning null, also for an epoch inserted with
        // a null map.
        assertThrows(SolvelorException.class, () -> first.getProtocolParameter("missing"));
        assertThrows(SolvelorException.class, () -> second.getProtocolParameter("gain"));
        // An epoch inserted with a null map still accepts new parameters.
        second.addProtocolParameter("gain", "5");
        assertEquals("5", second.getProtocolParameter("gain"));
        first.setExcludeFromAnalysis(true);
        assertTrue(first.getExcludeFromAnalysis());
        assertFalse(second.getExcludeFromAnalysis());
    }

    @Test
    void epochChainAndExperimentEpochs() {
        Experiment e = experiment("ep-chain");
        Source s = ctx.insertSource("ep-chain-src");
        EpochGroup g = e.insertEpochGroup(s, "g", START);
        EpochGroup child = g.insertEpochGroup(s, "child", START);
        Epoch a = g.insertEpoch(START, START.plusSeconds(1), "proto", null);
        Epoch b = g.insertEpoch(START.plusSeconds(1), START.plusSeconds(2), "proto", null);
        Epoch c = child.insertEpoch(START.plusSeconds(5), START.plusSeconds(6), "other", null);
        // Setting the next link on a also sets b's previous link, and two back-to-back epochs (a
        // ends at 1 s, b starts at 1 s) both count as valid.
        a.setNextEpoch(b);
        assertEquals(a, b.getPreviousEpoch());
        assertEquals(b, a.getNextEpoch());
        assertTrue(a.validate().isValid() && b.validate().isValid());
        // Linking c after b from c's side replaces b's next link with c, though c lives in the
        // child group under another protocol; a keeps b as its next.
        c.setPreviousEpoch(b);
        assertEquals(c, b.getNextEpoch());
        assertEquals(b, a.getNextEpoch());
        // a neighbour overlapping in time makes both invalid
        Epoch x = g.insertEpoch(START.plusSeconds(10), START.plusSeconds(12), "proto", null);
        Epoch y = g.insertEpoch(START.plusSeconds(11), START.plusSeconds(13), "proto", null);
        // x runs from 10 s to 12 s and y from 11 s to 13 s, so they overlap by one second.
        x.setNextEpoch(y);
        assertFalse(x.validate().isValid());
        assertFalse(y.validate().isValid());
        List<Epoch> all = new ArrayList<>();
        // The experiment's epoch iterator walks nested groups too, reaching c inside child.
        e.getEpochs().forEachRemaining(all::add);
        assertEquals(Set.of(a, b, c, x, y), Set.copyOf(all));
        // The size check shows no epoch is yielded twice, which the set comparison alone would
        // hide.
        assertEquals(5, all.size());
    }

    @Test
    void invalidEpochIsRefusedAndLeavesNothingBehind() {
        Experiment e = experiment("ep-bad");
        EpochGroup g = e.insertEpochGroup(ctx.insertSource("ep-bad-src"), "g", START);
        // A missing end, an empty protocol id and an end before the start are each refused.
        assertThrows(EntityValidationException.class, () -> g.insertEpoch(START, null, "proto", null));
        assertThrows(EntityValidationException.class, () -> g.insertEpoch(START, START.plusSeconds(1), "", null));
        assertThrows(EntityValidationException.class, () -> g.insertEpoch(START, START.minusSeconds(1), "proto", null));
        assertEquals(0, g.getEpochs().length);
        // The experiment-wide iterator yields nothing either.
        assertFalse(e.getEpochs().hasNext());
    }

    @Test
    void newEpochsUncurateTheExperimentWhoeverInsertsThem() throws Exception {
        Experiment e = experiment("ep-cur");
        EpochGroup g = e.insertEpochGroup(ctx.insertSource("ep-cur-src"), "g", START);
        // Curated is set before the insert so the test can see it cleared.
        e.setCurated(true);
        Epoch mine = g.insertEpoch(START, START.plusSeconds(1), "proto", null);
        // The owner's own insert clears the flag.
        assertFalse(e.isCurated());
        e.setCurated(true);
        asUser("bob", () -> {
            g.insertEpoch(START.plusSeconds(2), START.plusSeconds(3), "proto", null);
            // Inside the asUser block the insert succeeds, but changing the owner's epoch throws.
            assertThrows(SolvelorException.class, () -> mine.setExcludeFromAnalysis(true));
        });
        // That insert still cleared the flag, the owner's epoch is unchanged, and both epochs are
        // in the group.
        assertFalse(e.isCurated());
        assertFalse(mine.getExcludeFromAnalysis());
        assertEquals(2, g.getEpochs().length);
    }
}
