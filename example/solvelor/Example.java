/*
 * Runs one end-to-end session against the store named on the command line. It opens a coordinator
 * from the connection file, takes its context, then creates and logs in one user. It inserts a
 * project, an experiment, two nested sources, an epoch group, an epoch with one protocol
 * parameter, a response, a tag and a note. It then walks projects, experiments, notes, epoch
 * groups, epochs and responses, printing each level indented further. Exit code 2 means wrong
 * arguments, 1 a missing store and 0 a finished run; the context is closed even if a step throws.
 */
package solvelor;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A short caller of Solvelor: opens the store named by a connection file, creates the first
 * user, logs in, builds a small hierarchy and prints what it reads back.
 * It lives in package solvelor only to create the first user of a new store
 * (addUserUnauthenticated); everything else goes through public calls.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <connection file>");
            System.exit(2);
        }
        DataStoreCoordinator coordinator;
        try {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(args[0]);
        } catch (com.objy.db.DatabaseNotFoundException e) {
            System.err.println("No store at " + args[0] + ": the connection file does not exist.");
            System.exit(1);
            // This line never runs, but the compiler needs it: System.exit is not known to end the
            // method, so without this return coordinator would not be definitely assigned where it
            // is used below.
            return;
        }
        DataContext ctx = coordinator.getContext();
        try {
            ctx.addUserUnauthenticated("ada", "lovelace");
            // Logs in the user created on the previous line; currentAuthenticatedUser() on the
            // next line reads that login.
            ctx.authenticateUser("ada", "lovelace");
            System.out.println("Logged in as " + ctx.currentAuthenticatedUser().getUsername());

            DateTime start = new DateTime(2012, 5, 1, 9, 0, 0, 0);
            Project project = ctx.insertProject("Retina", "Light responses of retinal cells", start);
            Experiment experiment = project.insertExperiment("Flash series", start);
            Source mouse = ctx.insertSource("mouse");
            Source cell = mouse.insertSource("cell 1");
            EpochGroup group = experiment.insertEpochGroup(cell, "flashes", start);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("intensity", "bright");
            // The epoch runs from start to two seconds later, and the intensity parameter stored
            // here is read back by getProtocolParameter in the report loop.
            Epoch epoch = group.insertEpoch(start, start.plusSeconds(2), "flash.protocol", parameters);
            ExternalDevice amp = experiment.externalDevice("Amplifier", "Axon");
            // NumericData stores the three doubles as 24 little-endian bytes, 8 per sample, with
            // shape {3}.
            epoch.insertResponse(amp, new HashMap<String, Object>(),
                    new NumericData(new double[] {0.5, 1.5, -2.0}), "mV", "time", 10000, "Hz",
                    "public.numeric-data");
            project.addTag("retina");
            experiment.addNote("Cell looked healthy");

            for (Project p : ctx.getProjects()) {
                System.out.println("Project " + p.getName() + " (tags " + String.join(",", p.getMyTags()) + ")");
                for (Experiment e : p.getExperiments()) {
                    System.out.println("  Experiment '" + e.getPurpose() + "' starting " + e.getStartTime());
                    for (IAnnotation note : e.getAnnotations()) {
                        System.out.println("    Note: " + note.getText());
                    }
                    for (EpochGroup g : e.getEpochGroups()) {
                        System.out.println("    Epoch group '" + g.getLabel() + "' of source '"
                                + g.getSource().getLabel() + "' (parent source '"
                                + g.getSource().getParentRoot().getLabel() + "')");
                        for (Epoch ep : g.getEpochs()) {
                            System.out.println("      Epoch " + ep.getProtocolID() + ", " + ep.getDuration()
                                    + " s, intensity " + ep.getProtocolParameter("intensity"));
                            for (String device : ep.getResponseNames()) {
                                Response r = ep.getResponse(device);
                                System.out.println("        Response from " + device + ": "
                                        + java.util.Arrays.toString(r.getDoubleData()) + " " + r.getUnits());
                            }
                        }
                    }
                }
            }
            // Logout happens only when every step above succeeded, while close in the finally
            // block runs either way.
            ctx.logout();
        } finally {
            ctx.close();
        }
        System.exit(0);
    }
}
