/*
 * A persistent node in a tree of epoch groups that sits between an Experiment and its Epochs. A
 * top-level group is made by the static insertEpochGroup, which stores it in the experiment
 * database's epoch-group container and forms its experiment link; a child group is made in its
 * parent's container and links only to its parent. Each public accessor runs inside a transaction,
 * calls fetch() before it reads a field or relationship, and writers call markModified() before
 * they assign. The experiment is found by walking parent links up to a top-level group, and that
 * experiment then picks the database for containers and the start of the serialized location.
 * Epochs and child groups come back sorted by start time, and accept pushes both to a visitor.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * A labelled group of Epochs recorded from one Source in an Experiment.
 * Top-level groups belong to the Experiment; child groups hang off a parent group.
 */
public class EpochGroup extends TimelineElement {
	// containers in the experiment database
	private static final String EPOCH_GROUP_CONTAINER = "epochGroup";
	/**
	 * Looked up in the experiment database of this group by getResponseContainer, and created
	 * there on first use like the epoch-group container.
	 */
	private static final String RESPONSE_CONTAINER = "response";

	private String label;
	/**
	 * Formed only by the static insertEpochGroup; child groups leave it empty, and getExperiment
	 * then falls back to the parent chain.
	 */
	private ToOneRelationship experiment;
	private ToOneRelationship source;
	private ToOneRelationship parent;
	private ToManyRelationship children;
	private ToManyRelationship epochs;

	/**
	 * The scope decides where the new object is stored. The constructor sets the label and source,
	 * but the caller must still form either the experiment or the parent link.
	 */
	private EpochGroup(ooObj scope, User owner, Source source, String label, DateTime start, DateTime end) {
		super(scope, owner, start, end);
		setLabel(label);
		getSourceRelationship().form(source);
	}

	/**
	 * Creates a top-level group in the experiment database's epoch-group container, which
	 * container() adds if it is missing, and links it to the experiment.
	 */
	static EpochGroup insertEpochGroup(User owner, Experiment experiment, Source source, String label, DateTime start, DateTime end) {
		EpochGroup result = new EpochGroup(container(experiment.getExperimentDB()), owner, source, label, start, end);
		result.getExperimentRelationship().form(experiment);
		return result;
	}

	private static ManyToOne experiment_Relationship() {
		// Many groups point to one Experiment; the inverse side on Experiment is named
		// epochGroups, as named in the third argument.
		return new ManyToOne("experiment", "solvelor.Experiment", "epochGroups", (byte)1, (byte)2, false, false, (byte)0);
	}

	private static ManyToOne source_Relationship() {
		return new ManyToOne("source", "solvelor.Source", "epochGroups", (byte)1, (byte)2, false, false, (byte)0);
	}

	private static ManyToOne parent_Relationship() {
		// Inverse of children below: forming parent on a child also puts it in the parent's
		// children set.
		return new ManyToOne("parent", "solvelor.EpochGroup", "children", (byte)1, (byte)2, false, false, (byte)0);
	}

	private static OneToMany children_Relationship() {
		return new OneToMany("children", "solvelor.EpochGroup", "parent", (byte)1, (byte)2, true, false, (byte)0);
	}

	private static OneToMany epochs_Relationship() {
		return new OneToMany("epochs", "solvelor.Epoch", "epochGroup", (byte)1, (byte)2, true, false, (byte)0);
	}

	/**
	 * fetch() loads this object's stored state before the relationship field is handed out; each
	 * getter below does the same.
	 */
	private ToOneRelationship getExperimentRelationship() {
		fetch();
		return experiment;
	}

	private ToOneRelationship getSourceRelationship() {
		fetch();
		return source;
	}

	private ToOneRelationship getParentRelationship() {
		fetch();
		return parent;
	}

	private ToManyRelationship getChildrenRelationship() {
		fetch();
		return children;
	}

	private ToManyRelationship getEpochsRelationship() {
		fetch();
		return epochs;
	}

	// the container in the experiment db that holds epoch groups, created if needed
	static ooContObj container(ooDBObj db) {
		return container(db, EPOCH_GROUP_CONTAINER);
	}

	ooContObj getResponseContainer() {
		return container(getExperiment().getExperimentDB(), RESPONSE_CONTAINER);
	}

