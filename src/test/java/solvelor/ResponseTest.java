/*
 * Exercises how an epoch stores recorded responses, responses read from a file URL, stimuli and
 * per-user derived responses, checking each by reading it back through the epoch's lookups. Each
 * test builds a fresh epoch through the epoch helper under a project name of its own, because all
 * tests in the class share the store opened once by StoreTestBase. The insert helper passes no
 * device parameters and a single sampling rate in Hz. After refused inserts, later lookups or name
 * lists confirm that nothing was stored.
 */
package solvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Responses, URL responses, stimuli and derived responses. */
class ResponseTest extends StoreTestBase {

    static final String NUMERIC = "com.calratec.solvelor.numeric-data";
    static final NumericData DATA = new NumericData(new double[] {1.5, -2, 3});

    /**
     * Chains project, experiment, root source, epoch group and a one-second epoch, all named after
     * the argument so each test works on objects of its own.
     */
    static Epoch epoch(String name) {
        Experiment e = ctx.insertProject(name, "purpose", START).insertExperiment(name, START);
        return e.insertEpochGroup(ctx.insertSource(name), "g", START).insertEpoch(START, START.plusSeconds(1), "proto", null);
    }

    static ExternalDevice device(Epoch ep, String name) {
        return ep.getEpochGroup().getExperiment().externalDevice(name, "maker");
    }

    static Response insert(Epoch ep, String device, NumericData data, String units, String[] labels, double rate) {
        // The null stands where insertResponse takes device parameters; the single rate and its
        // unit are wrapped in one-element arrays.
        return ep.insertResponse(device(ep, device), null, data, units, labels, new double[] {rate}, new String[] {"Hz"}, NUMERIC);
    }

    @Test
    void insertAndReadBackResponses() {
        Epoch ep = epoch("resp");
        // This overload takes one dimension label, one sampling rate and one rate unit instead of
        // arrays.
        Response amp = ep.insertResponse(device(ep, "amp"), Map.of("gain", "2"), DATA, "mV", "time", 10000, "Hz", NUMERIC);
        // Integer samples are read back through getIntData.
        Response cam = insert(ep, "cam", new NumericData(new int[] {7, -8}), "counts", new String[] {"x"}, 30);
        assertArrayEquals(new double[] {1.5, -2, 3}, amp.getDoubleData());
        // The same stored doubles also come back as floats through the data object.
        assertArrayEquals(new float[] {1.5f, -2, 3}, amp.getData().getFloatData());
        assertArrayEquals(new int[] {7, -8}, cam.getIntData());
        assertEquals("2", amp.getDeviceParameters().get("gain"));
        assertEquals(amp, ep.getResponse("amp"));
        // A device with no response gives null rather than an exception.
        assertNull(ep.getResponse("led"));
        assertArrayEquals(new String[] {"amp", "cam"}, ep.getResponseNames());
        Set<Response> all = new HashSet<>();
        // Collected into a set because the iteration order is not asserted.
        ep.getResponseIterable().forEach(all::add);
        assertEquals(Set.of(amp, cam), all);
    }

    @Test
    void invalidOrSecondResponseForADeviceIsRefused() {
        Epoch ep = epoch("resp-bad");
        String url = "file:///nowhere.bin";
        // Each of these four inserts is refused: empty units, two dimension labels against one
        // sampling rate, a zero rate, and null rate arrays.
        assertThrows(EntityValidationException.class, () -> insert(ep, "amp", DATA, "", null, 10));
        assertThrows(EntityValidationException.class, () -> insert(ep, "amp", DATA, "mV", new String[] {"x", "y"}, 10));
        assertThrows(EntityValidationException.class, () -> insert(ep, "amp", DATA, "mV", null, 0));
        assertThrows(EntityValidationException.class, () -> ep.insertResponse(device(ep, "amp"), null, DATA, "mV", null, null, null, NUMERIC));
        // None of the refused inserts left a response behind.
        assertNull(ep.getResponse("amp"));
        Response r = insert(ep, "amp", DATA, "mV", null, 10);
        // One response per device: a second insert is refused even with different data, and so is
        // a URL response for the same device.
        assertThrows(ResponseAlreadyExistsException.class, () -> insert(ep, "amp", new NumericData(new int[] {1}), "mV", null, 10));
        assertThrows(ResponseAlreadyExistsException.class, () -> ep.insertURLResponse(device(ep, "amp"), null, url,
                new long[] {1}, r.getNumericDataType(), "mV", null, new double[] {1}, new String[] {"Hz"}, NUMERIC));
        assertArrayEquals(new String[] {"amp"}, ep.getResponseNames());
        // The stored response keeps its original samples after the refused attempts.
        assertArrayEquals(new double[] {1.5, -2, 3}, ep.getResponse("amp").getDoubleData());
    }

