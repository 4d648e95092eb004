/*
 * Checks experiments under projects: listing in start order, selecting those that start on one
 * calendar day in a given time zone, a many-to-many project link that ignores repeats, refusal of
 * invalid experiments, and owner-only curation and deletion. External devices are looked up or
 * created per experiment by name and manufacturer, kept unique within that experiment, and refused
 * when incomplete.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/** Experiments and external devices. */
class ExperimentTest extends StoreTestBase {

    /**
     * Gives each test its own project and experiment under a distinct name, both starting at
     * START.
     */
    static Experiment experiment(String name) {
        return ctx.insertProject(name, "purpose", START).insertExperiment(name, START);
    }

    @Test
    void insertAndListExperimentsInStartOrder() {
        Project p = ctx.insertProject("exp-list", "purpose", START);
        Experiment later = p.insertExperiment("later", START.plusHours(3));
        Experiment first = p.insertExperiment("first", START, START.plusHours(1));
        // later was inserted first, yet the listing sorts by start time.
        assertEquals(List.of(first, later), List.of(p.getExperiments()));
        // Inserting through a project also links the experiment back to it.
        assertArrayEquals(new Project[] {p}, first.getProjects());
    }

    @Test
    void experimentsOfADayUseTheGivenZone() {
        Project p = ctx.insertProject("exp-day", "purpose", START);
        DateTimeZone ny = DateTimeZone.forID("America/New_York");
        // New York is five hours behind UTC at these instants, so late at 23:30 there falls at
        // 04:30 UTC on the next day.
        Experiment late = p.insertExperiment("late", new DateTime(2012, 3, 4, 23, 30, 0, 0, ny));
        Experiment midnight = p.insertExperiment("midnight", new DateTime(2012, 3, 4, 0, 0, 0, 0, ny));
        Experiment next = p.insertExperiment("next", new DateTime(2012, 3, 5, 0, 0, 0, 0, ny));
        // Both day queries keep midnight and late in start order and leave out next, which starts
        // at the following midnight; the DateTime form picks the same day from a 15:00 instant in
        // that zone.
        assertEquals(List.of(midnight, late), List.of(p.getExperiments(2012, 3, 4, "America/New_York")));
        assertEquals(List.of(midnight, late), List.of(p.getExperiments(new DateTime(2012, 3, 4, 15, 0, 0, 0, ny))));
        // the same instants seen from UTC fall on other days
        assertEquals(List.of(late, next), List.of(p.getExperiments(2012, 3, 5, "UTC")));
        // No experiment starts on the UTC day after that, since next is at 05:00 UTC on the day
        // before.
        assertEquals(0, p.getExperiments(2012, 3, 6, "UTC").length);
    }

    @Test
    void projectsAndExperimentsLinkBothWaysOnce() {
        Project p = ctx.insertProject("exp-a", "purpose", START);
        Project q = ctx.insertProject("exp-b", "purpose", START);
        Project r = ctx.insertProject("exp-c", "purpose", START);
        Experiment e = p.insertExperiment("shared", START);
        // Adding the same experiment twice and re-adding p from the experiment side must not
        // create duplicate links, and a link made from either side shows on both.
        q.addExperiment(e);
        q.addExperiment(e);
        e.addProject(r);
        e.addProject(p);
        assertEquals(Set.of(p, q, r), Set.of(e.getProjects()));
        assertArrayEquals(new Experiment[] {e}, q.getExperiments());
        assertArrayEquals(new Experiment[] {e}, r.getExperiments());
        // A null partner is rejected from either side.
        assertThrows(SolvelorException.class, () -> e.addProject(null));
        assertThrows(SolvelorException.class, () -> q.addExperiment(null));
    }

    @Test
    void invalidExperimentIsRefusedAndLeavesNothingBehind() {
        Project p = ctx.insertProject("exp-bad", "purpose", START);
        // An end before the start and a missing start are both refused.
        assertThrows(EntityValidationException.class, () -> p.insertExperiment("backwards", START, START.minusHours(1)));
        assertThrows(EntityValidationException.class, () -> p.insertExperiment("no start", null));
        // isEmpty shows that neither refused attempt was kept.
        assertTrue(p.isEmpty());
        Experiment ok = p.insertExperiment("ok", START);
        assertArrayEquals(new Experiment[] {ok}, p.getExperiments());
    }

    @Test
    void curationAndDeletionBelongToTheOwner() throws Exception {
        Project p = ctx.insertProject("exp-own", "purpose", START);
        Experiment keep = p.insertExperiment("keep", START);
        Experiment gone = p.insertExperiment("gone", START.plusHours(1));
        assertFalse(keep.isCurated());
        keep.setCurated(true);
        assertTrue(keep.isCurated());
        // Inside the asUser block, changing curation and deleting both throw.
        asUser("bob", () -> {
            assertThrows(SolvelorException.class, () -> keep.setCurated(false));
            assertThrows(SolvelorException.class, gone::delete);
        });
        assertTrue(keep.isCurated());
        // gone is still valid after the refused delete and turns invalid once its owner deletes
        // it; the project then lists only keep.
        assertTrue(gone.isValid());
        gone.delete();
        assertFalse(gone.isValid());
        assertArrayEquals(new Experiment[] {keep}, p.getExperiments());
        keep.delete();
        // Deleting the last experiment leaves the project empty.
        assertTrue(p.isEmpty());
    }

    @Test
    void externalDevicesAreFoundOrCreatedByNameAndManufacturer() {
        Experiment e = experiment("dev");
        ExternalDevice amp = e.insertExternalDevice("amp", "Axon");
        // externalDevice returns the existing device when name and manufacturer match, and
        // otherwise creates one, as for led.
        assertEquals(amp, e.externalDevice("amp", "Axon"));
        ExternalDevice led = e.externalDevice("led", "Thor");
        ExternalDevice amp2 = e.insertExternalDevice("amp", "Molecular");
        // The list is not in insertion order: led was created before amp2, yet it runs amp/Axon,
        // amp/Molecular, led/Thor.
        assertEquals(List.of(amp, amp2, led), List.of(e.getExternalDevices()));
        assertEquals(amp2, e.getExternalDevice("amp", "Molecular"));
        // getExternalDevice only looks up and returns null when nothing matches, instead of
        // creating.
        assertNull(e.getExternalDevice("amp", "Thor"));
        assertEquals(e, led.getExperiment());
    }

    @Test
    void duplicateOrIncompleteDeviceIsRefused() {
        Experiment e = experiment("dev-bad");
        assertEquals(0, e.getExternalDevices().length);
        ExternalDevice amp = e.insertExternalDevice("amp", "Axon");
        // Unlike externalDevice, inserting an existing name and manufacturer pair throws, and an
        // empty name or a null manufacturer fails validation.
        assertThrows(SolvelorException.class, () -> e.insertExternalDevice("amp", "Axon"));
        assertThrows(EntityValidationException.class, () -> e.insertExternalDevice("", "Axon"));
        assertThrows(EntityValidationException.class, () -> e.insertExternalDevice("amp", null));
        assertArrayEquals(new ExternalDevice[] {amp}, e.getExternalDevices());
        // devices belong to one experiment
        Experiment other = experiment("dev-other");
        assertNull(other.getExternalDevice("amp", "Axon"));
        // The same pair in another experiment yields a new device, and the first experiment's list
        // is unchanged.
        assertNotEquals(amp, other.externalDevice("amp", "Axon"));
        assertArrayEquals(new ExternalDevice[] {amp}, e.getExternalDevices());
    }
}