	/**
	 * Runs with the last argument false, and only when the named container is missing does it
	 * upgrade to read-write and add it. Later calls are plain lookups, and the result is always
	 * the container found by lookupContainer, old or new.
	 */
	private static ooContObj container(final ooDBObj db, final String name) {
		return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>() {
			@Override
			public ooContObj call() throws Exception {
				if (!db.hasContainer(name)) {
					// addContainer writes to the database, so the transaction opened by the
					// wrapper must be upgraded first.
					DataContext.getContextForSession(db.getSession()).upgradeToReadWrite();
					db.addContainer(new ooContObj(), 0, name, 100, 50);
				}
				return db.lookupContainer(name);
			}}, false);
	}

	public String getLabel() {
		return transactionWrapped(new Callable<String>() { @Override public String call() throws Exception {
			fetch();
			return label;
		}});
	}

	/**
	 * Private and called only from the constructor, so a group's label cannot change after
	 * creation.
	 */
	private void setLabel(final String value) {
		transactionWrapped(new Runnable() { @Override public void run() {
			markModified();
			label = value;
		}});
	}

	public Source getSource() {
		return transactionWrapped(new Callable<Source>() { @Override public Source call() throws Exception {
			// Returns null when no source is linked rather than calling get() on an empty
			// relationship.
			return getSourceRelationship().exists() ? (Source) getSourceRelationship().get() : null;
		}});
	}

	public EpochGroup getParent() {
		return transactionWrapped(new Callable<EpochGroup>() { @Override public EpochGroup call() throws Exception {
			return getParentRelationship().exists() ? (EpochGroup) getParentRelationship().get() : null;
		}});
	}

	/** The Experiment of this group (a child group's is its parent's). */
	public Experiment getExperiment() {
		// Walks up the parent links until a group with an experiment link is found. For example, a
		// grandchild asks its parent, which asks the top-level group, which answers from its own
		// link. The result is null if the top group has no experiment.
		return transactionWrapped(new Callable<Experiment>() { @Override public Experiment call() throws Exception {
			if (getExperimentRelationship().exists())
				return (Experiment) getExperimentRelationship().get();
			EpochGroup p = getParent();
			return p == null ? null : p.getExperiment();
		}});
	}

	/** Insert a child EpochGroup of this group. */
	public EpochGroup insertEpochGroup(Source source, String label, DateTime start) {
		return insertEpochGroup(source, label, start, null);
	}

	/**
	 * Runs in a write transaction. It first registers this group's experiment with the source's
	 * root, then makes the child in this group's container, owned by the current authenticated
	 * user. Only the parent link is formed, so the child gets its experiment through
	 * getExperiment's walk.
	 */
	public EpochGroup insertEpochGroup(final Source source, final String label, final DateTime start, final DateTime end) {
		return writeTransactionWrapped(new Callable<EpochGroup>() { @Override public EpochGroup call() throws Exception {
			source.getParentRoot().addExperiment(getExperiment());
			EpochGroup child = new EpochGroup(getContainer(), getContext().currentAuthenticatedUser(), source, label, start, end);
			child.getParentRelationship().form(EpochGroup.this);
			return child;
		}});
	}

	/** Child groups of this group, in start time order. */
	public EpochGroup[] getChildren() {
		// The relationship set has no defined order, so it is copied and sorted by start time
		// before it is returned.
		List<EpochGroup> l = new ArrayList<EpochGroup>(getChildrenSet());
		Collections.sort(l, TimelineElement.startTimeComparator());
		return l.toArray(new EpochGroup[0]);
	}

	protected Set<EpochGroup> getChildrenSet() {
		return transactionWrapped(new Callable<Set<EpochGroup>>() { @Override public Set<EpochGroup> call() throws Exception {
			return (Set<EpochGroup>) setFromToManyRelationship(getChildrenRelationship());
		}});
	}

	/** All groups in the hierarchy below this group. */
	protected Set<EpochGroup> getAllChildren() {
		// Recursive. Each child's subtree is added to the direct children, so children A and B,
		// where A has a child C, give {A, B, C}. This group itself is never in the result.
		return transactionWrapped(new Callable<Set<EpochGroup>>() { @Override public Set<EpochGroup> call() throws Exception {
			Set<EpochGroup> result = new HashSet<EpochGroup>(getChildrenSet());
			for (EpochGroup g : getChildrenSet())
				result.addAll(g.getAllChildren());
			return result;
		}});
	}

	/** Insert an Epoch into this group. */
	public Epoch insertEpoch(final DateTime start, final DateTime end, final String protocolID, final Map<String, Object> parameters) {
		return writeTransactionWrapped(new Callable<Epoch>() { @Override public Epoch call() throws Exception {
			return Epoch.insertEpoch(getContext().currentAuthenticatedUser(), start, end, protocolID, EpochGroup.this, parameters);
		}});
	}

	/** Epochs of this group, in start time order. */
	public Epoch[] getEpochs() {
		List<Epoch> l = new ArrayList<Epoch>(getEpochSet());
		Collections.sort(l, TimelineElement.startTimeComparator());
		return l.toArray(new Epoch[0]);
	}

	protected Set<Epoch> getEpochSet() {
		return transactionWrapped(new Callable<Set<Epoch>>() { @Override public Set<Epoch> call() throws Exception {
			return (Set<Epoch>) setFromToManyRelationship(getEpochsRelationship());
		}});
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		// Pushes epochs and child groups with the one-argument push, so the visitor walks them
		// without their optional links and records each object once.
		super.accept(v, followAllLinks);
		for (Epoch e : getEpochSet())
			v.push(e);
		for (EpochGroup g : getChildrenSet())
			v.push(g);
	}

	// Epoch's serialized location is built on this one
	@Override
	public String getSerializedLocation() {
		// Builds on the parent's location if there is one, otherwise on the experiment's. For
		// example, a group labelled g under an experiment at L gives L/EpochGroup_g_ followed by
		// its uuid, and each nesting level adds one more such segment.
		EpochGroup p = getParent();
		return (p != null ? p.getSerializedLocation() : getExperiment().getSerializedLocation())
				+ "/EpochGroup_" + getLabel() + "_" + getUuid();
	}

	@Override
	public SerializedObject tohdf5() {
		// Adds the label and the start time every time, adds the end time only when one is set,
		// and records the source as a named attribute.
		SerializedObject s = super.tohdf5();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("label", getLabel());
		data.put("start", getStartTime().toString());
		if (getEndTime() != null)
			data.put("end", getEndTime().toString());
		s.addToObjectDataset(data);
		s.addAttribute(getSource(), "source");
		return s;
	}
}
