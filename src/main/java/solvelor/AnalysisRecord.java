/*
 * Persists one analysis run: its name, notes, source-control revision and URL, entry function, a
 * parameter map, the epochs it drew on, its project, and links to other records as inputs and
 * outputs. Most accessors do their work inside transactionWrapped or writeTransactionWrapped. The
 * private relationship getters call fetch() before returning a field, so stored state is read
 * first. Data enters through the constructor, the public setters and the add/remove helpers. It
 * leaves through validate, toString, tohdf5 and the visitor accept.
 */
package solvelor;

import com.google.common.base.Function;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class AnalysisRecord extends AnnotatableEntityBase {
	private String name;
	private String notes;
	private String scmRev;
	private String scmURL;
	private String entryFunctionName;
	private ToOneRelationship analysisParameters;
	private ToManyRelationship epochs;
	private ToOneRelationship project;
	private ToManyRelationship input;
	private ToManyRelationship output;

	/**
	 * Fields are set before the epochs and parameters are attached. A malformed SCM URL aborts
	 * construction with a SolvelorException that wraps the parse error.
	 */
	protected AnalysisRecord(ooObj scope, User owner, String name,
			Iterator<Epoch> epochs, String entryFunctionName, Map<String, Object> parameters, String scmURL,
			String scmRevision) throws SolvelorException {
		super(scope, owner);
		setName(name);
		setEntryFunctionName(entryFunctionName);
		setScmRevision(scmRevision);
		try {
			setScmURL(new URL(scmURL));
		} catch (MalformedURLException e) {
			throw new SolvelorException("SCM URL is malformed", e);
		}
		// Each epoch from the iterator is added at most once, so an iterator that yields the same
		// epoch twice still leaves a single link.
		while (epochs.hasNext()) {
			Epoch e = epochs.next();
			if (!getEpochsRelationship().contains(e)) {
				getEpochsRelationship().add(e);
			}
		}

		// A null parameter map is allowed and leaves the record without any parameters.
		if(parameters == null) return;
		
		for(String parameter : parameters.keySet()) {
			addAnalysisParameter(parameter, parameters.get(parameter));
		}
	}

	/**
	 * Each static method named after a relationship field returns the descriptor for that field.
	 * The third argument names the inverse role on the other class, or null where none is given.
	 */
	private static OneToOne analysisParameters_Relationship() {
		return new OneToOne("analysisParameters", "com.objy.db.util.ooMap",
				null, (byte) 3, (byte) 3, true, false, (byte) 0);
	}

	private static ManyToMany epochs_Relationship() {
		return new ManyToMany("epochs", "solvelor.Epoch", "analysisRecords",
				(byte) 3, (byte) 2, false, false, (byte) 0);
	}

	private static ManyToOne project_Relationship() {
		return new ManyToOne("project", "solvelor.Project", "analysisRecords",
				(byte) 3, (byte) 2, false, false, (byte) 0);
	}

	/**
	 * input and output point at each other as inverses on AnalysisRecord, so linking one record as
	 * another's input also makes it appear in that record's output.
	 */
	private static ManyToMany input_Relationship() {
		return new ManyToMany("input", "solvelor.AnalysisRecord", "output",
				(byte) 3, (byte) 2, false, false, (byte) 0);
	}

	private static ManyToMany output_Relationship() {
		return new ManyToMany("output", "solvelor.AnalysisRecord", "input",
				(byte) 3, (byte) 2, false, false, (byte) 0);
	}

	/**
	 * Returns null when the parameters relationship has not been formed, that is, before any
	 * parameter has been written.
	 */
	ooMap getAnalysisParametersooMap() {
		return transactionWrapped(new Callable<ooMap>() {
			@Override
			public ooMap call() throws Exception {
				if (!getAnalysisParametersRelationship().exists()) {
					return null;
				}
				return (ooMap) getAnalysisParametersRelationship().get();
			}
		});
	}

	public String getEntryFunctionName() {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch();
				return entryFunctionName;
			}
		});
	}

	/**
	 * markModified precedes each field write here, while the getters call fetch() before they
	 * read.
	 */
	private void setEntryFunctionName(String functionName) {
		markModified();
		entryFunctionName = functionName;
	}

	public String getName() {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch();
				return name;
			}
		});
	}

	private void setName(String value) {
		markModified();
		name = value;
	}

	public String getNotes() {
		return transactionWrapped(new Callable<String>() {
			public String call() {
				fetch();
				return notes;
			}
		});
	}

	public void setNotes(final String value) {
		transactionWrapped(new Runnable() {
			public void run() {
				markModified();
				notes = value;
			}
		});
	}

	public String getScmRevision() {
		return transactionWrapped(new Callable<String>() {
			public String call() {
				fetch();
				return scmRev;
			}
		});
	}

	/**
	 * Stores the revision as its decimal string, so 42 becomes "42". getScmRevision always returns
	 * a String.
	 */
	private void setScmRevision(int value) {
		markModified();
		scmRev = String.valueOf(value);
	}

	private void setScmRevision(String value) {
		markModified();
		scmRev = value;
	}

	/**
	 * The URL is stored as a string and parsed again on each call. If that parse fails, the
	 * message is logged at debug level and null is returned instead of throwing.
	 */
	public URL getScmURL() {
		return transactionWrapped(new Callable<URL>() {
			@Override
			public URL call() throws Exception {
				try {
					return new URL(getScmURLString());
				} catch (MalformedURLException e) {
					Solvelor.getLogger().debug(e.getMessage());
					return null;
				}
			}
		});
	}

	private String getScmURLString() {
		fetch();
		return scmURL;
	}

	private void setScmURL(URL value) {
		markModified();
		scmURL = value.toExternalForm();
	}

	private ToOneRelationship getAnalysisParametersRelationship() {
		fetch();
		return analysisParameters;
	}

	private ToManyRelationship getEpochsRelationship() {
		fetch();
		return epochs;
	}

	private ToOneRelationship getProjectRelationship() {
		fetch();
		return project;
	}

	public Project getProject() {
		return transactionWrapped(new Callable<Project>() {
			@Override
			public Project call() throws Exception {
				if (!getProjectRelationship().exists()) {
					return null;
				}
				return (Project) getProjectRelationship().get();
			}
		});
	}

	/**
	 * Runs under a write transaction. Any existing project link is cleared before the new one is
	 * formed, so the record ends with exactly the given project.
	 */
	public void setProject(final Project p) {
		writeTransactionWrapped(new Runnable() {
			@Override
			public void run() {
				if (getProjectRelationship().exists()) {
					getProjectRelationship().clear();
				}
				getProjectRelationship().form(p);
			}
		});
	}

	/**
	 * Values go into the ooMap behind the analysisParameters relationship through writeProperty.
	 * getAnalysisParameter later unwraps them as MapValueBase entries.
	 */
	public void addAnalysisParameter(final String key, final Object value) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				writeProperty(key, value, getAnalysisParametersRelationship());
			}
		});
	}

	public void removeAnalysisParameter(final String key) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				removePropertyFromMapRelationship(key,
						getAnalysisParametersRelationship());
			}
		});
	}

	/** All the epochs that had inputs to analysis record. */
	public Epoch[] getEpochs() {
		// Copies the unordered set into a list and sorts it by start time. For example, epochs
		// starting at 5 and 2 come back as [2, 5], and an empty set gives an empty array.
		ArrayList<Epoch> l = new ArrayList<Epoch>(getEpochSet());
		Collections.sort(l, TimelineElement.startTimeComparator());
		return l.toArray(new Epoch[0]);
	}

	/** All epochs that had inputs to analysis record. */
	protected Set<Epoch> getEpochSet() {
		return transactionWrapped(new Callable<Set<Epoch>>() {
			@Override
			public Set<Epoch> call() throws Exception {
				return (Set<Epoch>) setFromToManyRelationship(getEpochsRelationship());
			}
		});
	}

	/**
	 * The add helpers skip epochs that are already linked, and the remove helpers skip epochs that
	 * are not linked, so repeated calls leave the relationship unchanged.
	 */
	private void addEpochs(final Epoch[] epochs) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				for (Epoch e : epochs) {
					if (!getEpochsRelationship().contains(e)) {
						getEpochsRelationship().add(e);
					}
				}
			}
		});
	}

	private void removeEpochs(final Epoch[] epochs) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				for (Epoch e : epochs) {
					if (getEpochsRelationship().contains(e)) {
						getEpochsRelationship().remove(e);
					}
				}
			}
		});
	}

	private void addEpoch(final Epoch e) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if (!getEpochsRelationship().contains(e)) {
					getEpochsRelationship().add(e);
				}
			}
		});
	}

	private void removeEpoch(final Epoch e) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if (getEpochsRelationship().contains(e)) {
					getEpochsRelationship().remove(e);
				}
			}
		});
	}

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() {
			public ValidationResult call() {
				// Starts from the base class result and adds one entry for a missing or empty
				// name, one for a missing or empty SCM URL, and one for each linked epoch whose
				// isValid() is false.
				ValidationResult v = AnalysisRecord.super.validate();
				if (getName() == null || getName().isEmpty()) {
					v.put("Name", getName());
				}
				if (getScmURLString() == null || getScmURLString().isEmpty()) {
					v.put("Scm URL", getScmURLString());
				}

				Set<Epoch> epochs = getEpochSet();
				if (epochs != null) {
					for (Epoch e : epochs) {
						if (!e.isValid()) {
							v.put("Epoch in epoch set", e,
									"It might have been deleted by another user");
						}
					}
				}

				return v;
			}
		});
	}

	@Override
	public String toString() {
		// The name and revision are appended directly to the base string.
		String s = super.toString();
		s += getName() + "\n Revision:" + getScmRevision();
		return s;
	}

	public Map<String, Object> getAnalysisParameters() {
		return transactionWrapped(new Callable<Map<String, Object>>() {
			@Override
			public Map<String, Object> call() throws Exception {
				if (!getAnalysisParametersRelationship().exists()) {
					return null;
				}
				// Converts the stored ooMap into a plain Map, and returns null rather than an
				// empty map when no parameters exist.
				return mapFromooMap((ooMap) getAnalysisParametersRelationship().get());
			}
		});
	}

	public Object getAnalysisParameter(final String key) {
		return transactionWrapped(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				ooMap params = getAnalysisParametersooMap();
				// Returns null both when no parameter map exists and when the key is absent, so a
				// caller cannot tell these cases from a stored value.
				if (params == null || !params.isMember(key)) {
					return null;
				}
				return ((MapValueBase) params.lookup(key)).getObjectValue();
			}
		});
	}

	@Override
	public SerializedObject tohdf5() {
		// Adds name, revision and URL text to the object dataset on top of the base serialization.
		// The epochs, sorted by start time, are attached as the "epochs" attribute.
		SerializedObject s = super.tohdf5();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("name", getName());
		data.put("scmRevision", getScmRevision());
		data.put("scmURL", getScmURL().toExternalForm());
		s.addToObjectDataset(data);
		s.addAttribute(getEpochs(), "epochs");
		return s;
	}

	@Override
	public String getSerializedLocation() {
		// For example, a record named "run1" is placed at "/AnalysisRecord_run1_" followed by its
		// UUID.
		return "/AnalysisRecord_" + getName() + "_" + getUuid();
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		// After the base class entries, the visitor receives the parameter map (possibly null),
		// then the project, then each epoch in start-time order.
		super.accept(v, followAllLinks);
		v.push(this.getAnalysisParametersooMap());
		v.push(this.getProject());
		for(Epoch e : getEpochs()) {
			v.push(e);
		}
	}

	/**
	 * Unlike setProject, this forms the link without clearing an existing one, and it uses the
	 * plain transaction wrapper.
	 */
	void addProject(final Project p) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				getProjectRelationship().form(p);
			}
		});
	}

	void removeProject(final Project p) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				// Any attempt to detach the project fails with a SolvelorException, because a
				// record keeps its project once linked.
				throw new SolvelorException("Cannot remove a project from an AnalysisRecord");
			}
		});
	}
	
    /**
     * Return an Iterable for Epochs
     */
    public Iterable<Epoch> getEpochsIterable() {
        // The function passed here does not keep this instance. It looks the record up again by
        // URI in the session of the supplied context, and returns that object's epochs
        // relationship for iteration.
        return getRelationshipIterable(getURI(), 
                new Function<RelationshipIterableContext, ToManyRelationship>() {
            public ToManyRelationship apply(final RelationshipIterableContext iterableContext) {
                return transactionWrappedReturn(iterableContext.getContext().getSession(), new Callable<ToManyRelationship>() {
                    public ToManyRelationship call() throws Exception {
                        if (iterableContext == null) {
                            throw new IllegalArgumentException("RelationshipIterableContext must not be null.");
                        }
                        AnalysisRecord object = (AnalysisRecord) iterableContext.getContext().objectWithURI(iterableContext.getURI());
                        return object.getEpochsRelationship(); 
                    }
                    
                }, false); // transactionWrappedReturn
            }
        }); // getRelationshipIterable
    }
}
