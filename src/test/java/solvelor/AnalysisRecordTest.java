/*
 * Tests analysis records kept on a Project: inserting them, looking them up by name for the
 * current user and for all users, reading their parameters, and linking them to epochs. The tests
 * run against the store from StoreTestBase with ctx logged in, and switch users through asUser.
 * They check that a refused insert leaves nothing behind, and that each user keeps their own
 * record names while the all-users views merge them.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Analysis records. */
class AnalysisRecordTest extends StoreTestBase {

    static final String SCM = "http://scm.example.org/repo";

    /**
     * Each call makes a new experiment, source and group at START, so each test's epochs are kept
     * apart from the others.
     */
    static EpochGroup group(Project p) {
        return p.insertExperiment("e", START).insertEpochGroup(ctx.insertSource("s"), "g", START);
    }

    @Test
    void analysisRecordOfAProject() {
        Project p = ctx.insertProject("ar", "purpose", START);
        EpochGroup g = group(p);
        // The epochs are inserted late first and passed as {late, early}, so the check at 985
        // shows that getEpochs sorts by start time and not by insertion or array order.
        Epoch late = g.insertEpoch(START.plusSeconds(5), START.plusSeconds(6), "proto", null);
        Epoch early = g.insertEpoch(START, START.plusSeconds(1), "proto", null);
        // The parameter value here is a String; the check at 1002 shows that an Integer value is
        // refused.
        AnalysisRecord ar = p.insertAnalysisRecord("fit", new Epoch[] {late, early}, "fit.m", Map.of("alpha", "0.1"), SCM, "r12");
        assertEquals(ar, p.getMyAnalysisRecord("fit"));
        assertNull(p.getMyAnalysisRecord("none"));
        assertArrayEquals(new AnalysisRecord[] {ar}, p.getAnalysisRecords("fit"));
        assertEquals(0, p.getAnalysisRecords("none").length);
        assertArrayEquals(new String[] {"fit"}, p.getAnalysisRecordNames());
        assertArrayEquals(new String[] {"fit"}, p.getMyAnalysisRecordNames());
        assertEquals("0.1", ar.getAnalysisParameter("alpha"));
        assertNull(ar.getAnalysisParameter("beta"));
        assertEquals(List.of(early, late), List.of(ar.getEpochs()));
        Set<Epoch> iterated = new HashSet<>();
        ar.getEpochsIterable().forEach(iterated::add);
        assertEquals(Set.of(early, late), iterated);
        assertArrayEquals(new AnalysisRecord[] {ar}, early.getAnalysisRecords());
        assertEquals(p, ar.getProject());
    }

    @Test
    void refusedRecordsLeaveNothingBehind() {
        Project p = ctx.insertProject("ar-bad", "purpose", START);
        Epoch ep = group(p).insertEpoch(START, START.plusSeconds(1), "proto", null);
        Epoch[] in = {ep};
        AnalysisRecord mine = p.insertAnalysisRecord("fit", in, "fit.m", null, SCM, "1");
        assertNull(mine.getAnalysisParameter("alpha"));
        // Reusing a name the same user already holds is refused, even with a different entry
        // function.
        assertThrows(SolvelorException.class, () -> p.insertAnalysisRecord("fit", in, "other.m", null, SCM, "2"));
        // An SCM location that does not parse as a URL is refused.
        assertThrows(SolvelorException.class, () -> p.insertAnalysisRecord("url", in, "f.m", null, "not a url", "1"));
        assertThrows(SolvelorException.class, () -> p.insertAnalysisRecord("param", in, "f.m", Map.of("n", 5), SCM, "1"));
        // An empty name gets past the argument checks but fails validation, so the error is an
        // EntityValidationException rather than a plain SolvelorException.
        assertThrows(EntityValidationException.class, () -> p.insertAnalysisRecord("", in, "f.m", null, SCM, "1"));
        // After the four refusals only the first record exists, and the epoch links to it alone,
        // so no refused insert left a partial record or link.
        assertArrayEquals(new String[] {"fit"}, p.getMyAnalysisRecordNames());
        assertEquals("fit.m", p.getMyAnalysisRecord("fit").getEntryFunctionName());
        assertArrayEquals(new AnalysisRecord[] {mine}, ep.getAnalysisRecords());
    }

    @Test
    void namesAreKeptPerUser() throws Exception {
        Project p = ctx.insertProject("ar-users", "purpose", START);
        Epoch ep = group(p).insertEpoch(START, START.plusSeconds(1), "proto", null);
        AnalysisRecord mine = p.insertAnalysisRecord("fit", new Epoch[] {ep}, "fit.m", null, SCM, "1");
        // bob looks first: he has no records here yet
        asUser("bob", () -> {
            assertNull(p.getMyAnalysisRecord("fit"));
            assertEquals(0, p.getMyAnalysisRecordNames().length);
        });
        assertArrayEquals(new AnalysisRecord[] {mine}, p.getAnalysisRecords("fit"));
        // A one-element array lets the record made inside the lambda be read outside it, because
        // the lambda can only capture effectively final variables.
        AnalysisRecord[] bobs = new AnalysisRecord[1];
        asUser("bob", () -> {
            bobs[0] = p.insertAnalysisRecord("fit", new Epoch[] {ep}, "bob.m", null, SCM, "7");
            p.insertAnalysisRecord("other", new Epoch[] {ep}, "bob.m", null, SCM, "7");
            assertArrayEquals(new String[] {"fit", "other"}, p.getMyAnalysisRecordNames());
            assertEquals(bobs[0], p.getMyAnalysisRecord("fit"));
        });
        // Back as the first user, their own names are unchanged, while the all-users names merge
        // both users' records in sorted order and "fit" returns one record from each user.
        assertArrayEquals(new String[] {"fit"}, p.getMyAnalysisRecordNames());
        assertArrayEquals(new String[] {"fit", "other"}, p.getAnalysisRecordNames());
        assertEquals(Set.of(mine, bobs[0]), Set.of(p.getAnalysisRecords("fit")));
        assertEquals(mine, p.getMyAnalysisRecord("fit"));
    }
}