    @Test
    void urlResponsesReadTheFileOrAByteRangeOfIt() throws Exception {
        Epoch ep = epoch("url");
        double[] values = new double[1250];
        Arrays.setAll(values, i -> i);
        // 1250 doubles at 8 bytes each make a file of 10000 bytes holding the values 0 to 1249.
        ByteBuffer b = ByteBuffer.allocate(8 * values.length);
        b.asDoubleBuffer().put(values);
        String url = tempFile(".bin", b.array()).toURI().toURL().toString();
        // Big-endian 8-byte floats match what ByteBuffer writes by default.
        NumericDataType type = new NumericDataType(NumericDataFormat.FloatingPointDataType, 8, NumericByteOrder.ByteOrderBigEndian);
        double[] rate = {100};
        String[] hz = {"Hz"};
        // Without a byte range the whole file is read, and shape 1250 matches 10000 / 8.
        URLResponse whole = ep.insertURLResponse(device(ep, "whole"), null, url, new long[] {1250}, type, "mV", null, rate, hz, NUMERIC);
        // bytes 4000..8999 inclusive: samples 500..1124, read across several blocks
        IndexedURLResponse part = ep.insertURLResponse(device(ep, "part"), null, url, new long[] {625}, type, 4000, 8999, "mV", null, rate, hz, NUMERIC);
        // Bytes 9992..9999 are the last 8 of the file, so the single sample is the value 1249.
        IndexedURLResponse last = ep.insertURLResponse(device(ep, "last"), null, url, new long[] {1}, type, 9992, 9999, "mV", null, rate, hz, NUMERIC);
        assertArrayEquals(values, whole.getDoubleData());
        // getDataBytes returns exactly the 5000 bytes of the range, both ends included.
        assertArrayEquals(Arrays.copyOfRange(b.array(), 4000, 9000), part.getDataBytes());
        assertArrayEquals(Arrays.copyOfRange(values, 500, 1125), part.getDoubleData());
        assertArrayEquals(new double[] {1249}, last.getDoubleData());
        assertEquals(part, ep.getResponse("part"));
        // With a UTI other than the numeric one the raw bytes are still readable, but getData is
        // refused.
        URLResponse tiff = ep.insertURLResponse(device(ep, "tiff"), null, url, new long[] {10000}, type, "px", null, rate, hz, "public.tiff");
        assertArrayEquals(b.array(), tiff.getDataBytes());
        assertThrows(SolvelorException.class, tiff::getData);
        // A string that is not a URL is refused at insert and stores nothing.
        assertThrows(SolvelorException.class, () -> ep.insertURLResponse(device(ep, "bad"), null, "no url", new long[] {1}, type, "mV", null, rate, hz, NUMERIC));
        assertNull(ep.getResponse("bad"));
    }

    @Test
    void stimuliOnePerDevice() {
        Epoch ep = epoch("stim");
        // The plugin ID and its own parameters are kept apart from the device parameters.
        Stimulus s = ep.insertStimulus(device(ep, "led"), Map.of("power", "high"), "org.lab.pulse", Map.of("amplitude", "5"), "V", new String[] {"time"});
        assertEquals(s, ep.getStimulus("led"));
        assertNull(ep.getStimulus("amp"));
        assertEquals("5", s.getStimulusParameters().get("amplitude"));
        assertEquals("org.lab.pulse", s.getPluginID());
        assertEquals(ep, s.getEpoch());
        // A second stimulus for the same device is refused, and so are an empty plugin ID and
        // empty units.
        assertThrows(StimulusAlreadyExistsException.class, () -> ep.insertStimulus(device(ep, "led"), null, "other", null, "V", null));
        assertThrows(EntityValidationException.class, () -> ep.insertStimulus(device(ep, "amp"), null, "", null, "V", null));
        assertThrows(EntityValidationException.class, () -> ep.insertStimulus(device(ep, "amp"), null, "p", null, "", null));
        // Only the first stimulus was stored.
        assertArrayEquals(new String[] {"led"}, ep.getStimuliNames());
    }

    @Test
    void derivedResponsesAreNamedPerUser() throws Exception {
        Epoch ep = epoch("drv");
        NumericData mean = new NumericData(new double[] {0.5});
        DerivedResponse mine = ep.insertDerivedResponse("mean", mean, "mV", Map.of("window", "5"), new String[] {"time"});
        // Lookups by name only see derived responses of the logged-in user.
        assertEquals(mine, ep.getMyDerivedResponse("mean"));
        assertNull(ep.getMyDerivedResponse("max"));
        assertArrayEquals(new double[] {0.5}, mine.getDoubleData());
        assertEquals("5", mine.getDerivationParameters().get("window"));
        // A second derived response with the same name from the same user is refused.
        assertThrows(SolvelorException.class, () -> ep.insertDerivedResponse("mean", DATA, "mV", null, null));
        assertThrows(EntityValidationException.class, () -> ep.insertDerivedResponse("", DATA, "mV", null, null));
        assertThrows(EntityValidationException.class, () -> ep.insertDerivedResponse("max", DATA, "", null, null));
        assertArrayEquals(new String[] {"mean"}, ep.getMyDerivedResponseNames());
        // One-element holder, because the lambda may only capture effectively final locals yet
        // must hand back the second user's response.
        DerivedResponse[] bobs = new DerivedResponse[1];
        asUser("bob", () -> {
            // The first user's "mean" is invisible here, so the second user may reuse the name.
            assertNull(ep.getMyDerivedResponse("mean"));
            bobs[0] = ep.insertDerivedResponse("mean", DATA, "mV", null, null);
            ep.insertDerivedResponse("max", DATA, "mV", null, null);
            assertArrayEquals(new String[] {"max", "mean"}, ep.getMyDerivedResponseNames());
        });
        assertArrayEquals(new String[] {"mean"}, ep.getMyDerivedResponseNames());
        // Names across all users are listed once each, so two responses named mean give one entry.
        assertArrayEquals(new String[] {"max", "mean"}, ep.getDerivedResponseNames());
        // The all-users lookup returns both users' responses named mean.
        assertEquals(Set.of(mine, bobs[0]), Set.of(ep.getDerivedResponses("mean")));
        assertEquals(mine, ep.getMyDerivedResponse("mean"));
        assertArrayEquals(new double[] {0.5}, ep.getMyDerivedResponse("mean").getDoubleData());
    }
}
